package mcdr.retrieval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;

public class MatchingIndexTest {

    @After
    public void restoreStatics() {
        ObjectMotionWordNMatches.nMatches = 1;
    }

    /**
     * Adds the words to a dictionary and the index, and checks that the index returns
     * exactly the indexes of the words that match the query word.
     */
    private void assertIndexMatchesExactly(MatchingMWIndex index, List<ObjectMotionWord> words, ObjectMotionWord query) {
        MWDictionary dict = new MWDictionary();
        for (ObjectMotionWord mw : words) {
            index.addMW(mw, dict.addMW(mw));
        }
        Set<Integer> expected = new HashSet<>();
        for (ObjectMotionWord mw : words) {
            if (query.match(mw)) {
                expected.add(dict.getIndexOf(mw));
            }
        }
        assertFalse(expected.isEmpty());
        assertEquals(expected, index.getMatchingMwIndices(query));
    }

    @Test
    public void eachIndexReturnsExactlyTheMatchingWords() {
        assertIndexMatchesExactly(new MatchingMWIndexHard(),
                Arrays.asList(new ObjectMotionWord("1"), new ObjectMotionWord("2"), new ObjectMotionWord("3")), new ObjectMotionWord("2"));
        assertIndexMatchesExactly(new MatchingMWIndexSoftAssignment(),
                Arrays.asList(new ObjectMotionWordSoftAssignment("1:0,2:1"), new ObjectMotionWordSoftAssignment("2:0,5:1"), new ObjectMotionWordSoftAssignment("6:0,7:1")),
                new ObjectMotionWordSoftAssignment("5:0,1:1"));
        ObjectMotionWordNMatches.nMatches = 2;
        assertIndexMatchesExactly(new MatchingMWIndexNMatches(3),
                Arrays.asList(new ObjectMotionWordNMatches("1,2,3"), new ObjectMotionWordNMatches("1,2,9"), new ObjectMotionWordNMatches("1,8,9"), new ObjectMotionWordNMatches("7,2,3")),
                new ObjectMotionWordNMatches("1,2,3"));
        assertTrue(new MatchingMWIndexHard().getMatchingMwIndices(new ObjectMotionWord("4")).isEmpty());
    }

    @Test
    public void dictionaryKeepsStableIndexes() {
        MWDictionary dict = new MWDictionary();
        assertEquals(Integer.valueOf(0), dict.addMW(new ObjectMotionWord("5")));
        assertEquals(Integer.valueOf(1), dict.addMW(new ObjectMotionWord("7")));
        assertEquals("a known word keeps its index", Integer.valueOf(0), dict.addMW(new ObjectMotionWord("5")));
        assertEquals(2, dict.getSize());
        assertTrue(dict.contains(new ObjectMotionWord("7")));
        assertEquals(new ObjectMotionWord("7"), dict.getMW(1));
        assertTrue(dict.printStatistics("test").contains("Number of MWs: 2"));
    }

}
