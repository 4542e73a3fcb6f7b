package mcdr.retrieval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * Dictionary of motion words: each distinct word gets a stable index, in the
 * order the words are first added.
 */
public class MWDictionary {

    private final HashMap<ObjectMotionWord, Integer> dictionary = new HashMap<>();

    private final List<ObjectMotionWord> words = new ArrayList<>();

    /**
     * Adds the word if it is not known yet.
     * @param mw motion word
     * @return index of the word
     */
    public Integer addMW(ObjectMotionWord mw) {
        Integer index = dictionary.get(mw);
        if (index == null) {
            index = words.size();
            dictionary.put(mw, index);
            words.add(mw);
        }
        return index;
    }

    /**
     * @param mw motion word
     * @return whether the word is in the dictionary
     */
    public boolean contains(ObjectMotionWord mw) {
        return dictionary.containsKey(mw);
    }

    /**
     * @return number of words in the dictionary
     */
    public int getSize() {
        return words.size();
    }

    /**
     * @return map of the words to their indexes
     */
    public Map<ObjectMotionWord, Integer> getDictionary() {
        return dictionary;
    }

    /**
     * @param index index of a word
     * @return the word with the given index
     */
    public ObjectMotionWord getMW(int index) {
        return words.get(index);
    }

    /**
     * @param mw motion word
     * @return index of the word, or null if it is not in the dictionary
     */
    public Integer getIndexOf(ObjectMotionWord mw) {
        return dictionary.get(mw);
    }

    /**
     * @param stage description of the moment the statistics are taken
     * @return the number of words and their classes
     */
    public String printStatistics(String stage) {
        Map<String, Integer> classCounts = new HashMap<>();
        for (ObjectMotionWord mw : words) {
            classCounts.merge(mw.getClass().getSimpleName(), 1, Integer::sum);
        }
        return "----------------- DICTIONARY STATISTICS (" + stage + ") ----------------\n"
                + "Number of MWs: " + words.size() + "\n"
                + "MW classes: " + classCounts + "\n"
                + "----------------- END OF DICTIONARY STATISTICS ----------------\n";
    }

}
