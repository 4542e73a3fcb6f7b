/*
 * Tests how MwDatasetMgmtOld loads categorised motion-word sequences and scores them, and how
 * MWDocumentIndex merges posting lists. Each expected value is traced by hand from a tiny dataset.
 * The idf of a word is the log of the document count over the number of documents that hold the
 * word, and cosine answers are distances built from the query's idf sum. A category passed as
 * ignored at load time is expected to add no document.
 */
package mcdr.test.utils;

import static mcdr.SampleData.record;
import static mcdr.SampleData.sequence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.retrieval.MatchingMWIndexSoftAssignment;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsSoftAssignmentDTW;

import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;

public class MwDatasetMgmtOldTest {

    /**
     * Wraps a parsed record in a soft-assignment DTW sequence; the second token of each locator is
     * its category, which is what the ignored "9" is checked against.
     */
    private static SequenceMotionWords soft(String locator, String words) throws IOException {
        return new SequenceMotionWordsSoftAssignmentDTW(record(locator, words));
    }

    /**
     * Four documents: a {1,2,3}, b {1,2,4}, c {5,6,7} and d {5,6,1}. None is in category 9, so all
     * four count, giving word 1 an idf of log(4/3), word 2 log(2), and words 3 and 4 log(4).
     */
    private static MwDatasetMgmtOld hardDataset() {
        MwDatasetMgmtOld mgmt = new MwDatasetMgmtOld(new MWDictionary(), new MatchingMWIndexHard(), BagDistanceMeasure.COSINE, false, true);
        mgmt.loadData(Arrays.<SequenceMotionWords>asList(sequence("a_1_0_5", "1 2 3"), sequence("b_1_0_5", "1 2 4"), sequence("c_2_0_5", "5 6 7"), sequence("d_2_0_5", "5 6 1")).iterator(), new String[]{"9"});
        return mgmt;
    }

    @Test
    public void softIdfCountsTheDocumentsOfMatchingWords() throws IOException {
        // maxPartsToMatch is static, so this setting stays in force for later tests in the same
        // run.
        ObjectMotionWordSoftAssignment.maxPartsToMatch = Integer.MAX_VALUE;
        MwDatasetMgmtOld mgmt = new MwDatasetMgmtOld(new MWDictionary(), new MatchingMWIndexSoftAssignment(), BagDistanceMeasure.JACCARD, false, true);
        mgmt.loadData(Arrays.asList(soft("d1_1_0_1", "1:0,2:1"), soft("d2_1_0_1", "2:0,3:1"), soft("d3_2_0_1", "7:0,8:1"), soft("d4_9_0_1", "1:0,2:1")).iterator(), new String[]{"9"});
        Map<ObjectMotionWord, Float> idf = mgmt.getIdfMap();
        // d4 has category 9, which is ignored, leaving three documents.
        assertEquals("the ignored category is not a document", 3, mgmt.getDtwDocuments().size());
        // The test expects this word to match in two of the three documents, giving log(3/2).
        assertEquals((float) Math.log(3 / 2.0), idf.get(new ObjectMotionWordSoftAssignment("1:0,2:1")), 1e-6f);
        // This word is expected to match in d3 alone, giving log(3/1).
        assertEquals((float) Math.log(3), idf.get(new ObjectMotionWordSoftAssignment("7:0,8:1")), 1e-6f);
        // a further document of known words alone
        mgmt.loadData(Arrays.asList(soft("d5_2_0_1", "7:0,8:1")).iterator(), null);
        // Loading again with no ignored categories adds d5 to the count while the matching
        // documents stay at two, so log(3/2) becomes log(4/2).
        assertEquals((float) Math.log(4 / 2.0), mgmt.getIdfMap().get(new ObjectMotionWordSoftAssignment("1:0,2:1")), 1e-6f);
    }

