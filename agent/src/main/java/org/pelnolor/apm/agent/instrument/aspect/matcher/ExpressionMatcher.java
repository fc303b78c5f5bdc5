/*
 * Parses a pointcut expression into a singly linked chain of parts joined by "&&" or "||", each
 * part optionally negated by a leading '!'. Class names or method signatures are matched against
 * this chain. The constructor splits at the first operator, hands the left text to the inherited
 * parse, and builds the rest recursively as next, with father pointing back. matchesPart does the
 * wildcard match for a single field. The two match methods combine the parts, with "&&" binding
 * tighter than "||".
 */
package org.pelnolor.apm.agent.instrument.aspect.matcher;

import org.pelnolor.apm.agent.api.PointcutMatcher;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.exception.PointcutSyntaxException;
import org.pelnolor.apm.agent.hierarchy.ClassInfo;

public class ExpressionMatcher extends MethodSignature implements PointcutMatcher {
    String expression;
    /**
     * Previous part; its operator is the one that precedes this part.
     */
    ExpressionMatcher father;
    ExpressionMatcher next;

    /**
     * Stays 0 when no operator follows the part's text.
     */
    int operator;
    /**
     * Set only by a '!' as the first character of this part's trimmed text; a '!' anywhere else is
     * left in the text for parse.
     */
    boolean negate;

    // operator joining this expression with the next one
    static final int AND = 1;
    static final int OR = 2;


    private ExpressionMatcher(String expression) throws PointcutSyntaxException {
        if (expression == null) {
            throw new PointcutSyntaxException("Expression cannot be null.");
        }
        // The trimmed text is scanned, so a '!' after an operator and a space still counts.
        expression = expression.trim();
        this.expression = expression;
        {
            int len = expression.length();
            for (int i = 0; i < len; i++) {
                switch (expression.charAt(i)) {
                    case '!':
                        if (i == 0) {
                            this.negate = true;

                        }
                        break;
                    case '&':
                        // A single '&' is a syntax error. Only the first operator in the text is
                        // acted on; the rest is left to the recursive part.
                        if ('&' != expression.charAt(i + 1)) {
                            throw new PointcutSyntaxException("And relationship should use '&&' to express ," + expression);
                        } else {
                            if (this.negate) {
                                // The '!' is dropped and the text before the operator goes to the
                                // inherited parse untrimmed, e.g. "!a && b" parses "a ".
                                parse(expression.substring(1, i));
                            } else {
                                parse(expression.substring(0, i));
                            }
                            // With nothing after the operator, no next part is made, though
                            // operator is still set.
                            if (len > i + 2) {
                                // Recursion builds the whole tail, so "a && b || c" becomes three
                                // linked parts with operators AND, OR and 0.
                                this.next = new ExpressionMatcher(expression.substring(i + 2));
                                this.next.father = this;
                            }
                            this.operator = AND;
                            return;
                        }
                    case '|':
                        if ('|' != expression.charAt(i + 1)) {
                            throw new PointcutSyntaxException("And relationship should use '||' to express ," + expression);
                        } else {
                            if (this.negate) {
                                parse(expression.substring(1, i));
                            } else {
                                parse(expression.substring(0, i));
                            }
                            if (len > i + 2) {
                                this.next = new ExpressionMatcher(expression.substring(i + 2));
                                this.next.father = this;
                            }
                            this.operator = OR;
                            return;
                        }

                }

            }
            // Reached only when no operator was found; next is always null here because every
            // operator case returns.
            if (next == null) {
                if (this.negate) {
                    parse(expression.substring(1));
                } else {
                    parse(expression);
                }
            }
        }

    }

    /**
     * Throws PointcutSyntaxException for null text or for a single '&' or '|'.
     */
    public static ExpressionMatcher create(String expression) throws PointcutSyntaxException {
        return new ExpressionMatcher(expression);
    }


