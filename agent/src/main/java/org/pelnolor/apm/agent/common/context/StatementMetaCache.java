/*
 * Process-wide map from SQL text to StatementMeta, shared across threads.
 */
package org.pelnolor.apm.agent.common.context;

import java.util.concurrent.ConcurrentHashMap;

public class StatementMetaCache {

	private static final int MAX_SIZE = 500;

	private static ConcurrentHashMap cache = new ConcurrentHashMap();

	public static void put(String sql, StatementMeta sm) {

		// New SQL is stored only while fewer than 500 entries exist, and putIfAbsent keeps the
		// first meta stored for a repeated SQL.
		if (cache.size() < MAX_SIZE) {
			cache.putIfAbsent(sql, sm);
		}
	}

	public static StatementMeta get(String sql) {

		return (StatementMeta) cache.get(sql);
	}

}
