/*
 * Adds the markup from JsInjector.injectIntoHtml to a parsed Velocity template. onExit rewrites
 * the first token image that injectIntoHtml changes, then sets the FlagHolder flag so later calls
 * return at once. Names without a ".vm" match leave the tree unchanged.
 */
package org.pelnolor.apm.extension.velocity;

import java.util.regex.Pattern;

import org.apache.velocity.runtime.parser.Token;
import org.apache.velocity.runtime.parser.node.SimpleNode;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.JsType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.extension.jsinject.JsInjector;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(
        matchModifiers = AccessLevel.PUBLIC,
        matchClasses = "org.apache.velocity.runtime.RuntimeInstance",
        matchMethods = "parse",
        matchParams = "(java.io.Reader,java.lang.String)")
public class TemplateParseAdvice implements ExitAdvice, JsType {
    private static final AgentLogger LOG = LoggerFactory.getLogger(TemplateParseAdvice.class);
    /**
     * Requests the template name argument and the parsed root node, both read in onExit.
     */
    private final SpanFlags config = new SpanFlags().withArg1().withReturnObject();

    @Override
    public void onExit(JoinPoint point) {
        // Boolean.TRUE.equals treats an unset (null) flag as false.
        if (Boolean.TRUE.equals(FlagHolder.getHolder().get())) {
            LOG.info("js has already been added");
            return;
        }
        String templateName = (String) point.getArg1();
        boolean added = false;
        // The pattern is a regex, so '.' matches any character: both "page.vm" and "pagevm" match,
        // and find() accepts a match anywhere in the name.
        if (templateName != null && Pattern.compile(".vm").matcher(templateName).find()) {
            SimpleNode root = (SimpleNode) point.getReturnObject();
            for (Token t = root.getFirstToken(); t != null; ) {
                // After one rewrite the next pass returns, so at most one token changes.
                if (added) {
                    return;
                }
                if (t.image != null) {
                    String injected = JsInjector.injectIntoHtml(t.image);
                    if (!injected.equals(t.image)) {
                        added = true;
                        t.image = injected;
                        FlagHolder.getHolder().set(Boolean.TRUE);
                    }
                }
                // Stopping at the root's last token leaves tokens past the template's end
                // untouched.
                if (t.next == null || t.equals(root.getLastToken())) {
                    break;
                } else {
                    t = t.next;
                }
            }
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
