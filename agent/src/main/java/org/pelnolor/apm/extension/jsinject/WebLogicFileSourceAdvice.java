/*
 * Rewrites a served .html file on disk through JsInjector and then patches the length on the
 * WarSource returned by WebLogic's FileServlet.findSource so that it matches. The request comes
 * from the first argument and the WarSource from the return value. ResourceRegistry's
 * processedFiles map keeps a file from being rewritten twice. The shared FlagHolder flag stops the
 * work once any injection advice has set it. The length field is looked up by reflection once and
 * cached in a static field shared by every instance.
 */
package org.pelnolor.apm.extension.jsinject;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.JsType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

import weblogic.servlet.internal.WarSource;

@AdvicePointCut(matchModifiers = AccessLevel.PROTCTED, matchClasses = {"weblogic.servlet.FileServlet"}, matchMethods = "findSource",
        matchParams = "(javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse)")
public class WebLogicFileSourceAdvice implements ExitAdvice, JsType {

    private final static AgentLogger logger = LoggerFactory.getLogger(WebLogicFileSourceAdvice.class);
    private static Class warSourceClass = null;
    private static volatile Field lengthField = null;
    private final SpanFlags config;

    public WebLogicFileSourceAdvice() {
        this.config = new SpanFlags().withArg0().withReturnObject();
    }

    @Override
    public void onExit(JoinPoint joinPoint) {
        if (AgentConfig.isDebugLogEnabled()) {
            logger.debug("-----WebLogicHtmlAdvice after-----");
        }
        WarSource warSource = (WarSource) joinPoint.getReturnObject();
        HttpServletRequest httpSerlvetRequest = (HttpServletRequest) joinPoint.getArg0();
        // getRequestURI excludes the query string, so "/app/Index.HTML?x=1" is tested as
        // "/app/index.html" after lowercasing and passes the suffix check.
        String requestURI = httpSerlvetRequest.getRequestURI();
        if (AgentConfig.isDebugLogEnabled()) {
            logger.debug("httpSerlvetRequest:" + requestURI);
        }
        if (null == warSource) {
            return;
        }
        if (requestURI != null) {
            String lower = requestURI.toLowerCase();
            if (lower.endsWith(".html")) {
                String fileName = warSource.getFileName();
                if (fileName == null) {
                    return;
                }
                // The flag is read only after the suffix and file name checks, so requests for
                // other files never touch it.
                Boolean flag = FlagHolder.getHolder().get();
                if (Boolean.TRUE.equals(flag)) {
                    logger.info("js has already been added");
                    return;
                }
                if (!ResourceRegistry.getInstance().getProcessedFiles().containsKey(fileName)) {
                    // A result of 0 returns here without recording the file in processedFiles, so
                    // a later request for the same file tries the rewrite again. Any other result
                    // becomes the WarSource length.
                    int length = JsInjector.rewriteFileEncoding(fileName);
                    if (length == 0) {
                        return;
                    }
                    if (warSourceClass == null) {
                        warSourceClass = WarSource.class;
                        logger.debug("warSource" + warSourceClass.getFields().toString());
                    }
                    if (lengthField == null) {
                        try {
                            // WarSource's private "length" field is overwritten so that the served
                            // length matches the rewritten file. Other threads see it only once it
                            // is accessible.
                            Field field = warSourceClass.getDeclaredField("length");
                            field.setAccessible(true);
                            lengthField = field;
                        } catch (NoSuchFieldException e) {
                            logger.error("warSource No such field");
                        } catch (SecurityException e) {
                            logger.error(e);
                        }
                    }
                    try {
                        // Any failure here is only logged, and the file is still recorded below,
                        // so it will not be rewritten again.
                        lengthField.set(warSource, length);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                    ResourceRegistry.getInstance().getProcessedFiles().put(fileName, Boolean.TRUE);
                }
                // The flag is set whether the file was rewritten now or on an earlier request, so
                // an already processed file still counts as injected.
                FlagHolder.getHolder().set(Boolean.TRUE);
            }
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }

}
