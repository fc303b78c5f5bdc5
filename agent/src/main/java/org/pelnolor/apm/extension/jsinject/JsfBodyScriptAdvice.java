/*
 * Handles the JSF HtmlResponseWriter.startElement(String, UIComponent) call. When the element is
 * body, it writes a head element holding the script from JsInjector.loadScript through the
 * intercepted writer. The shared FlagHolder flag ends this after one write: once it is true, every
 * call returns at the top.
 */
package org.pelnolor.apm.extension.jsinject;

import com.sun.faces.renderkit.html_basic.HtmlResponseWriter;

import java.io.IOException;

import org.pelnolor.apm.agent.api.EntryAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.JsType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchClasses = {"com.sun.faces.renderkit.html_basic.HtmlResponseWriter"},
        matchMethods = "startElement", matchParams = "(java.lang.String,javax.faces.component.UIComponent)")
public class JsfBodyScriptAdvice implements EntryAdvice, JsType {

    private static final AgentLogger logger = LoggerFactory.getLogger(JsfBodyScriptAdvice.class);
    private final SpanFlags config;

    public JsfBodyScriptAdvice() {
        this.config = new SpanFlags().withThat().withArg0();
    }

    @Override
    public void onException(JoinPoint joinPoint) {

        Boolean flag = FlagHolder.getHolder().get();
        if (Boolean.TRUE.equals(flag)) {
            logger.info("js has already been added");
            return;
        }

        // A null name or a name such as "div" fails the case-insensitive comparison and nothing is
        // written, while "BODY" matches.
        String name = (String) joinPoint.getArg0();
        if ("body".equalsIgnoreCase(name)) {
            HtmlResponseWriter writer = (HtmlResponseWriter) joinPoint.getThat();
            try {
                writer.write("<head>");
                String script = JsInjector.loadScript();
                writer.write(script);
                writer.write("</head>");
            } catch (IOException e) {
                logger.error("JSF body write js failed");
            }
            // The flag is set even when a write threw, so a failed write is never retried.
            FlagHolder.getHolder().set(Boolean.TRUE);
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }


}
