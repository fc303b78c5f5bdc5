/*
 * Moves LogObjectMessage objects from calling threads to one background thread, so callers never
 * wait on the network send. The constructor adds the processor's sequence as a gating sequence
 * before it starts the processor on the executor. Each send claims a sequence, writes the message
 * into the MessageEvent already in that slot and publishes it; ZeromqEventHandler reads the slot
 * later and clears it.
 */
package org.pelnolor.apm.agent.dc.disruptor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.dc.MessageSender;
import org.pelnolor.apm.agent.hierarchy.NamedThreadFactory;
import org.pelnolor.apm.agent.deps.com.lmax.disruptor.BatchEventProcessor;
import org.pelnolor.apm.agent.deps.com.lmax.disruptor.RingBuffer;
import org.pelnolor.apm.agent.deps.com.lmax.disruptor.SequenceBarrier;
import org.pelnolor.apm.agent.hierarchy.Serializer;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

/**
 * Pipeline with many producers and one consumer: callers of send fill slots of the ring buffer,
 * and one named worker thread passes each slot to ZeromqEventHandler.
 */
public class DisruptorSender implements MessageSender{
    private static final AgentLogger logger = LoggerFactory
	    .getLogger(DisruptorSender.class);

    private final ExecutorService executor = Executors
	    .newSingleThreadExecutor(new NamedThreadFactory(
		    "DisruptorSender-", true));
    /**
     * Size and wait strategy come from AgentConfig; the Disruptor requires the size to be a power
     * of two.
     */
    protected final RingBuffer<MessageEvent> ringBuffer = RingBuffer
	    .createMultiProducer(MessageEvent.FACTORY,
		    AgentConfig.getMessageBuffer(),
		    AgentConfig.getWaitStrategy());
    private final SequenceBarrier sequenceBarrier = ringBuffer
	    .newBarrier();
    private final ZeromqEventHandler eventHandler=new ZeromqEventHandler();
    private final BatchEventProcessor<MessageEvent> batchEventProcessor = new BatchEventProcessor<MessageEvent>(
	    ringBuffer, sequenceBarrier, eventHandler);

    public DisruptorSender() {
	// Without this gating sequence, producers could wrap around the ring and overwrite slots the
	// consumer has not yet handled.
	ringBuffer.addGatingSequences(batchEventProcessor.getSequence());
	executor.submit(batchEventProcessor);
    }
    
    @Override
    public void send(LogObjectMessage message) {
	final RingBuffer ringBuffer = this.ringBuffer;
	// A full buffer drops the message and logs it as JSON instead of waiting. The check and the
	// claim below are separate steps, so under contention next() can still wait for a slot.
	if (ringBuffer.remainingCapacity() == 0 && message!=null) {
	    logger.warn("Disruptor is full. Skip message:" + Serializer.toJson(message.getObjectMessage()));
	    return;
	}
	long sequence = ringBuffer.next();
	try {
	    final MessageEvent event = (MessageEvent) ringBuffer.get(sequence);
	    event.setMessage(message);
	} finally {
	    // Publishing in finally means a claimed sequence is always published, since the consumer
	    // stops at the first unpublished sequence.
	    ringBuffer.publish(sequence);
	}
    }
    public RingBuffer getRingBuffer() {
        return ringBuffer;
    }
}
