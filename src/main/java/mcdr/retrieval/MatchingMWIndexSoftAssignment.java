package mcdr.retrieval;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * Matching index of soft-assigned motion words: words match when they share a
 * cluster, so the index lists the words of each cluster.
 */
public class MatchingMWIndexSoftAssignment implements MatchingMWIndex {

    private final HashMap<Integer, Set<Integer>> clusterWordIndexes = new HashMap<>();

    @Override
    public void addMW(ObjectMotionWord mw, Integer index) {
        for (int clusterId : mw.getClusterIds()) {
            clusterWordIndexes.computeIfAbsent(clusterId, id -> new HashSet<>()).add(index);
        }
    }

    @Override
    public Set<Integer> getMatchingMwIndices(ObjectMotionWord mw) {
        Set<Integer> rtv = new HashSet<>();
        for (int clusterId : mw.getClusterIds()) {
            rtv.addAll(clusterWordIndexes.getOrDefault(clusterId, new HashSet<>()));
        }
        return rtv;
    }

}
