package org.pelnolor.apm.extension.jsinject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.util.resource.Resource;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.JsType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.extension.fieldaccessor.jetty.CachedHttpContentLengthValueSetter;
import org.pelnolor.apm.extension.fieldaccessor.jetty.ContentLengthSetter;
import org.pelnolor.apm.extension.fieldaccessor.jetty.ContentLengthValueSetter;
import org.pelnolor.apm.extension.fieldaccessor.jetty.HttpFieldValueSetter;

/**
 * Runs after Jetty loads content for a path into its cache. The page file on disk is rewritten
 * with the script, and the cached length is adjusted.
 */
@AdvicePointCut(
        matchModifiers = AccessLevel.PRIVATE,
        matchClasses = {"org.eclipse.jetty.server.ResourceCache", "org.eclipse.jetty.server.CachedContentFactory"},
        matchMethods = "load",
        matchParams = "(java.lang.String,..)"
)
public class HttpContentJsInjector implements ExitAdvice, JsType {

    private static final AgentLogger log = LoggerFactory.getLogger(HttpContentJsInjector.class);

    // Matches ".html" anywhere in the path and ignores case.
    private final Pattern htmlPattern = Pattern.compile("\\.html", Pattern.CASE_INSENSITIVE);

    private final SpanFlags config;

    public HttpContentJsInjector() {
        config = new SpanFlags()
                .withArg0()
                .withReturnObject();
    }

    @Override
    public void onExit(JoinPoint jp) {
        if (Boolean.TRUE.equals(FlagHolder.getHolder().get())) {
            log.info("js has already been added");
            return;
        }
        String path = (String) jp.getArg0();
        if (path == null) {
            return;
        }
        HttpContent httpContent = (HttpContent) jp.getReturnObject();
        if (httpContent != null) {
            if (htmlPattern.matcher(path).find()) {
                // Each path is rewritten at most once. The registry entry is added after the
                // attempt whether it succeeded or not, so failures are not retried.
                if (!ResourceRegistry.getInstance().getProcessedFiles().containsKey(path)) {
                    try {
                        if (httpContent.getResource() != null) {
                            InputStream is = httpContent.getInputStream();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Reads the whole resource stream in 512-byte chunks.
                            byte[] bs = new byte[512];
                            int len = -1;
                            byte[] content = null;
                            try {
                                while ((len = is.read(bs, 0, bs.length)) != -1) {
                                    bos.write(bs, 0, len);
                                }
                                content = bos.toByteArray();
                                bos.close();
                            } catch (Exception e) {
                                log.error(e);
                            }
                            // The encoding is guessed from the content itself, without a BOM
                            // check.
                            byte[] newBytes = JsInjector.injectIntoBytes(content, EncodingDetector.detectEncoding(content));
                            // write the injected page back over the served file
                            File targetFile = new File(httpContent.getResource().getFile().getPath());
                            if (!targetFile.exists()) {
                                targetFile.createNewFile();
                            }
                            // The file is truncated and replaced with the injected bytes.
                            FileOutputStream fileOut = new FileOutputStream(targetFile);
                            try {
                                fileOut.write(newBytes);
                                fileOut.close();
                                httpContent.getResource();
                                Resource.newResource(targetFile);
                                // update the cached content length, whose field differs between jetty versions
                                if (httpContent instanceof ContentLengthSetter) {
                                    ((ContentLengthSetter) httpContent)._hc_setLength(newBytes.length);
                                } else if (httpContent instanceof ContentLengthValueSetter) {
                                    ((ContentLengthValueSetter) httpContent)._hc_setContentLengthValue(newBytes.length);
                                    ((HttpFieldValueSetter) httpContent.getContentLength())._hc_setHttpFieldValue(String.valueOf(newBytes.length));
                                } else if (httpContent instanceof CachedHttpContentLengthValueSetter) {
                                    ((CachedHttpContentLengthValueSetter) httpContent)._hc_setCachedContentLengthValue(newBytes.length);
                                    ((HttpFieldValueSetter) httpContent.getContentLength())._hc_setHttpFieldValue(String.valueOf(newBytes.length));
                                }
                            } catch (Exception e) {
                                log.error("jetty js cover html failed", e);
                            } finally {
                                if (fileOut != null) {
                                    fileOut.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("add js to head failed.", e);
                    }
                    ResourceRegistry.getInstance().getProcessedFiles().put(path, true);
                }
                // The flag is set for every html path with non-null content, including paths that
                // were already processed or whose rewrite failed.
                FlagHolder.getHolder().set(Boolean.TRUE);
            }
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
