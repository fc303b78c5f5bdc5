/*
 * Decides whether two stack traces start at the same frame.
 */
package org.pelnolor.apm.agent.common.exception;

public class StackTraceComparator {

    /**
     * True only when both first frames are non-null and share class name and line number; method
     * and file are not compared.
     */
    public static boolean isSameTop(StackTraceElement[] oldSt, StackTraceElement[] newSt) {

        boolean sameLine = false;
        boolean sameClass = false;
        if (oldSt[0] != null && newSt[0] != null) {
            sameLine = oldSt[0].getLineNumber() == newSt[0].getLineNumber();
            sameClass = oldSt[0].getClassName().equals(newSt[0].getClassName());
        }

        return sameLine && sameClass;
    }
}
