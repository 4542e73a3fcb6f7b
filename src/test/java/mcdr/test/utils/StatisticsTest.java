/*
 * Checks the distance and statistics helpers on tiny motion-word sequences, and the two-phase
 * refinement of a kNN answer. Every expected number is worked by hand from the word lists. The
 * second token of a locator is read as its class, which the same-class statistics depend on.
 */
package mcdr.test.utils;

import static mcdr.SampleData.sequence;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.MWDictionary;
import mcdr.sequence.SequenceMotionWords;
import mcdr.test.MWSequenceStatistics;
import mcdr.test.TwoPhaseRetrieval;

import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.operations.AnswerType;
import messif.operations.query.KNNQueryOperation;

public class StatisticsTest {

    @Test
    public void vectorDistancesAndCandidateStatistics() {
        MWDictionary dict = new MWDictionary();
        SequenceMotionWords<ObjectMotionWord> a = sequence("a_1_0_0", "1 2 2 3");
        SequenceMotionWords<ObjectMotionWord> b = sequence("b_1_0_0", "2 3 4");
        SequenceMotionWords<ObjectMotionWord> c = sequence("c_2_0_0", "5");
        // All words go into the shared dictionary before any vector is built from it.
        for (SequenceMotionWords<ObjectMotionWord> seq : Arrays.asList(a, b, c)) {
            seq.getObjects().forEach(dict::addMW);
        }
        // The word sets {1,2,3} and {2,3,4} share two of four words, so 1 - 2/4 = 0.5; the
        // repeated 2 in a does not count twice.
        assertEquals(0.5f, MWSequenceStatistics.computeJaccardDistance(a, b), 1e-6f);
        MWVector va = new MWVector(dict, a);
        MWVector vb = new MWVector(dict, b);
        // (2*1 + 1*1) / (sqrt(6) * sqrt(3))
        assertEquals(1 - 3 / Math.sqrt(18), MWSequenceStatistics.computeCosineDistance(va, vb), 1e-6);
        // A zero weight on word 2 leaves non-zero entries for words 1 and 3 only.
        HashMap<ObjectMotionWord, Float> weights = new HashMap<>();
        weights.put(new ObjectMotionWord("2"), 0f);
        // Cloning keeps va's counts intact for the magnitude check below.
        MWVector weighted = va.clone();
        weighted.multiplyByWeights(dict, weights);
        assertEquals("weights change only the copy", Math.sqrt(6), va.getVectorMagnitude(), 1e-9);
        // Two non-zero entries remain, so the binary magnitude is sqrt(1 + 1).
        assertEquals(Math.sqrt(2), weighted.getBinaryVectorMagnitude(), 1e-9);

        // Query a has class 1, so distances filed under "1" are same-class.
        CandidatesDistancesStatistics stats = new CandidatesDistancesStatistics(a);
        stats.addSequenceDistance("1", 0.2f);
        stats.addSequenceDistance("1", 1f);
        stats.addSequenceDistance("2", 0.6f);
        // (0.2 + 1) / 2 = 0.6 over the two same-class distances; the class-2 distance is left out.
        assertEquals(0.6f, stats.getAvgSameClassDistance(), 1e-6f);
        assertEquals(1, stats.getSameClassNonMatchesCount());
        // Class 2 sits exactly at 0.6 and is counted, so the threshold is inclusive.
        assertEquals(1, stats.getNumberOfDifferentClassesWithinThreshold(0.6f));
    }

    @Test
    public void refinementDropsTheQueryAndCanTakeTies() {
        List<SequenceMotionWords<ObjectMotionWord>> candidates = Arrays.asList(sequence("q_1_0_0", "1 2"), sequence("x_1_0_0", "1 2 2"),
                sequence("y_1_0_0", "1 3"), sequence("z_2_0_0", "1 4"), sequence("w_2_0_0", "7 8"));
        // q is both the query and the first candidate.
        SequenceMotionWords<ObjectMotionWord> query = candidates.get(0);
        KNNQueryOperation op = new KNNQueryOperation(query, 3, false, AnswerType.ORIGINAL_OBJECTS, new mcdr.objects.utils.RankedSortedCollectionDistHashcode());
        // k is 3, but q is expected to be dropped from the result, leaving two answers with x
        // first.
        List<String> refined = TwoPhaseRetrieval.refineCandidates("q_1_0_0", query, new IteratorToAbstractObjectIterator<>(candidates.iterator()),
                new IteratorToAbstractObjectIterator<>(candidates.iterator()), op, Integer.MAX_VALUE, false, null);
        assertEquals("x", refined.get(0).substring(0, 1));
        assertEquals(2, refined.size());
        // The manual variant, run over the candidates without q and with k = 2, is expected to
        // give the same list.
        assertEquals(refined, TwoPhaseRetrieval.refineCandidatesManual(query, 2, candidates.subList(1, 5), null));

        // A fresh operation is built because the first one's answer collection is already filled.
        op = new KNNQueryOperation(query, 3, false, AnswerType.ORIGINAL_OBJECTS, new mcdr.objects.utils.RankedSortedCollectionDistHashcode());
        // Passing true keeps the candidates that tie at the last distance, so y and z both stay.
        List<String> withTies = TwoPhaseRetrieval.refineCandidates("q_1_0_0", query, new IteratorToAbstractObjectIterator<>(candidates.iterator()),
                new IteratorToAbstractObjectIterator<>(candidates.iterator()), op, Integer.MAX_VALUE, true, null);
        assertEquals("y and z tie at distance 1", 3, withTies.size());
    }

}
