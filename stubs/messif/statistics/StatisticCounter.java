/*
 * Stand-in for the messif library's StatisticCounter (the library is not served by any registry):
 * only the members that the project calls.
 */
package messif.statistics;

import java.util.HashMap;
import java.util.Map;

/**
 * A named counter; there is one global counter for each name.
 */
public class StatisticCounter {

    private static final Map<String, StatisticCounter> COUNTERS = new HashMap<>();

    private long value;

    /**
     * @param name the name of the counter
     * @return the global counter of that name, created at zero on first use
     */
    public static synchronized StatisticCounter getStatistics(String name) {
        return COUNTERS.computeIfAbsent(name, n -> new StatisticCounter());
    }

    /**
     * @param value the new value
     */
    public synchronized void set(long value) {
        this.value = value;
    }

    /**
     * @param value the amount added
     */
    public synchronized void add(long value) {
        this.value += value;
    }

    /**
     * Adds one.
     */
    public void add() {
        add(1);
    }

    /**
     * @return the current value
     */
    public synchronized long get() {
        return value;
    }

}
