package org.pelnolor.apm.extension.jsinject.template;

import freemarker.core.TemplateElement;
import freemarker.core.TextBlock;
import freemarker.template.Template;

import java.util.List;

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
import org.pelnolor.apm.extension.fieldaccessor.freemarker.ChildBufferGetter;
import org.pelnolor.apm.extension.fieldaccessor.freemarker.NestedElementsGetter;
import org.pelnolor.apm.extension.fieldaccessor.freemarker.RegulatedChildBufferGetter;
import org.pelnolor.apm.extension.fieldaccessor.freemarker.TextSetter;
import org.pelnolor.apm.extension.jsinject.JsInjector;

/**
 * Runs after TemplateCache returns a Template, so the script goes into the parsed template tree
 * and every later render of that template carries it.
 */
@AdvicePointCut(
        matchModifiers = AccessLevel.PRIVATE,
        matchClasses = "freemarker.cache.TemplateCache",
        matchMethods = {"getTemplate", "getTemplate", "getTemplateInternal"},
        matchParams = {"(freemarker.cache.TemplateLoader,java.lang.String,java.util.Locale,java.lang.String,boolean)", "(freemarker.cache.TemplateLoader,java.lang.String,java.util.Locale,java.lang.Object,java.lang.String,boolean)", "(java.lang.String,java.util.Locale,java.lang.Object,java.lang.String,boolean)"}
)
public class TemplateJsInjector implements ExitAdvice, JsType {

    private static final AgentLogger log = LoggerFactory.getLogger(TemplateJsInjector.class);

    private final SpanFlags config;

    public TemplateJsInjector() {
        config = new SpanFlags()
                .withReturnObject();
    }

    @Override
    public void onExit(JoinPoint jp) {
        // A true flag in the holder means the script was already added for this context, so the
        // template is left untouched.
        if (Boolean.TRUE.equals(FlagHolder.getHolder().get())) {
            log.info("js has already been added");
            return;
        }
        Template template = (Template) jp.getReturnObject();
        // A template the loader cannot find comes back null.
        if (template == null) {
            return;
        }
        TemplateElement rootElement = template.getRootTreeNode();
        if (rootElement == null) {
            return;
        }
        // the root node's children are held differently depending on the freemarker version
        if (rootElement instanceof NestedElementsGetter) {
            List nestedElements = ((NestedElementsGetter) rootElement)._hc_getNestedElements();
            // A missing or empty child list holds no text block to inject into.
            if (nestedElements == null || nestedElements.isEmpty()) {
                return;
            }
            injectIntoList(nestedElements);
        } else if (rootElement instanceof RegulatedChildBufferGetter) {
            TemplateElement[] regulatedChildBuffer = ((RegulatedChildBufferGetter) rootElement)._hc_getRegulatedChildBuffer();
            if (regulatedChildBuffer == null) {
                return;
            }
            injectIntoArray(regulatedChildBuffer);
        } else if (rootElement instanceof ChildBufferGetter) {
            TemplateElement[] childBuffer = ((ChildBufferGetter) rootElement)._hc_getChildBuffer();
            if (childBuffer == null) {
                return;
            }
            // A root element that implements none of the three getters is left as is.
            injectIntoArray(childBuffer);
        }
    }

    // Injects into the first text block that contains either "</head>" or "<body"; within that
    // block "</head>" takes precedence. Example: for "<html><head><title>x</title></head>",
    // positionHead is 28, so the script lands between "</title>" and "</head>".
    private void injectIntoList(List nestedElements) {
        int elementsNum = nestedElements.size();
        boolean injected = false;
        boolean didPositionRecord = false;
        int positionIndex = -1;
        int positionHead = -1;
        int positionBody = -1;
        String headStr = null;
        for (int i = 0; i < elementsNum; ++i) {
            Object obj = nestedElements.get(i);
            if (obj instanceof TextBlock) {
                String source = ((TextBlock) obj).getSource();
                // Only the first occurrence in the block is used, and the match is case-sensitive,
                // so "</HEAD>" is not found.
                if (!injected && -1 != (positionHead = source.indexOf("</head>"))) {
                    headStr = source;
                    injected = true;
                    positionIndex = i;
                    break;
                }
                // Without a closing head tag, the script is wrapped in a new head element placed
                // directly before "<body".
                if (!injected && -1 != (positionBody = source.indexOf("<body"))) {
                    didPositionRecord = true;
                    headStr = source;
                    positionIndex = i;
                    break;
                }
            }
        }

        // When no text block has either marker, the template stays unchanged and the script is
        // never loaded.
        if (injected || didPositionRecord) {
            String re = JsInjector.loadScript();
            StringBuilder sb = new StringBuilder();
            if (injected) {
                if (AgentConfig.isDebugLogEnabled()) {
                    log.debug("positionHead:" + positionHead);
                }
                sb.append(headStr.substring(0, positionHead));
                sb.append(re);
                sb.append(headStr.substring(positionHead));
            } else {
                if (AgentConfig.isDebugLogEnabled()) {
                    log.debug("positionBody:" + positionBody);
                }
                sb.append(headStr.substring(0, positionBody));
                sb.append("<head>");
                sb.append(re);
                sb.append("</head>");
                sb.append(headStr.substring(positionBody));
            }
            // The text is replaced only if the block implements TextSetter; otherwise the built
            // string is discarded.
            if (nestedElements.get(positionIndex) instanceof TextSetter) {
                ((TextSetter) nestedElements.get(positionIndex))._hc_setText(sb.toString().toCharArray());
            }
        }
    }

    // Does the same scan and splice as injectIntoList, for root nodes that keep their children in
    // an array. The array is not resized; only the chosen block's text changes.
    private void injectIntoArray(TemplateElement[] regulatedChildBuffer) {
        int elementsNum = regulatedChildBuffer.length;
        boolean injected = false;
        boolean didPositionRecord = false;
        int positionIndex = -1;
        int positionHead = -1;
        int positionBody = -1;
        String headStr = null;
        for (int i = 0; i < elementsNum; ++i) {
            TemplateElement te = regulatedChildBuffer[i];
            if (te instanceof TextBlock) {
                String source = ((TextBlock) te).getSource();
                if (!injected && -1 != (positionHead = source.indexOf("</head>"))) {
                    headStr = source;
                    injected = true;
                    positionIndex = i;
                    break;
                }
                if (!injected && -1 != (positionBody = source.indexOf("<body"))) {
                    didPositionRecord = true;
                    headStr = source;
                    positionIndex = i;
                    break;
                }
            }
        }
        if (injected || didPositionRecord) {
            String re = JsInjector.loadScript();
            StringBuilder sb = new StringBuilder();
            if (injected) {
                if (AgentConfig.isDebugLogEnabled()) {
                    log.debug("positionHead:" + positionHead);
                }
                sb.append(headStr.substring(0, positionHead));
                sb.append(re);
                sb.append(headStr.substring(positionHead));
            } else {
                if (AgentConfig.isDebugLogEnabled()) {
                    log.debug("positionBody:" + positionBody);
                }
                sb.append(headStr.substring(0, positionBody));
                sb.append("<head>");
                sb.append(re);
                sb.append("</head>");
                sb.append(headStr.substring(positionBody));
            }
            if (regulatedChildBuffer[positionIndex] instanceof TextSetter) {
                ((TextSetter) regulatedChildBuffer[positionIndex])._hc_setText(sb.toString().toCharArray());
            }
        }
    }

    // The flags are built once in the constructor, and every call returns that same instance.
    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
