package org.pelnolor.apm.agent.common.exception;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.pelnolor.apm.agent.common.context.message.ExceptionDetail;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.aspect.advice.JoinPointImpl;

/**
 * Messages read inside a transaction: a repeat of the last entry is skipped, and at most exceptionLimit (10) of a type
 * are kept per thread.
 */
public class ExceptionAdviceTest {

    @Test
    public void aRepeatOfTheLastEntryIsSkipped() throws Exception {
        Exception first = new NumberFormatException("a");
        List entries = read(first, first, new IllegalStateException("b"), new Error("c"), first);
        assertEquals(3, entries.size());
        ExceptionDetail detail = (ExceptionDetail) entries.get(0);
        assertEquals("java.lang.NumberFormatException", detail.getExceptionType());
        assertEquals("a", detail.getMessage());
        assertEquals(5, detail.getStackTraceElement().length);
    }

    @Test
    public void atMostTenOfATypeAreKeptPerThread() throws Exception {
        List<Throwable> thrown = new ArrayList<Throwable>();
        for (int i = 0; i < 12; i++) {
            thrown.add(new NumberFormatException());
            thrown.add(new IllegalStateException());
        }
        Throwable[] alternating = thrown.toArray(new Throwable[0]);
        assertEquals(20, read(alternating).size());
        // another thread counts from zero
        assertEquals(20, read(alternating).size());
    }

    /**
     * Reads the messages on a thread of its own, in a transaction, and returns the entries of the transaction.
     */
    private static List read(final Throwable... thrown) throws InterruptedException {
        final List[] entries = new List[1];
        Thread thread = new Thread() {
            public void run() {
                Transaction transaction = Transaction.start(0, 0, "t", "s", "d", "id");
                for (Throwable t : thrown) {
                    JoinPointImpl jp = new JoinPointImpl(0);
                    jp.setThat(t);
                    jp.setReturnObject(String.valueOf(t.getMessage()));
                    new ExceptionMessageAdvice().onExit(jp);
                }
                entries[0] = transaction.getSimpleExceptions();
            }
        };
        thread.start();
        thread.join();
        return entries[0];
    }
}
