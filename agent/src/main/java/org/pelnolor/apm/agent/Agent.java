package org.pelnolor.apm.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

import org.pelnolor.apm.agent.app.AgentContext;
import org.pelnolor.apm.agent.config.AspectLoader;
import org.pelnolor.apm.agent.config.MonitorFlags;
import org.pelnolor.apm.agent.hierarchy.ClassRedefiner;
import org.pelnolor.apm.agent.instrument.AgentTransformer;
import org.pelnolor.apm.agent.instrument.InstrumentedClassTransformer;
import org.pelnolor.apm.agent.instrument.aspect.JarScanner;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.schedule.AgentScheduler;

/**
 * Premain-Class of the agent jar.
 */
public class Agent {

    /**
     * First of all the jar joins the bootstrap search, so the JDK classes redefined later link to
     * the agent, and every agent class resolved from then on is bootstrap-defined. Nothing
     * stateful is touched before, or the system loader would keep a second copy with its own
     * statics. The rest runs in the bootstrap-defined Starter, named as a string so that
     * verifying this class loads no agent class early.
     */
    public static void premain(String args, Instrumentation inst) {
        try {
            inst.appendToBootstrapClassLoaderSearch(
                    new JarFile(new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
            Class.forName(Agent.class.getName() + "$Starter", true, null).getMethod("start", Instrumentation.class)
                    .invoke(null, inst);
        } catch (Throwable t) {
            System.err.println("APM agent not started.");
            t.printStackTrace();
        }
    }

    /**
     * Steps 2 to 9 of the start-up, in order. A failed step is logged and the next one runs, so
     * the monitored program starts in any case.
     */
    public static class Starter {

        private static AgentLogger log;

        public static void start(Instrumentation inst) {
            for (int step = 2; step <= 9; step++) {
                try {
                    runStep(step, inst);
                } catch (Throwable t) {
                    if (log != null) {
                        log.error("Agent start-up step " + step + " failed.", t);
                    } else {
                        System.err.println("APM agent start-up step " + step + " failed.");
                        t.printStackTrace();
                    }
                }
            }
        }

        private static void runStep(int step, Instrumentation inst) throws Exception {
            switch (step) {
            case 2:
                // The first logger loads the settings, then sets up the agent log.
                log = LoggerFactory.getLogger(Starter.class);
                break;
            case 3:
                MonitorFlags.refreshFlags();
                log.info(MonitorFlags.describeFlags());
                break;
            case 4:
                AgentContext.getInstance();
                break;
            case 5:
                new JarScanner().scan();
                break;
            case 6:
                AspectLoader.getInstance().load();
                break;
            case 7:
                // Accessor weaving adds members, so it must see a class before advice weaving.
                inst.addTransformer(new InstrumentedClassTransformer());
                inst.addTransformer(new AgentTransformer(), true);
                break;
            case 8:
                ClassRedefiner.redefineCoreClasses(inst);
                break;
            default:
                new AgentScheduler().start(inst, AspectLoader.getInstance().getCustomerPointcut());
            }
        }
    }
}
