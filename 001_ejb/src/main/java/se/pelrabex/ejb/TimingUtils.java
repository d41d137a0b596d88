/*
 * Records wall-clock durations in milliseconds per id, one timing at a time, and reports counts,
 * totals and averages from them. Calls to start and stop must alternate, and stop appends the
 * elapsed time to that id's list, which is created on first use. A disabled instance skips start,
 * stop and printing but still answers queries.
 */
package se.pelrabex.ejb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility used to time code.
 */
public class TimingUtils {

    /**
     * Set by reset, and printTimes reports the time elapsed since then.
     */
    private long globalStart;
    private String title;

    private boolean enabled = true;

    /**
     * Non-null only between start and stop, so a second start before stop throws.
     */
    private String currentID;
    private long startTime;
    /**
     * Insertion-ordered, so printTimes lists ids in the order they were first used.
     */
    private Map<String, List<Long>> times = new LinkedHashMap<String, List<Long>>();

    public TimingUtils(String title) {
        this.title = title;
        reset();
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reset all times.
     */
    public final void reset() {
        times.clear();
        globalStart = System.currentTimeMillis();
    }

    /**
     * Start timing.
     */
    public void start(String id) {
        if (enabled) {
            if (currentID != null) {
                throw new IllegalStateException("Already started: " + currentID);
            }
            currentID = id;
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Stop timing.
     */
    public void stop() {
        if (enabled) {
            if (currentID == null) {
                throw new IllegalStateException("No timing started.");
            }
            // For example, start at 1000 ms and stop at 1250 ms appends 250.
            getList(currentID).add(System.currentTimeMillis() - startTime);
            currentID = null;
        }
    }

    /**
     * @return total time spent on the specified id.
     */
    public long getTotalTime(String id) {
        long total = 0;
        for (long time : getList(id)) {
            total += time;
        }
        return total;
    }
    
    /**
     * @return average time spent on the specified id.
     */
    public long getAverageTime(String id) {
        long count = getNumCalls(id);
        // Integer division truncates, so a total of 10 over 3 calls gives 3. A zero count returns
        // 0 instead of dividing.
        return count == 0 ? 0 : getTotalTime(id) / count;
    }

    /**
     * @return the number of calls timed for the specified id.
     */
    public long getNumCalls(String id) {
        return getList(id).size();
    }

    /**
     * Print all times. 
     */
    public void printTimes() {
        if (enabled) {
            System.out.println("\n\n" + title + " -----------------------------------------------");
            System.out.println("Total time: " + (System.currentTimeMillis() - globalStart) + "ms");
            for (String id : times.keySet()) {
                System.out.println(id + ": #calls=" + getNumCalls(id) + ", total=" + getTotalTime(id) + "ms, avg=" + getAverageTime(id) + "ms");
            }
        }
    }

    /**
     * Inserts an empty list for an unknown id, so merely querying an id makes it appear in
     * printTimes with zeros.
     */
    private List<Long> getList(String id) {
        List<Long> list = times.get(id);
        if (list == null) {
            list = new ArrayList<Long>();
            times.put(id, list);
        }
        return list;
    }
}
