/*
 * Rewrites a .jsp source file through JsInjector.rewriteFileEncoding the first time WebLogic's
 * WlFileSystem.getInternalPath(URI) is called with its path. The URI path is turned into a
 * platform path and recorded in ResourceRegistry's processedFiles map. The shared FlagHolder flag
 * is then set, so later calls return early.
 */
package org.pelnolor.apm.extension.jsinject;

import java.io.File;
import java.net.URI;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.EntryAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.JsType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
        matchClasses = "weblogic.jsp.wlw.util.filesystem.file.WlFileSystem",
        matchMethods = "getInternalPath", matchParams = "(java.net.URI)")
public class WebLogicJspCompilerAdvice implements EntryAdvice, JsType {

    private final static AgentLogger logger = LoggerFactory.getLogger(WebLogicJspCompilerAdvice.class);
    private final SpanFlags config;

    public WebLogicJspCompilerAdvice() {
        this.config = new SpanFlags().withArg0();
    }


    @Override
    public void onException(JoinPoint joinPoint) {
        URI uri = (URI) joinPoint.getArg0();
        String fileName = uri.getPath();
        // On Windows "/app/index.jsp" becomes "\app\index.jsp", and that converted form is the key
        // stored in processedFiles.
        String path = fileName.replace('/', File.separatorChar);
        if (AgentConfig.isDebugLogEnabled()) {
            logger.debug("-----WebLogicJspCompilerAdvice before-----");
            logger.debug("weblogic file path:" + path);
        }
        if (path != null) {
            // The suffix test is case-sensitive, so "Index.JSP" is skipped.
            if (path.endsWith(".jsp")) {
                Boolean flag = FlagHolder.getHolder().get();
                if (Boolean.TRUE.equals(flag)) {
                    return;
                }
                if (!ResourceRegistry.getInstance().getProcessedFiles().containsKey(path)) {
                    // Unlike the .html advice, the returned length is ignored here, and the path
                    // is recorded even when the result is 0.
                    JsInjector.rewriteFileEncoding(path);
                    ResourceRegistry.getInstance().getProcessedFiles().put(path, Boolean.TRUE);
                }
                FlagHolder.getHolder().set(Boolean.TRUE);
            }
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }

}
