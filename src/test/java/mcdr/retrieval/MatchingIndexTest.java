/*
 * Checks that each matching word index returns the dictionary indexes of exactly the stored words
 * that match a query word, for hard, soft and n-matches words.
 */
package mcdr.retrieval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;

public class MatchingIndexTest {

    /** Adds the words to a dictionary, where each gets its position as index, and to the index. */
    private static Set<Integer> matchingIndexes(MatchingMWIndex index, ObjectMotionWord query, ObjectMotionWord... words) {
        MWDictionary dict = new MWDictionary();
        for (ObjectMotionWord mw : words) {
            index.addMW(mw, dict.addMW(mw));
        }
        return index.getMatchingMwIndices(query);
    }

    @Test
    public void eachIndexReturnsExactlyTheMatchingWords() {
        // The static match settings shared with other tests are set first, since the indexes'
        // answers depend on them.
        ObjectMotionWordSoftAssignment.maxPartsToMatch = Integer.MAX_VALUE;
        ObjectMotionWordNMatches.nMatches = 2;
        ObjectMotionWordNMatches.maxPartsToMatch = Integer.MAX_VALUE;
        assertEquals(new HashSet<>(Arrays.asList(1)), matchingIndexes(new MatchingMWIndexHard(), new ObjectMotionWord("2"),
                new ObjectMotionWord("1"), new ObjectMotionWord("2"), new ObjectMotionWord("3")));
        // Word 2, with clusters 6 and 7, shares neither cluster 5 nor cluster 1.
        assertEquals("clusters 1 and 5 are shared", new HashSet<>(Arrays.asList(0, 1)), matchingIndexes(new MatchingMWIndexSoftAssignment(), new ObjectMotionWordSoftAssignment("5:0,1:1"),
                new ObjectMotionWordSoftAssignment("1:0,2:1"), new ObjectMotionWordSoftAssignment("2:0,5:1"), new ObjectMotionWordSoftAssignment("6:0,7:1")));
        // With nMatches = 2, word 2 (1,8,9) agrees only at the first position, so it is left out.
        assertEquals("two ids at their positions", new HashSet<>(Arrays.asList(0, 1, 3)), matchingIndexes(new MatchingMWIndexNMatches(3), new ObjectMotionWordNMatches("1,2,3"),
                new ObjectMotionWordNMatches("1,2,3"), new ObjectMotionWordNMatches("1,2,9"), new ObjectMotionWordNMatches("1,8,9"), new ObjectMotionWordNMatches("7,2,3")));
        // An empty index gives an empty set.
        assertTrue(new MatchingMWIndexHard().getMatchingMwIndices(new ObjectMotionWord("4")).isEmpty());
    }

}
