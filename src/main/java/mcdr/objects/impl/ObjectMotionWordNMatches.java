package mcdr.objects.impl;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Multi-overlay motion word: one cluster id for each overlay of the quantisation.
 * Its text form is the ids joined by commas, e.g. "17,3,250"; a single id is a
 * word of one overlay.
 */
public class ObjectMotionWordNMatches extends ObjectMotionWord {

    /**
     * How many of the compared parts must agree for two words to match.
     */
    public static int nMatches = 1;

    /**
     * How many leading parts of the words are compared.
     */
    public static int maxPartsToMatch = Integer.MAX_VALUE;

    /**
     * Creates a word from its text form.
     * @param text the cluster ids joined by commas
     */
    public ObjectMotionWordNMatches(String text) {
        super(Arrays.stream(text.trim().split(",")).mapToInt(id -> Integer.parseInt(id.trim())).toArray());
    }

    /**
     * Two words match when at least {@link #nMatches} of their first
     * {@link #maxPartsToMatch} parts agree, part by part.
     */
    @Override
    public boolean match(ObjectMotionWord other) {
        int parts = Math.min(maxPartsToMatch, Math.min(clusterIds.length, other.clusterIds.length));
        int agreeing = 0;
        for (int i = 0; i < parts; i++) {
            if (clusterIds[i] == other.clusterIds[i]) {
                agreeing++;
            }
        }
        return agreeing >= nMatches;
    }

    @Override
    public String toString() {
        return Arrays.stream(clusterIds).mapToObj(Integer::toString).collect(Collectors.joining(","));
    }

}
