package mcdr.retrieval;

import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * Index that finds the dictionary words matching a given motion word.
 */
public interface MatchingMWIndex {

    /**
     * Adds a word under its dictionary index.
     * @param mw motion word
     * @param index dictionary index of the word
     */
    void addMW(ObjectMotionWord mw, Integer index);

    /**
     * @param mw motion word, known or not
     * @return dictionary indexes of the added words that match the given word
     */
    Set<Integer> getMatchingMwIndices(ObjectMotionWord mw);

}
