/*
 * Rewrites the cached bytes of an HTML resource passed to Tomcat's ResourceCache.load(CacheEntry)
 * so that they carry an injected script. The entry comes from the first argument. Its content goes
 * through EncodingDetector and then JsInjector, and the result is written back with a matching
 * content length. A shared FlagHolder flag is checked first and set only after a successful
 * rewrite, so once it is true later calls do nothing.
 */
package org.pelnolor.apm.extension.jsinject;

import java.util.regex.Pattern;

import org.apache.naming.resources.CacheEntry;
import org.pelnolor.apm.agent.api.EntryAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.JsType;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(
    matchModifiers = AccessLevel.PUBLIC,
    matchClasses = "org.apache.naming.resources.ResourceCache",
    matchMethods = "load", matchParams = "(org.apache.naming.resources.CacheEntry)")
public class HtmlResourceScriptAdvice implements EntryAdvice,JsType {

    private static final AgentLogger logger = LoggerFactory.getLogger(HtmlResourceScriptAdvice.class);
    private final SpanFlags config;

    public HtmlResourceScriptAdvice() {
        this.config = new SpanFlags().withArg0();
    }


    @Override
    public void onException(JoinPoint joinPoint) {
        // A failed rewrite leaves this flag unset, so a later call may try again.
        Boolean flag = FlagHolder.getHolder().get();
        if (Boolean.TRUE.equals(flag)) {
            logger.info("js has already been added");
            return;
        }

        CacheEntry entry = (CacheEntry) joinPoint.getArg0();
        if (entry == null) {
            return;
        }

        String name = entry.name;
        if (name != null) {
            // find() matches ".html" anywhere in the name and ignores case, so both "index.HTML"
            // and "page.html.bak" qualify.
            Pattern pattern = Pattern.compile("\\.html", Pattern.CASE_INSENSITIVE);
            if (pattern.matcher(name).find()) {
                try {
                    if (entry.resource != null) {
                        String contentEncoding = EncodingDetector.detectEncoding(entry.resource.getContent());
                        byte[] bytes = JsInjector.injectIntoBytes(entry.resource.getContent(), contentEncoding);
                        entry.resource.setContent(bytes);
                        // The cached length attribute must follow the new byte count: a 1000-byte
                        // page gaining a 200-byte script is recorded as 1200.
                        entry.attributes.setContentLength(bytes.length);
                        FlagHolder.getHolder().set(Boolean.TRUE);
                    }
                } catch (Exception e) {
                    logger.error("add js to head failed.", e);
                }
            }
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }


}
