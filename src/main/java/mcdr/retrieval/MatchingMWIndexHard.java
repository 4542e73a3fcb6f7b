package mcdr.retrieval;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * Matching index of hard motion words: a word matches only the word equal to it.
 */
public class MatchingMWIndexHard implements MatchingMWIndex {

    private final HashMap<ObjectMotionWord, Integer> wordIndexes = new HashMap<>();

    @Override
    public void addMW(ObjectMotionWord mw, Integer index) {
        wordIndexes.put(mw, index);
    }

    @Override
    public Set<Integer> getMatchingMwIndices(ObjectMotionWord mw) {
        Set<Integer> rtv = new HashSet<>();
        if (wordIndexes.containsKey(mw)) {
            rtv.add(wordIndexes.get(mw));
        }
        return rtv;
    }

}
