package mcdr.retrieval;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * Matching index of multi-overlay motion words: it lists the words by the
 * cluster id of each overlay, and checks the words that share one with
 * {@link ObjectMotionWord#match}.
 */
public class MatchingMWIndexNMatches implements MatchingMWIndex {

    /**
     * Number of leading overlays indexed.
     */
    private final int numberOfOverlays;

    /**
     * For each overlay, the indexes of the words by their cluster id in it.
     */
    private final HashMap<Integer, HashMap<Integer, Set<Integer>>> overlayWordIndexes = new HashMap<>();

    private final HashMap<Integer, ObjectMotionWord> indexedWords = new HashMap<>();

    /**
     * @param numberOfOverlays number of leading overlays of the words that are indexed
     */
    public MatchingMWIndexNMatches(int numberOfOverlays) {
        this.numberOfOverlays = numberOfOverlays;
    }

    @Override
    public void addMW(ObjectMotionWord mw, Integer index) {
        int[] clusterIds = mw.getClusterIds();
        for (int overlay = 0; overlay < Math.min(numberOfOverlays, clusterIds.length); overlay++) {
            overlayWordIndexes.computeIfAbsent(overlay, o -> new HashMap<>()).computeIfAbsent(clusterIds[overlay], id -> new HashSet<>()).add(index);
        }
        indexedWords.put(index, mw);
    }

    @Override
    public Set<Integer> getMatchingMwIndices(ObjectMotionWord mw) {
        Set<Integer> rtv = new HashSet<>();
        int[] clusterIds = mw.getClusterIds();
        for (int overlay = 0; overlay < Math.min(numberOfOverlays, clusterIds.length); overlay++) {
            for (Integer index : overlayWordIndexes.getOrDefault(overlay, new HashMap<>()).getOrDefault(clusterIds[overlay], new HashSet<>())) {
                if (mw.match(indexedWords.get(index))) {
                    rtv.add(index);
                }
            }
        }
        return rtv;
    }

}
