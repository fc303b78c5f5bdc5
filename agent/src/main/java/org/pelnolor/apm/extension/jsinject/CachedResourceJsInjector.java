package org.pelnolor.apm.extension.jsinject;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import org.apache.catalina.webresources.CachedResource;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.JsType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * Runs after Tomcat validates a cached resource, so the injected bytes replace what the cache
 * serves for it.
 */
@AdvicePointCut(
        matchModifiers = AccessLevel.PROTCTED,
        matchClasses = "org.apache.catalina.webresources.CachedResource",
        matchMethods = "validateResource",
        matchParams = "(boolean)"
)
public class CachedResourceJsInjector implements ExitAdvice, JsType {

    private static final AgentLogger log = LoggerFactory.getLogger(CachedResourceJsInjector.class);

    private final SpanFlags config;

    /**
     * find() matches ".html" anywhere in the name and ignores case, so "INDEX.HTML" and
     * "a.html.bak" both qualify.
     */
    private final Pattern htmlPattern = Pattern.compile("\\.html", Pattern.CASE_INSENSITIVE);

    public CachedResourceJsInjector() {
        config = new SpanFlags()
                .withThat();
    }

    @Override
    public void onExit(JoinPoint jp) {
        if (Boolean.TRUE.equals(FlagHolder.getHolder().get())) {
            log.info("js has already been added");
            return;
        }
        CachedResource cr = (CachedResource) jp.getThat();
        String name = cr.getName();
        if (name == null) {
            return;
        }
        if (htmlPattern.matcher(name).find()) {
            try {
                if (cr.getContent() != null) {
                    String encoding = EncodingDetector.detectEncoding(cr.getContent());
                    byte[] newBytes = JsInjector.injectIntoBytes(cr.getContent(), encoding);
                    // replace the cached content and its length so the injected page is served
                    Field cachedContent = CachedResource.class.getDeclaredField("cachedContent");
                    cachedContent.setAccessible(true);
                    cachedContent.set(cr, newBytes);
                    Field cachedContentLength = CachedResource.class.getDeclaredField("cachedContentLength");
                    cachedContentLength.setAccessible(true);
                    // The length field is a long and is kept in step with the new array, which is
                    // longer than the original once the script is added.
                    cachedContentLength.set(cr, (long) newBytes.length);
                    // The flag is set only after both fields are written. Any exception before
                    // this point skips it and is only logged.
                    FlagHolder.getHolder().set(Boolean.TRUE);
                }
            } catch (Exception e) {
                log.error("add js to head failed.", e);
            }
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
