/*
 * Checks the word sequence distances on small records built by SampleData.sequence, whose
 * space-separated ids become the words: DTW over word distances, SPRING subsequence search, and
 * Jaccard and cosine distances over word bags. The cosine part also covers reducing a query by
 * word weights.
 */
package mcdr.sequence;

import static mcdr.SampleData.sequence;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.SPRINGSubsequenceSearchAlgorithm;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.sequence.impl.SequenceMotionWordsJaccard;


public class SequenceDistancesTest {

    @Test
    public void dtwWarpsOverWordDistances() {
        SequenceMotionWordsDTW query = sequence("1_1_0_0", "1 2 3");
        // Warping pairs each repeat with an equal word, so the cost stays 0.
        assertEquals(0f, query.getDistance(sequence("2_1_0_0", "1 1 2 3 3")), 0f);
        // Query word 2 must align with 1 or 3, which costs 1.
        assertEquals(1f, query.getDistance(sequence("3_1_0_0", "1 3")), 0f);
        // Every pair of words differs, and any warping path has at least three pairs, each costing
        // 1.
        assertEquals(3f, query.getDistance(sequence("4_2_0_0", "7 8 9")), 0f);
    }

    @Test
    public void springFindsTheBestSubsequenceAndItsStart() {
        SPRINGSubsequenceSearchAlgorithm spring = new SPRINGSubsequenceSearchAlgorithm(sequence("q_1_0_0", "2 3"), sequence("s_0_0_0", "1 2 3 1 2"));
        // Indexes count query and stream positions from 1: the query ends at stream position 3, on
        // an exact copy that starts at position 2.
        assertEquals(0f, spring.getDistances()[2][3], 0f);
        assertEquals(2, spring.getStartPositions()[2][3]);
        // Ending at the final 2, the best alignment pairs both query words with it, and 3 against
        // 2 costs 1.
        assertEquals(1f, spring.getDistances()[2][5], 0f);
    }

    @Test
    public void jaccardBagDistanceWeighsBothSides() {
        SequenceMotionWordsDTW q = sequence("q_1_0_0", "1 1 2");
        SequenceMotionWordsDTW d = sequence("d_1_0_0", "1 3");
        // Without tf each side counts its distinct words; 1 of 2 matches on each side, so the
        // similarity is (1 + 1) / (2 + 2).
        assertEquals(0.5f, new SequenceMotionWordsJaccard(q.getObjects(), q, 0, true, false, false)
                .getDistance(new SequenceMotionWordsJaccard(d.getObjects(), d, 0, true, false, false)), 1e-6f);
        // with tf: (2 + 1) / (3 + 2)
        assertEquals(1f - 3f / 5f, new SequenceMotionWordsJaccard(q.getObjects(), q, 0, true, true, false)
                .getDistance(new SequenceMotionWordsJaccard(d.getObjects(), d, 0, true, true, false)), 1e-6f);
    }

    @Test
    public void cosineBagDistanceAndReduction() {
        SequenceMotionWordsDTW q = sequence("q_1_0_0", "1 1 2");
        SequenceMotionWordsDTW d = sequence("d_1_0_0", "1 3");
        SequenceMotionWordsCosine qc = new SequenceMotionWordsCosine(q.getObjects(), q, 0, true, false, false);
        SequenceMotionWordsCosine dc = new SequenceMotionWordsCosine(d.getObjects(), d, 0, true, false, false);
        assertEquals("one of two distinct query words matches", 0.5f, qc.getDistance(dc), 1e-6f);
        assertEquals("q_1_0_0", qc.getOriginalSequenceLocator());
        // with tf: the matched word weighs 2 of the query's 3
        assertEquals(1f - 2f / 3f, new SequenceMotionWordsCosine(q.getObjects(), q, 0, true, true, false).getDistance(dc), 1e-6f);

        java.util.HashMap<ObjectMotionWord, Float> weights = new java.util.HashMap<>();
        weights.put(new ObjectMotionWord("1"), 0.1f);
        weights.put(new ObjectMotionWord("2"), 2f);
        qc.setWordWeightsMap(weights);
        // Ratio 0.5 of the two distinct words keeps one of them, the heavier word 2, and drops
        // both copies of word 1.
        SequenceMotionWordsCosine reduced = qc.getReducedSMWC(0.5f, 0f);
        assertEquals("the word of the higher weight stays", Arrays.asList(new ObjectMotionWord("2")), reduced.getObjects());
        assertEquals(qc.getLocatorURI(), reduced.getLocatorURI());
        // Word 2 is not in d, so the reduced query matches nothing.
        assertEquals(1f, reduced.getDistance(dc), 1e-6f);
        // The second argument, 5, exceeds both weights.
        assertEquals("a query with no word kept", 1f, qc.getReducedSMWC(0.5f, 5f).getDistance(dc), 0f);
        // Ratio 1 keeps all three words, repeats included, even with that same 5.
        assertEquals("ratio 1 keeps every word", 3, qc.getReducedSMWC(1f, 5f).getObjectCount());
    }

}
