/*
 * Feeds a fixed class histogram in text form to HeapHistogramParser. Rows whose names are in angle
 * brackets are counted as perm gen, and rows repeating a class name are merged. The test then
 * checks which entries the top limit keeps, and the totals with and without a Total line.
 */
package org.pelnolor.apm.agent.dc.heap;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.junit.Test;

public class HeapHistogramParserTest {
    /**
     * java.lang.String appears twice, to exercise merging; <constMethodKlass> is the perm gen row.
     */
    private static final String ROWS = " num     #instances         #bytes  class name (module)\n"
            + "-------------------------------------------------------\n"
            + "   1:          500          8000  [B (java.base@17)\n"
            + "   2:          300          9000  java.lang.String (java.base@17)\n"
            + "   3:          400          1200  java.lang.Object (java.base@17)\n"
            + "   4:           20           640  <constMethodKlass>\n"
            + "   5:          300          4800  java.lang.String (java.base@17)\n";

    private static HeapHistogramParser parse(String text, int top) throws Exception {
        HeapHistogramParser parser = new HeapHistogramParser(new ByteArrayInputStream(text.getBytes("UTF-8")), "sun");
        parser.parse(top);
        return parser;
    }

    @Test
    public void keepsTheLargestByInstancesAndReadsTheTotalLine() throws Exception {
        HeapHistogramParser parser = parse(ROWS + "Total          9999         99999\n", 2);
        Iterator heap = parser.getHeapHistogram().iterator();
        // The two String rows merge into 600 instances, ahead of [B's 500; Object's 400 is cut.
        HistogramEntry first = (HistogramEntry) heap.next();
        assertEquals("java.lang.String", first.getName());
        // The merged bytes are 9000 + 4800 = 13800.
        assertEquals(13800, first.getBytes());
        assertEquals("[B", ((HistogramEntry) heap.next()).getName());
        assertEquals(2, parser.getHeapHistogram().size());
        // Heap instances cover every non-perm row, not only the two kept: 500 + 300 + 400 + 300 =
        // 1500.
        assertEquals(1500, parser.getTotalHeapInstances());
        assertEquals("<constMethodKlass>", ((HistogramEntry) parser.getPermGenHistogram().iterator().next()).getName());
        // Only the angle-bracket row counts toward perm gen: 640 bytes.
        assertEquals(640, parser.getTotalPermGenHeapBytes());
        // When a Total line is present, its numbers are used instead of the sums.
        assertEquals(9999, parser.getTotalInstances());
        assertEquals(99999, parser.getTotalBytes());
    }

    @Test
    public void withoutTotalLineTheTotalsAreTheSums() throws Exception {
        HeapHistogramParser parser = parse(ROWS, 50);
        // With no Total line, the totals are the sums over every row, perm gen included: 500 + 300
        // + 400 + 20 + 300 = 1520 instances, and 23640 bytes.
        assertEquals(1520, parser.getTotalInstances());
        assertEquals(23640, parser.getTotalBytes());
    }
}
