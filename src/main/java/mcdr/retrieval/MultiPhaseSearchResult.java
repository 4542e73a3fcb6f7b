package mcdr.retrieval;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A TreeMap keeps phases in name order, so statistics and result files follow alphabetical order,
 * not insertion order.
 */
public class MultiPhaseSearchResult {

    private final Map<String, SinglePhaseSearchResult> phaseResultsMap = new TreeMap<>();

    /**
     * Returns the existing result when the name is already present, so repeated calls never
     * replace collected data.
     */
    public SinglePhaseSearchResult addPhase(String phaseName) {
        if (!phaseResultsMap.containsKey(phaseName)) {
            phaseResultsMap.put(phaseName, new SinglePhaseSearchResult(phaseName));
        }
        return phaseResultsMap.get(phaseName);
    }

    /**
     *
     * @param phaseName
     * @param addIfNotExists
     * @return null if phase search result does not exist and addIfNotExists = {@code false}
     */
    public SinglePhaseSearchResult getPhaseResult(String phaseName, boolean addIfNotExists) {
        if (phaseResultsMap.containsKey(phaseName)) {
            return phaseResultsMap.get(phaseName);
        } else if (addIfNotExists) {
            return addPhase(phaseName);
        } else {
            return null;
        }
    }

    /**
     * Each phase appends its low-k precision lines to precisionForLowK; that text comes before the
     * summary table in the output.
     */
    public String printSearchStatistics() {
        StringBuilder precisionForLowK = new StringBuilder();
        StringBuilder overallStatistics = new StringBuilder();
        overallStatistics.append("Phase name\tAverage required result size\tAverage number of candidates\tAverage result precision\tAverage result processing time [ms]\n");
        for (String phaseName : phaseResultsMap.keySet()) {
            overallStatistics.append(phaseName + "\t" + phaseResultsMap.get(phaseName).printSearchStatistics(precisionForLowK) + "\n");
        }
        return precisionForLowK.toString() + overallStatistics.toString();
    }

    public boolean isEmpty() {
        return phaseResultsMap.isEmpty();
    }

    public void writeResultsToFile(String filepath) throws IOException {
        for (String phaseName : phaseResultsMap.keySet()) {
            // Uses the part of the name before the first ':' (the whole name when it has none), with
            // spaces turned into underscores; "Phase I: retrieval" gives filepath + "-Phase_I.result".
            phaseResultsMap.get(phaseName).writeResultsToFile(filepath + "-" + phaseName.substring(0, phaseName.contains(":") ? phaseName.indexOf(":") : phaseName.length()).replace(" ", "_") + ".result");
        }
    }

}
