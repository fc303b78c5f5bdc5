package org.pelnolor.apm.extension.messaging;

import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.sampling.impl.Samplers;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.instrument.aspect.advice.JoinPointImpl;

/**
 * The producer side of a JMS, RabbitMQ or RocketMQ send as the agent sets it up: a sampled trace and its transaction
 * on this thread.
 */
public class MqContext {

    /**
     * Starts the traced entry "tx" that a send runs in and returns its span id.
     */
    public static long startProducerTrace() {
        TraceInfo info = TracerFactory.getTracer().startTrace("tx", Samplers.getTrueSampler()).getTraceInfo();
        Transaction.start(info.getId(), info.getSequence(), info.getName(), "tx", "tx", "send");
        return info.getId();
    }

    public static JoinPointImpl joinPoint(String method) {
        return new JoinPointImpl(new MethodSignature(Opcodes.ACC_PUBLIC, "com/example/App", method, "()V", null), 1);
    }

    public static void clear() {
        TracerFactory.getTracer().clear();
    }
}
