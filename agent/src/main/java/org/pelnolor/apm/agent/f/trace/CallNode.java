package org.pelnolor.apm.agent.f.trace;

import java.util.LinkedList;

/**
 * A node of the call tree with its start and end time in ms.
 * A node with the same name as the last child of its parent is merged into that child.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CallNode {

	private CallNode parent;
	private LinkedList children = new LinkedList();
	private String name;
	private long start;
	private long end;

	// Every non-root node adds itself to its parent's children. The end starts equal to the start,
	// so the node counts as untimed until setEnd moves the end later.
	public CallNode(String name, long startTime, CallNode parent) {
		this.name = name;
		this.start = startTime;
		this.end = startTime;
		this.parent = parent;

		if (this.parent != null) {
			this.parent.children.add(this);
		}
	}

	public LinkedList getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	/**
	 * 筛选出区域内相连同名tree.
	 */
	public CallNode addOrMergeChild(String name, long startTime) {
		CallNode addNode = null;
		if (children.isEmpty()) { // 当前节点无children.
			addNode = new CallNode(name, startTime, this);
		} else {// 区域内同名
			CallNode lastChild = (CallNode) children.getLast();

			// Only the last child is compared, so a same-named child that is not last is not
			// merged and a new node is created. A merge moves that child's end to the new start
			// time.
			if (name.equals(lastChild.name)) {
				lastChild.setEnd(startTime);
				addNode = lastChild;
			} else {
				addNode = new CallNode(name, startTime, this);
			}
		}

		return addNode;
	}

	public boolean isTimed() {
		// This is strictly greater, so a zero-length node is untimed.
		return this.end > this.start;
	}

	public boolean hasChildren() {
		return children.size() > 0;
	}

	public long getDuration() {
		return this.end - this.start;
	}
}
