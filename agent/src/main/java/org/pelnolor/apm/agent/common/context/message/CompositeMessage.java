package org.pelnolor.apm.agent.common.context.message;

import java.util.ArrayList;
import java.util.List;

import org.pelnolor.apm.agent.api.Link;

/**
 * A message that can take children; Transaction.popMessage attaches each popped message to the
 * composite below it.
 */
public class CompositeMessage extends BaseMessage {

    private final List children = new ArrayList();

    public CompositeMessage(MessageType type, String className,
                            String methodName, String methodDescriptor) {
        super(type, className, methodName, methodDescriptor);
    }

    public void addChild(Link child) {
        this.children.add(child);
    }

    public List getChildren() {
        return children;
    }
}
