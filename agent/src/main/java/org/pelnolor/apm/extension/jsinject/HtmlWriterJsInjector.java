package org.pelnolor.apm.extension.jsinject;

import com.sun.faces.renderkit.html_basic.HtmlResponseWriter;

import java.io.IOException;

import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.JsType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(
        matchClasses = "com.sun.faces.renderkit.html_basic.HtmlResponseWriter",
        matchMethods = "endElement",
        matchParams = "(java.lang.String)"
)
public class HtmlWriterJsInjector implements ExceptionAdvice, JsType {

    private static final AgentLogger log = LoggerFactory.getLogger(HtmlWriterJsInjector.class);

    private final SpanFlags config;

    public HtmlWriterJsInjector() {
        config = new SpanFlags()
                .withThat()
                .withArg0();
    }

    @Override
    public void onException(JoinPoint jp) {
        if (Boolean.TRUE.equals(FlagHolder.getHolder().get())) {
            log.info("js has already been added");
            return;
        }
        String elem = (String) jp.getArg0();
        // Only closing a "head" element, in any letter case, triggers the write.
        if ("head".equalsIgnoreCase(elem)) {
            try {
                HtmlResponseWriter writer = (HtmlResponseWriter) jp.getThat();
                writer.write(JsInjector.loadScript());
            } catch (IOException e) {
                log.error("JSF head write js failed");
            }
            // The flag is set even when the write failed, so no second attempt follows in this
            // context.
            FlagHolder.getHolder().set(Boolean.TRUE);
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
