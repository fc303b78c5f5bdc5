/*
 * Matches with regular expressions: the whole trimmed expression is tested against a method's
 * description. A "(?<class>...)" group is cut out of it, compiled on its own and tested against
 * class names in slash form. create is the only way to build one, and it compiles both patterns
 * before returning.
 */
package org.pelnolor.apm.agent.instrument.aspect.matcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pelnolor.apm.agent.api.PointcutMatcher;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.exception.PointcutSyntaxException;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class RegexMatcher implements PointcutMatcher {

    private static final AgentLogger LOG= LoggerFactory.getLogger(RegexMatcher.class);
    String expression;
    Pattern pattern;
    Pattern classPattern;
    /**
     * \S* is greedy, so group(1) runs from "(?<class>" to the last ')' before whitespace or the
     * end; in "(?<class>a/B) x" it is "(?<class>a/B)".
     */
    private static Pattern CLASS_GROUP_PATTERN = Pattern.compile(".*(\\(\\?<class>\\S*\\)).*");

    private RegexMatcher() {
    }

    private void compile(String expression) throws PointcutSyntaxException {
        if (expression == null) {
            throw new PointcutSyntaxException("Expression cannot be null.");
        }
        expression = expression.trim();
        this.expression = expression;
        // A malformed expression fails here with PatternSyntaxException, not
        // PointcutSyntaxException.
        pattern = Pattern.compile(expression);
        Matcher m = CLASS_GROUP_PATTERN.matcher(expression);
        if (!m.matches()) {
            throw new PointcutSyntaxException("Expression have no class group or class group have sytax error." + expression);
        }
        String classPatternStr = m.group(1);
        if (AgentConfig.isDebugLogEnabled()) {
            LOG.debug(classPatternStr);
        }
        classPattern = Pattern.compile(classPatternStr);
    }

    public static RegexMatcher create(String expression) throws PointcutSyntaxException {
        RegexMatcher exc = new RegexMatcher();
        exc.compile(expression);
        return exc;
    }

    @Override
    public boolean matchesName(String className) {
        // Dots become slashes, so "a.b.C" is tested as "a/b/C".
        return classPattern.matcher(className.replace('.', '/')).matches();
    }

    @Override
    public boolean matchesSignature(MethodSignature signature) {
        // matches() requires the whole description to fit the pattern, not just a substring.
        return pattern.matcher(signature.getDescription()).matches();
    }


}
