/*
 * Turns the parts of a method pattern into StringMatcher objects through one shared instance,
 * reusing a single wildcard matcher and a single null matcher.
 */
package org.pelnolor.apm.agent.instrument.aspect.signature;

public class MatcherFactory {
    
    private final StringMatcher anyMatcher = new AnyMatcher();
    private final StringMatcher nullMatcher = new NullMatcher();
    
    // ----- Singleton -----
    private static MatcherFactory instance = new MatcherFactory();
    
    public static MatcherFactory getInstance() {
        return instance;
    }
    // ---------------------
    
    public StringMatcher parseName(String name) {
        // Only a lone "*" is a full wildcard. A "*" anywhere other than the ends, as in "a*b", is
        // matched literally.
        if ("*".equals(name)) {
            return anyMatcher;
        }
        
        // A trailing "*" is checked before a leading one, so "*Service*" becomes a prefix test for
        // "*Service".
        if (name.endsWith("*")) {
            return new PrefixMatcher(name.substring(0, name.length() - 1));
        } else if (name.startsWith("*")) {
            return new SuffixMatcher(name.substring(1, name.length()));
        } else {
            return new ExactMatcher(name);
        }
    }
    
    public StringMatcher parseParams(String params) {
        // Params keep their parentheses here: "(..)" matches anything, and "()" matches only a
        // null value.
        if ("(..)".equals(params)) {
            return anyMatcher;
        }
        if ("()".equals(params)) {
            return nullMatcher;
        }
        if (params.endsWith("..)")) {
            // For "(int,..)" the prefix is "int,", because the leading "(" and the trailing "..)"
            // are cut off.
            return new PrefixMatcher(params.substring(1, params.length() - 3));
        } else if (params.startsWith("(..")) {
            // For "(..,int)" the suffix is ",int", taken from substring(3, length - 1).
            return new SuffixMatcher(params.substring(3, params.length() - 1));
        } else {
            // Otherwise the text between the parentheses must match exactly, so "(int)" requires
            // "int".
            return new ExactMatcher(params.substring(1, params.length() - 1));
        }
    }
    
    public StringMatcher parseModifiers(String modifiers) {
        if ("*".equals(modifiers)) {
            return anyMatcher;
        }
        return new ExactMatcher(modifiers);
    }
    
    public StringMatcher parseClass(String className) {
        // A null class name is a wildcard here, unlike parseName and parseParams, which throw on
        // null.
        if (className == null || "*".equals(className)) {
            return anyMatcher;
        }
        // The "+" is passed on intact, and SubtypeNameMatcher strips it.
        if (className.endsWith("+")) {
            return new SubtypeNameMatcher(className);
        } else {
            return new ExactMatcher(className);
        }
    }
    
}
