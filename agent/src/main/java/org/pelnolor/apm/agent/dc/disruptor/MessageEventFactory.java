/*
 * Creates the empty MessageEvent objects the ring buffer preallocates for its slots; newInstance
 * delegates to create.
 */
package org.pelnolor.apm.agent.dc.disruptor;

import org.pelnolor.apm.agent.deps.com.lmax.disruptor.EventFactory;

final class MessageEventFactory implements EventFactory {
    public MessageEvent create() {
	return new MessageEvent();
    }

    @Override
    public Object newInstance() {
	return create();
    }
}
