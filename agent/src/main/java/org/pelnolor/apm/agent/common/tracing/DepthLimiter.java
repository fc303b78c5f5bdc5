/*
 * Bounds a transaction's message tree by depth and by total count. acquire admits a message at a
 * level and counts it, release takes it back out, and markCompleted notes that one at that level
 * was attached to its parent. hasPending reports whether messages acquired at a level outnumber
 * the completed ones.
 */
package org.pelnolor.apm.agent.common.tracing;

import java.util.Arrays;

public class DepthLimiter {
	/**
	 * 深度限制有两层含义：
	 *  1. 链路的最大深度<br/>
	 *  2. 最多记录的Message总数<br/>
	 */
	private int maxDepth;
	private final int maxCount;
	/** 各层已记录的结点计数. 设level为L,计数在index=L时保存, index=0 保存所有层的总数 */
	private int[] levelCounts;
	/** 记录在level层已经添加到父节点的结点数量 */
	private int[] completedCounts;

	public DepthLimiter(int maxDepth, int maxCount) {
		this.maxDepth = maxDepth;
		this.maxCount = maxCount;
		levelCounts = new int[maxDepth + 1];
		completedCounts = new int[maxDepth + 1];
	}

	public boolean acquire(int level) {
		// With maxDepth 2, level 3 is refused, as is any level once the total reaches maxCount;
		// refusal changes no count.
		if ((level > maxDepth) || (levelCounts[0] >= maxCount)) {
			return false;
		}
		levelCounts[0]++;
		levelCounts[level]++;
		return true;
	}

	public boolean hasPending(int level) {
		if (level > maxDepth) {
			return false;
		}
		// Pending means more messages at this level were acquired than attached; completed counts
		// are never lowered.
		if (completedCounts[level] >= levelCounts[level]) {
			return false;
		}
		return true;
	}

	/**
	 * Expects a level within maxDepth; there is no range check here.
	 */
	public void release(int level) {
		levelCounts[level]--;
		levelCounts[0]--;
	}

	public void markCompleted(int level) {
		completedCounts[level]++;
	}

	/**
	 * Widens the level check and the count arrays with it.
	 */
	public void increaseMaxDepth() {
		maxDepth++;
		levelCounts = Arrays.copyOf(levelCounts, maxDepth + 1);
		completedCounts = Arrays.copyOf(completedCounts, maxDepth + 1);
	}
}
