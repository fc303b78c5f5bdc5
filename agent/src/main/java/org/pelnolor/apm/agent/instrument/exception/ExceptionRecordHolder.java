/*
 * Keeps a per-thread list of exception records; the list is created on the first non-null add and
 * discarded by clearRecords.
 */
package org.pelnolor.apm.agent.instrument.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * 异常记录保存
 */
public class ExceptionRecordHolder {
	private static ThreadLocal records = new ThreadLocal();

	public static List getRecords() {
		// Returns null, not an empty list, when no record has been added on this thread.
		return (List)records.get();
	}

	public static List getRecordList() {
		return (List)records.get();
	}

	public static boolean hasRecords() {
		List list = (List)records.get();
		return (list != null) && (list.size() > 0);
	}

	public static void clearRecords() {
		records.remove();
	}

	public static void addRecord(ExceptionRecord record) {
		if (record == null)
			return;
		List list = (List)records.get();
		if (list == null) {
			list = new ArrayList();
			records.set(list);
		}

		list.add(record);
	}
}
