/*
 * Keeps the last accepted customer pointcut XML and its parsed aspect definitions, and on each
 * refresh diffs a newly parsed set against them. The rules of definitions found in only one of the
 * two sets go into changedPointCuts. If that set is non-empty, the registry receives the new set
 * and each loaded class whose name matches a changed rule and passes the exclusion checks is
 * retransformed in one call. The updating flag admits one refresh at a time, and isRetransformable
 * reads changedPointCuts while refresh holds that flag. The accepted XML and set are replaced only
 * when the whole refresh completes without an exception.
 */
package org.pelnolor.apm.agent.schedule;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pelnolor.apm.agent.api.AspectDefinition;
import org.pelnolor.apm.agent.api.ClassRule;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.config.AspectXmlParser;
import org.pelnolor.apm.agent.config.ConfigSource;
import org.pelnolor.apm.agent.exception.AgentRuntimeException;
import org.pelnolor.apm.agent.instrument.AgentTransformer;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.AspectRegistry;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class ClassRetransformer {
    private static final AgentLogger log = LoggerFactory.getLogger(ClassRetransformer.class);
    /**
     * Exact dotted class names that are never retransformed; this list is checked before the
     * transformer's own skip rule.
     */
    private static List excludedClassNames = Arrays.asList("org.apache.jasper.compiler.JasperAdvice", "java.lang.ClassLoader", "java.lang.Throwable", "sun.net.www.protocol.http.HttpURLConnection",
            "java.util.concurrent.ThreadPoolExecutor");
    /**
     * Text of the last accepted XML; refresh compares it with equals, so resending identical text
     * does nothing.
     */
    private String pointCutXml;
    private AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * AspectDefinition objects from the last accepted parse; stays empty when the constructor gets
     * null or unparsable XML.
     */
    private Set currentPointCuts = new HashSet();
    /**
     * ClassRule objects of the definitions added or removed in the current refresh; the set is
     * reused across calls and cleared before each diff.
     */
    private Set changedPointCuts = new HashSet();
    private final Instrumentation instrumentation;

    public ClassRetransformer(Instrumentation instrumentation, String pointCutXml) {
        this.instrumentation = instrumentation;
        this.pointCutXml = pointCutXml;

        if (this.pointCutXml != null) {
            try {
                // On a parse failure currentPointCuts stays empty but pointCutXml keeps the text,
                // so a later refresh with that same text returns at the equality check.
                currentPointCuts = AspectXmlParser.getInstance().parseString(this.pointCutXml);
            } catch (AgentRuntimeException ex) {
                //do nothing
            }
        }
    }

    public void refresh(String newPointCutXml) {
        if (newPointCutXml == null || newPointCutXml.equals(this.pointCutXml)) {
            return;
        }
        // A call arriving while another refresh runs is dropped, not queued; pointCutXml is
        // unchanged, so the same text is handled on the next call.
        if (!updating.compareAndSet(false, true)) {
            return;
        }

        try {
            if (AgentConfig.isDebugLogEnabled()) {
                log.debug("New Customer PointCut is detected." + newPointCutXml);
            }

            // A parse failure jumps to the catch, leaving currentPointCuts and pointCutXml as they
            // were, so the same text is parsed again next time.
            Set newPointCuts = AspectXmlParser.getInstance().parseString(newPointCutXml);
            if (changedPointCuts.size() > 0) {
                changedPointCuts.clear();
            }

            //把被删除的customer pointcut加到changedPointCuts
            Iterator p = currentPointCuts.iterator();
            while (p.hasNext()) {
                AspectDefinition def = (AspectDefinition) p.next();
                // Membership uses AspectDefinition equality; for current {A, B} and new {B, C},
                // the two loops collect the rules of A and C, while B adds nothing.
                if (!newPointCuts.contains(def)) {
                    changedPointCuts.add(def.getRule());
                }
            }

            //把新添加的customer pointcut加到changedPointCuts
            p = newPointCuts.iterator();
            while (p.hasNext()) {
                AspectDefinition def = (AspectDefinition) p.next();
                if (!currentPointCuts.contains(def)) {
                    changedPointCuts.add(def.getRule());
                }
            }

            if (changedPointCuts.size() > 0) {
                AspectRegistry.setCustomerAspects(newPointCuts);

                Iterator it = changedPointCuts.iterator();
                while (it.hasNext()) {
                    ClassRule def = (ClassRule) it.next();
                    log.info("New pointCut[" + def.getName() + "] is Detected");
                }

                // Both capabilities are required; without them the registry is still updated and
                // the backup still written, but no loaded class is retransformed.
                if (instrumentation.isRetransformClassesSupported() && instrumentation.isRedefineClassesSupported()) {
                    Class[] clss = instrumentation.getAllLoadedClasses();
                    Set retransformClss = findRetransformable(clss);
                    if (retransformClss.size() > 0) {
                        Class[] clazs = (Class[]) retransformClss.toArray(new Class[0]);
                        // All matched classes go in one call; if it throws, the catch logs it and
                        // the state is not replaced, though the registry already holds
                        // newPointCuts.
                        instrumentation.retransformClasses(clazs);
                    }
                }

                try {
                    // A failed backup is only logged and does not stop the new state from being
                    // accepted.
                    ConfigSource.backupCustomerPointCut(newPointCutXml);
                } catch (IOException e) {
                    log.error("Backup Customer pointcut-advice failed.", e);
                }
            } else {
                log.info("No changed PointCut is found.");
            }

            // This is also reached when nothing changed (text differs but parses to equal
            // definitions), so that text is not parsed again.
            currentPointCuts = newPointCuts;
            pointCutXml = newPointCutXml;
        } catch (Exception ex) {
            log.error("Retransform classes failed.", ex);
        } finally {
            // Released in finally so an exception cannot block every later refresh.
            updating.set(false);
        }
    }

    private Set findRetransformable(Class... classes) {
        Set set = new HashSet();
        for (Class cls : classes) {
            if (isRetransformable(cls)) {
                log.info("@@" + cls.getName() + " with loader:" + (cls.getClassLoader() == null ? "SystemClassLoader" : cls.getClassLoader().getClass().getName()) + " is to be retransformed.");
                set.add(cls);
            }
        }

        return set;
    }

    private boolean isRetransformable(Class cls) {
        // 数组类型的类无法被修改
        if (cls.isArray()) {
            return false;
        }

        if (excludedClassNames.contains(cls.getName())) {
            return false;
        }

        // AgentTransformer.isSkipped takes the internal slash form, e.g. java.util.Map becomes
        // java/util/Map.
        if (AgentTransformer.isSkipped(cls.getName().replace('.', '/'))) {
            return false;
        }

        //检查是否在customer retransform refresh列表中
        boolean found = false;
        try {
            Iterator iterator = changedPointCuts.iterator();
            while (iterator.hasNext()) {
                ClassRule rule = (ClassRule) iterator.next();
                // The first matching rule is enough; an exception from any matcher is logged and
                // only this class is left out.
                if (rule.getMatcher().matchesName(cls.getName())) {
                    found = true;
                    break;
                }
            }
            return found;
        } catch (Exception ex) {
            log.error("Failed to read class " + cls.getName(), ex);
            return false;
        }
    }
}