    @Test
    public void cosineTopKRanksByIdfWeightedOverlapWithoutTheQuery() {
        MwDatasetMgmtOld mgmt = hardDataset();
        // The query is a's own bag, so a must be left out of its own answer.
        SequenceMotionWords query = mgmt.getSelectedBagDocuments(Arrays.asList("a_1_0_5")).iterator().next();
        RankedSortedCollection answer = mgmt.getTopKDocumentsByCosine(query, 3, true, true, Integer.MAX_VALUE,
                MWDocumentIndex.CosineNormalizationType.NONE, MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, 1.0f, 0.0f, new StringBuilder());
        double idf1 = Math.log(4 / 3.0), idf2 = Math.log(2), idf3 = Math.log(4);
        // The unnormalised distance is the query's total weight less the weight of the words it
        // shares with the document.
        double scoreA = idf1 + idf2 + idf3;
        Iterator<RankedAbstractObject> it = answer.iterator();
        // b shares words 1 and 2, so its distance is scoreA minus log(4/3) and log(2), which
        // leaves log(4).
        assertRanked(it.next(), "b_1_0_5", scoreA - (idf1 + idf2));
        // d shares only word 1, so it ranks after b.
        assertRanked(it.next(), "d_2_0_5", scoreA - idf1);
        assertFalse("c shares no word and a is the query", it.hasNext());

        // Jaccard normalisation divides by the query's and the document's weight sums
        answer = mgmt.getTopKDocumentsByCosine(query, 3, true, true, Integer.MAX_VALUE,
                MWDocumentIndex.CosineNormalizationType.JACCARD, MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, 1.0f, 0.0f, new StringBuilder());
        // b's weights are words 1 and 2 plus word 4, which only b holds; d's weights are words 5
        // and 6, each held by two documents, plus word 1.
        double sumB = idf1 + idf2 + Math.log(4);
        double sumD = 2 * Math.log(2) + idf1;
        it = answer.iterator();
        // With normalisation, the distance is 0.5 less the shared weight over both sums, so
        // identical bags would give 0.5 - scoreA/(2*scoreA) = 0.
        assertRanked(it.next(), "b_1_0_5", 0.5 - (idf1 + idf2) / (scoreA + sumB));
        assertRanked(it.next(), "d_2_0_5", 0.5 - idf1 / (scoreA + sumD));
        // The ids variant is expected to return the locators in the same order as the ranked
        // answer.
        assertEquals(Arrays.asList("b_1_0_5", "d_2_0_5"), mgmt.getTopKDocumentIdsByCosine(query, 3, true, true, Integer.MAX_VALUE,
                MWDocumentIndex.CosineNormalizationType.NONE, MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, 1.0f, 0.0f, new StringBuilder()));
    }

    private static void assertRanked(RankedAbstractObject ranked, String locator, double distance) {
        // Each answer object holds the document's locator as its string data.
        assertEquals(locator, ((messif.objects.impl.ObjectString) ranked.getObject()).getStringData());
        assertEquals(distance, ranked.getDistance(), 1e-5);
    }

    @Test
    public void mergedPostingListsKeepTheBestScoreAndStopAtTheSizeLimit() {
        MWDictionary dict = new MWDictionary();
        MWDocumentIndex index = new MWDocumentIndex(dict);
        // Indexes x {1,2} as 0, y {2} as 1 and z {1} as 2. As the expected scores show, the
        // entries below pair key 0 with the word that x and z hold, and key 1 with the word that x
        // and y hold.
        index.indexMWDocument(sequence("x", "1 2"), 0);
        index.indexMWDocument(sequence("y", "2"), 1);
        index.indexMWDocument(sequence("z", "1"), 2);
        List<Map.Entry<Integer, Float>> ids = Arrays.asList(new AbstractMap.SimpleEntry<>(0, 0.25f), new AbstractMap.SimpleEntry<>(1, 0.5f));
        // With no size limit, each document from either list appears once.
        TreeMap<Integer, Float> merged = index.getMergedPostingLists(null, ids, MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, Integer.MAX_VALUE, null);
        assertEquals(3, merged.size());
        // Document 0 gets 0.75 through key 0 and 0.5 through key 1 and keeps the larger; z gets
        // the same 0.75 through key 0 alone.
        assertEquals("document 0 holds both words and keeps the better score", 0.75f, merged.get(0), 0f);
        assertEquals(0.5f, merged.get(1), 0f);
        assertEquals(0.75f, merged.get(2), 0f);
        // With a limit of 2, merging stops after key 0's list, which already holds documents 0 and
        // 2, so y never enters.
        merged = index.getMergedPostingLists(null, ids, MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, 2, null);
        assertEquals("the first half already reaches the limit", Arrays.asList(0, 2), new ArrayList<>(merged.keySet()));
        // computeIdf(4, 2) is log(4/2), the same formula the dataset tests trace.
        assertEquals((float) Math.log(2), index.computeIdf(4, 2), 1e-6f);
    }

}
