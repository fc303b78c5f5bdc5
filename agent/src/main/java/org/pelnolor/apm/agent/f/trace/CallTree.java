/*
 * Flattens a call tree into path records. A synthetic "Root" node, which is never recorded itself,
 * holds the top-level calls. collectPaths starts at each timed child of the root, and appendPaths
 * recurses depth-first, extending the path string with "->" and the child's name. A node whose end
 * is not after its start is skipped together with its whole subtree.
 */
package org.pelnolor.apm.agent.f.trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallTree {

    private CallNode root;
    private String   name;
    private long     startTime;
    private String   traceId;

    public CallTree(String name, long rootStartTime, long startTime, String traceId){
        this.root = new CallNode("Root", rootStartTime, null);
        this.name = name;
        this.startTime = startTime;
        this.traceId = traceId;
    }

    public CallNode getRoot() {
        return root;
    }

    public List collectPaths() {
        List paths = new ArrayList();

        CallNode child;
        for (Iterator i = root.getChildren().iterator(); i.hasNext();) {
            child = (CallNode) i.next();

            if (child.isTimed())
                appendPaths(child, child.getName(), paths);
        }

        return paths;
    }

    /**
     * Both duration arguments are the node's own duration, so the rounded value in each record
     * comes from the measured time.
     */
    private void appendPaths(CallNode node, String childPath, List paths) {
        if (!isRedundant(node)) {
            paths.add(new PathRecord(childPath, node.getDuration(), node.getDuration()));
        }

        CallNode child;
        for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
            child = (CallNode) i.next();

            if (child.isTimed())
                appendPaths(child, childPath + "->" + child.getName(), paths);
        }
    }

    /**
     * A node is redundant when one of its children has exactly the same duration. For example, a
     * 50 ms node with a 50 ms child is dropped, and only the longer path ending at the child
     * carries the 50 ms.
     */
    private boolean isRedundant(CallNode node) {
        if (node.isTimed()) {
            for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
                if (node.getDuration() == ((CallNode) i.next()).getDuration())
                    return true;
            }
            return false;
        }
        
        return true;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getTraceId() {
        return traceId;
    }

}
