package org.pelnolor.apm.agent.instrument.aspect.matcher;

import org.pelnolor.apm.agent.api.PointcutMatcher;
import org.pelnolor.apm.agent.api.MethodSignature;

/**
 * A name match compares only the text before the first space. Every signature matches.
 */
public class StringMatcher implements PointcutMatcher {
    private String text;

    private StringMatcher() {
    }

    public static StringMatcher of(String text) {
        StringMatcher m = new StringMatcher();
        m.text = text;
        return m;
    }

    @Override
    public boolean matchesName(String text) {
        if (this.text == null) {
            return false;
        }
        // For example, the text "com.x.Foo bar" matches the name "com.x.Foo"; text without a
        // space is compared whole.
        int space = this.text.indexOf(" ");
        return (space < 0 ? this.text : this.text.substring(0, space)).equals(text);
    }

    @Override
    public boolean matchesSignature(MethodSignature signature) {
        return true;
    }
}
