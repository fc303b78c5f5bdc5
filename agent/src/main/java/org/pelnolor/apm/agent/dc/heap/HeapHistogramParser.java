/*
 * Reads a class histogram stream in parse and keeps the results in fields that the HeapSummary
 * getters return. Each matched row goes to the heap or perm-gen map by its name, where add merges
 * rows of one name into one Entry, and the area totals grow as rows are read. largest then turns
 * each map into an ordered set of the biggest entries. Until parse runs, time is null, the sets
 * are empty and the totals are 0.
 */
package org.pelnolor.apm.agent.dc.heap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a class histogram. Format "sun" is the HotSpot heapHisto layout: rows
 * "  N:  instances  bytes  className", with " (module)" appended on JDK 9+, then a "Total" line.
 * JRockit output is not parsed, so its sets stay empty and its totals 0.
 */
public class HeapHistogramParser extends HeapSummary {
    /**
     * Captures instances, bytes and class name; the name stops at the first blank, so a module
     * suffix is dropped. Example: "   1:  120  4800  java.lang.String (java.base)" gives 120, 4800
     * and java.lang.String.
     */
    private static final Pattern ROW = Pattern.compile("^\\s*\\d+:\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)");
    /**
     * Example: "Total  500  20000" gives 500 instances and 20000 bytes. ROW cannot match this
     * line, since it has no "N:" index.
     */
    private static final Pattern TOTAL = Pattern.compile("^Total\\s+(\\d+)\\s+(\\d+)");

    private final InputStream in;
    private final String format;
    private Date time;
    private long totalInstances;
    private long totalBytes;
    private long totalHeapInstances;
    private long totalHeapBytes;
    private long totalPermGenInstances;
    private long totalPermGenBytes;
    /**
     * Start empty in insertion order; parse replaces both with sets already ordered by size.
     */
    private Set heapHistogram = new LinkedHashSet();
    private Set permGenHistogram = new LinkedHashSet();

    public HeapHistogramParser(InputStream in, String format) {
        this.in = in;
        this.format = format;
    }

    /**
     * Keeps the top largest classes of heap and of perm-gen, largest first. The heap and perm-gen
     * totals cover every row; the overall totals come from the "Total" line, else from those sums.
     * Rows of one class name (one per class loader) are merged.
     */
    public void parse(int top) throws IOException {
        time = new Date();
        Map heap = new HashMap();
        Map permGen = new HashMap();
        boolean totalRead = false;
        // Any other format reads nothing, so the maps stay empty and the totals fall back to the
        // area sums.
        if ("sun".equals(format)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Matcher row = ROW.matcher(line);
                Matcher total = TOTAL.matcher(line);
                if (row.find()) {
                    // A count beyond the long range throws NumberFormatException, which ends parse
                    // with no result sets built.
                    long instances = Long.parseLong(row.group(1));
                    long bytes = Long.parseLong(row.group(2));
                    // Names in angle brackets (up to JDK 7) are perm-gen entries.
                    if (row.group(3).startsWith("<")) {
                        add(permGen, row.group(3), instances, bytes);
                        totalPermGenInstances += instances;
                        totalPermGenBytes += bytes;
                    } else {
                        add(heap, row.group(3), instances, bytes);
                        totalHeapInstances += instances;
                        totalHeapBytes += bytes;
                    }
                } else if (total.find()) {
                    totalInstances = Long.parseLong(total.group(1));
                    totalBytes = Long.parseLong(total.group(2));
                    totalRead = true;
                }
            }
        }
        // Example: with no Total line, heap rows summing 300 instances and perm-gen rows summing
        // 20 give totalInstances 320.
        if (!totalRead) {
            totalInstances = totalHeapInstances + totalPermGenInstances;
            totalBytes = totalHeapBytes + totalPermGenBytes;
        }
        heapHistogram = largest(heap, top);
        permGenHistogram = largest(permGen, top);
    }

    /**
     * Example: rows 10 instances / 400 bytes and 5 / 200 for one name become a single Entry of 15
     * instances and 600 bytes, grown in place.
     */
    private static void add(Map entries, String name, long instances, long bytes) {
        Entry entry = (Entry) entries.get(name);
        if (entry == null) {
            entries.put(name, new Entry(name, instances, bytes));
        } else {
            entry.instances += instances;
            entry.bytes += bytes;
        }
    }

    /**
     * Sorts by the reverse of the entries' natural order, so the order HistogramEntry defines
     * picks which ones are kept. Example: 5 entries and top 3 keep the first three after sorting;
     * top 0 gives an empty set, and a negative top makes subList throw.
     */
    private static Set largest(Map entries, int top) {
        List sorted = new ArrayList(entries.values());
        Collections.sort(sorted, Collections.reverseOrder());
        return new LinkedHashSet(sorted.subList(0, Math.min(top, sorted.size())));
    }

    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public long getTotalInstances() {
        return totalInstances;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public Set getHeapHistogram() {
        return heapHistogram;
    }

    @Override
    public long getTotalHeapInstances() {
        return totalHeapInstances;
    }

    @Override
    public long getTotalHeapBytes() {
        return totalHeapBytes;
    }

    @Override
    public Set getPermGenHistogram() {
        return permGenHistogram;
    }

    @Override
    public long getTotalPerGenInstances() {
        return totalPermGenInstances;
    }

    @Override
    public long getTotalPermGenHeapBytes() {
        return totalPermGenBytes;
    }

    /**
     * Counts are mutable so add can merge rows; only add changes them, all before largest builds
     * the sets.
     */
    private static class Entry extends HistogramEntry {
        private final String name;
        private long instances;
        private long bytes;

        Entry(String name, long instances, long bytes) {
            this.name = name;
            this.instances = instances;
            this.bytes = bytes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getInstancesCount() {
            return instances;
        }

        @Override
        public long getBytes() {
            return bytes;
        }
    }
}