    /**
     * A null pattern matches everything when any is true, and only a null value when any is false;
     * "*" matches everything, null included.
     */
    boolean matchesPart(String matchString, String beMatchedString, boolean any) {
        if ("*".equals(matchString)) {
            return true;
        }
        if (matchString == null) {
            return any ? true : (beMatchedString == null ? true : false);
        }
        // Given a null value, a pattern made only of '*' and ".." matches, e.g. "..", while "a" or
        // a single '.' does not.
        if (beMatchedString == null) {
            // only wildcards may match a missing value
            for (int i = 0; i < matchString.length(); ) {
                switch (matchString.charAt(i)) {
                    case '*':
                        i++;
                        continue;
                    case '.':
                        if (matchString.length() > i + 1 && '.' == matchString.charAt(i + 1)) {
                            i = i + 2;
                            continue;
                        }
                        return false;
                    default:
                        return false;
                }

            }
            return true;
        }

        // a trailing '+' also matches subclasses
        if ('+' == matchString.charAt(matchString.length() - 1)) {
            // The pattern without '+' is tried as plain text first. Otherwise ClassInfo checks, in
            // slash form, whether the value's class has that text as an ancestor, e.g. "a.B+"
            // against "a.C" asks whether "a/C" has the ancestor "a/B".
            String subSearchStr = matchString.substring(0, matchString.length() - 1);
            if (matchesPart(subSearchStr, beMatchedString, false)) {
                return true;
            } else {
                return ClassInfo.forName(beMatchedString.replace('.', '/')).hasAncestor(subSearchStr.replace('.', '/'));
            }
        }

        // i walks the pattern and j the value; each step consumes exactly one value character.
        int i = 0;
        int j = 0;

        while (i < matchString.length() && j < beMatchedString.length()) {
            switch (matchString.charAt(i)) {
                // '*' consumes one value character per step and moves past itself only when that
                // character is a '.', so it stays within one dotted segment: "com.*" matches
                // "com.x" but not "com.x.Foo".
                case '*':
                    if ('.' == beMatchedString.charAt(j)) {
                        i++;
                    }
                    j++;
                    break;
                case '.':
                    // ".." consumes the rest of the value, or stops at a ',' when the pattern
                    // continues with ",". For example, "..,int" matches "String,int". Used up,
                    // the value matches only when ".." ends the pattern.
                    if (matchString.length() > i + 1 && '.' == matchString.charAt(i + 1)) {
                        if (',' == beMatchedString.charAt(j) && matchString.length() > i + 3 && ',' == matchString.charAt(i + 2)
                                && matchesPart(matchString.substring(i + 3), beMatchedString.substring(j + 1), false)) {
                            return true;
                        }
                        j++;
                        if (j == beMatchedString.length()) {
                            return i + 2 == matchString.length();
                        }
                        break;
                    }
                    if (matchString.charAt(i) == beMatchedString.charAt(j)) {
                        i++;
                        j++;
                        break;
                    }
                    return false;

                default:
                    if (matchString.charAt(i) == beMatchedString.charAt(j)) {
                        i++;
                        j++;
                        break;
                    } else {
                        return false;

                    }

            }
            // Checked after every step, so a match ends as soon as both sides are used up exactly.
            if (i == matchString.length() && j == beMatchedString.length()) {
                return true;
            }

        }
        // A pattern whose last character is a '*' still being applied matches, which also covers
        // an empty tail, e.g. "abc*" against "abc".
        if (i == matchString.length() - 1 && '*' == matchString.charAt(i)) {
            return true;
        }
        // Any other leftover fails, e.g. "abc" against "ab".
        return false;
    }


    /**
     * Only each part's owner pattern is compared, with any true, so a part without an owner
     * matches every class. For "A && B || C", andResult becomes A, then A && B. At C that
     * conjunction moves into orResult and andResult restarts as C, giving (A && B) || C.
     */
    @Override
    public boolean matchesName(String className) {
        // walks the chain of expressions, keeping the finished OR part and the current AND part
        boolean orResult = false;
        boolean andResult = true;
        ExpressionMatcher it = this;
        while (true) {
            if (it.father != null) {
                // Once andResult is false, the rest of that conjunction is skipped, since it
                // cannot become true again.
                if (AND == it.father.operator && andResult) {
                    boolean thisExpressionMatched = it.matchesPart(it.owner, className, true);
                    if (it.negate) {
                        thisExpressionMatched = !thisExpressionMatched;
                    }
                    andResult &= thisExpressionMatched;
                } else if (OR == it.father.operator && !orResult) {
                    boolean thisExpressionMatched = it.matchesPart(it.owner, className, true);
                    if (it.negate) {
                        thisExpressionMatched = !thisExpressionMatched;
                    }
                    // The conjunction just closed is folded into orResult before a new one starts
                    // with this part.
                    orResult |= andResult;
                    andResult = thisExpressionMatched;
                }
            } else {
                boolean thisExpressionMatched = it.matchesPart(it.owner, className, true);
                if (it.negate) {
                    thisExpressionMatched = !thisExpressionMatched;
                }
                andResult = thisExpressionMatched;
            }
            if (it.next == null) {
                return orResult | andResult;
            }
            it = it.next;
        }
    }


    /**
     * All six fields must pass. Parameters use any false, so an unset parameter pattern matches
     * only a signature with null parameters, while any other unset field matches anything.
     */
    private boolean matchesAll(ExpressionMatcher expression, MethodSignature signature) {
        return expression.matchesPart(expression.returnType, signature.getReturnType(), true)
                && expression.matchesPart(expression.access, signature.getAccess(), true)
                && expression.matchesPart(expression.owner, signature.getOwner(), true)
                && expression.matchesPart(expression.name, signature.getName(), true)
                && expression.matchesPart(expression.parameters, signature.getParameters(), false)
                && expression.matchesPart(expression.exceptions, signature.getExceptions(), true);

    }


    @Override
    public boolean matchesSignature(MethodSignature signature) {
        // same evaluation as matchesName, over the whole signature
        boolean orResult = false;
        boolean andResult = true;
        ExpressionMatcher it = this;
        while (true) {
            if (it.father != null) {
                if (AND == it.father.operator && andResult) {
                    boolean thisExpressionMatched = matchesAll(it, signature);
                    if (it.negate) {
                        thisExpressionMatched = !thisExpressionMatched;
                    }
                    andResult &= thisExpressionMatched;
                } else if (OR == it.father.operator && !orResult) {
                    boolean thisExpressionMatched = matchesAll(it, signature);
                    if (it.negate) {
                        thisExpressionMatched = !thisExpressionMatched;
                    }
                    orResult |= andResult;
                    andResult = thisExpressionMatched;
                }
            } else {
                boolean thisExpressionMatched = matchesAll(it, signature);
                if (it.negate) {
                    thisExpressionMatched = !thisExpressionMatched;
                }
                andResult = thisExpressionMatched;
            }
            if (it.next == null) {
                return orResult | andResult;
            }
            it = it.next;
        }
    }
}
