/*
 * Checks the motion data source, the dataset managers, ground-truth counting, sequential DTW
 * subsequence search and annotation metrics against sample data that is generated once before any
 * test runs. Most tests read the PKU action and sequence files named by the constants, and the
 * counts they assert (8 sequences, 36 actions, 6 actions per category) come from that sample data.
 * The first test sets static motion-word fields, which keep their values for any later test in the
 * same JVM.
 */
package mcdr;

import static mcdr.SampleData.PKU;
import static mcdr.SampleData.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import mcdr.metrics.AnnotationMetrics;
import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.retrieval.MotionDataSource;
import mcdr.retrieval.MotionRepresentationModel;
import mcdr.retrieval.MotionSourceFactory;
import mcdr.retrieval.SimpleDatasetMgmt;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.test.mw.SubseqSearchSequentialDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.ObjectMgmt;
import mcdr.test.utils.SequenceMocapMgmt;

import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.query.KNNQueryOperation;
import messif.utility.ParametricBase;

/**
 * The data source's public calls and the dataset managers on the sample data.
 */
public class DataSourceTest {

    private static final String ACTIONS = PKU + "skeleton3D/actions/single-subject/actions-single-subject-all-POS.data";

    private static final String SEQUENCES = PKU + "skeleton3D/sequences/messif/sequences-single-subject-all-POS.data";

    /**
     * Frame-level skeleton model shared by both SimpleDatasetMgmt instances of the action and
     * subsequence search test.
     */
    private static final MotionRepresentationModel FRAMES = new MotionRepresentationModel(MotionRepresentationModel.MOTION_REPRESENTATION_TYPE.SKELETON, 30, 30, 1, 1.0f, 0);

    /**
     * Runs once before the first test, so the files every test reads exist before any of them
     * opens one.
     */
    @BeforeClass
    public static void generate() throws Exception {
        SampleData.generate();
    }

    /**
     * Builds a fresh map on each call, so no test sees another's changes; ParametricBase hands
     * these values to createMwActionsMgmt by key name.
     */
    private static Map<String, Object> mwParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("vocabularySize", 1500);
        params.put("sMW-maxDistance", 4);
        params.put("sMW-maxSize", 20);
        params.put("bagDistanceMeasure", BagDistanceMeasure.COSINE);
        params.put("useTf", true);
        params.put("useIdf", false);
        return params;
    }

    @Test
    public void motionSourceLoadsItsSkeletonAndMotionWordData() throws Exception {
        // These are static, so they stay set for everything that runs after this test in the same
        // JVM.
        ObjectMotionWordSoftAssignment.maxPartsToMatch = Integer.MAX_VALUE;
        ObjectMotionWordSoftAssignment.useNonBinaryDistance = false;
        try {
            // The call must throw; fail is reached only if it returns, and the message is compared
            // word for word.
            new MotionSourceFactory().getMotionSource("HDM05");
            fail("an unknown id is refused");
        } catch (IllegalArgumentException e) {
            assertEquals("Motion source with id HDM05 has not been defined.", e.getMessage());
        }
        MotionDataSource source = new MotionSourceFactory().getMotionSource("PKU-MMD-129");
        assertTrue(source.getHMwSequencesFilepath(1500).startsWith(PKU));
        assertEquals(8, source.getSkeletonSequencesMgmt().getSequences().size());
        ObjectMgmt actions = source.getSkeletonActionsMgmt();
        assertEquals(36, actions.getObjectCount());
        // The first line of the selected-queries file is used as a locator, and the lookup must
        // return the object held under exactly that locator.
        String query = lines(source.getSelectedQueriesFilepath()).get(0);
        assertEquals(query, actions.getObjectByLocator(query).getLocatorURI());

        ParametricBase params = new ParametricBase(mwParameters());
        MwDatasetMgmtOld soft = source.createMwActionsMgmt(ObjectMotionWordSoftAssignment.class, params);
        MwDatasetMgmtOld hard = source.createMwActionsMgmt(ObjectMotionWord.class, params);
        assertEquals(36, soft.getDtwDocuments().size());
        assertEquals(36, hard.getDtwDocuments().size());
        // The assertions expect three neighbours by cosine over the bag documents, and the query's
        // own document must not be one of them.
        List<String> top = soft.getTopKDocumentIdsByCosine(soft.getSelectedBagDocuments(Collections.singletonList(query)).iterator().next(), 3, true, false,
                Integer.MAX_VALUE, mcdr.test.utils.MWDocumentIndex.CosineNormalizationType.NONE, mcdr.test.utils.MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, 1f, 0f, new StringBuilder());
        assertEquals(3, top.size());
        assertFalse(top.contains(query));
    }

    @Test
    public void simpleDatasetMgmtSearchesActionsAndSubsequences() throws Exception {
        SimpleDatasetMgmt<SequenceMocapPoseCoordsL2DTW> actions = new SimpleDatasetMgmt<>(FRAMES);
        Map<String, Object> params = new HashMap<>();
        // The sample holds 36 actions in six categories of 6 each, so ignoring category 6 leaves
        // 30 actions in 5 categories.
        params.put("ignoredCategoryIds", new String[]{"6"});
        actions.loadData(new StreamGenericAbstractObjectIterator<>(SequenceMocapPoseCoordsL2DTW.class, ACTIONS), new ParametricBase(params));
        assertEquals("the 6 actions of category 6 are ignored", 30, actions.getAllDocuments().size());
        assertTrue(actions.printDatasetStatistics().contains("There are 5 categories."));

        SequenceMocapPoseCoordsL2DTW query = actions.getSingleDocument(lines(PKU + "meta/original/selectedQueryLocators.txt").get(0));
        float last = 0;
        int neighbours = 0;
        // Each neighbour's distance is recomputed by DTW to within 1e-3, and the distances must
        // not decrease down the ranking; the query itself must not be returned.
        for (RankedAbstractObject ranked : actions.findNearestDocuments(query, 5, false, null)) {
            assertFalse(ranked.getObject().getLocatorURI().equals(query.getLocatorURI()));
            assertEquals(query.getDistance((SequenceMocapPoseCoordsL2DTW) ranked.getObject()), ranked.getDistance(), 1e-3f);
            assertTrue(ranked.getDistance() >= last);
            last = ranked.getDistance();
            neighbours++;
        }
        assertEquals(5, neighbours);

        SimpleDatasetMgmt<SequenceMocapPoseCoordsL2DTW> sequences = new SimpleDatasetMgmt<>(FRAMES);
        // Null parameters load every sequence without filtering.
        sequences.loadData(new StreamGenericAbstractObjectIterator<>(SequenceMocapPoseCoordsL2DTW.class, SEQUENCES), null);
        RankedSortedCollection spring = sequences.findNearestSubsequencesSPRING(query, 3, null);
        RankedSortedCollection windows = sequences.findNearestSubsequencesSlidingWindow(query, 3, null);
        // SPRING and the sliding window must both give three results, none overlapping the query.
        for (RankedSortedCollection answer : new RankedSortedCollection[]{spring, windows}) {
            int count = 0;
            for (RankedAbstractObject ranked : answer) {
                String locator = ranked.getObject().getLocatorURI();
                assertFalse("no result overlaps the query", overlaps(query.getLocatorURI(), locator));
                // the frames that the locator names, cut from the parent sequence
                int offset = ObjectMgmt.parseObjectOffset(locator);
                // Whole sequences are looked up under locators of the form "sequenceId_0_0_0", and
                // the frames the result's locator names are cut from the one found.
                SequenceMocapPoseCoordsL2DTW cut = new SequenceMocapPoseCoordsL2DTW(sequences.getSingleDocument(ObjectMgmt.parseObjectParentSequenceId(locator) + "_0_0_0")
                        .getSubsequenceData(offset, offset + ObjectMgmt.parseObjectLength(locator)));
                assertEquals("the distance is the DTW of the frames the locator names", query.getDistance(cut), ranked.getDistance(), 1e-2f);
                count++;
            }
            assertEquals(3, count);
        }
        // SPRING may pick a match of any length, so its best distance can only equal or beat the
        // best window of fixed length.
        assertTrue("SPRING's free-length match is no farther than the best fixed window",
                spring.iterator().next().getDistance() <= windows.iterator().next().getDistance());
    }

    /**
     * Two locators overlap when they share a parent sequence and their half-open frame ranges
     * [offset, offset + length) intersect; for example 7_0_4_10 (frames 4 to 13) and 7_0_14_10
     * (frames 14 to 23) give 14 < 14, false, so they do not overlap.
     */
    private static boolean overlaps(String locator1, String locator2) {
        return ObjectMgmt.parseObjectParentSequenceId(locator1).equals(ObjectMgmt.parseObjectParentSequenceId(locator2))
                && ObjectMgmt.parseObjectOffset(locator1) < ObjectMgmt.parseObjectOffset(locator2) + ObjectMgmt.parseObjectLength(locator2)
                && ObjectMgmt.parseObjectOffset(locator2) < ObjectMgmt.parseObjectOffset(locator1) + ObjectMgmt.parseObjectLength(locator1);
    }

    @Test
    public void groundTruthCountsAndSubsequenceSearchMetrics() throws Exception {
        GTMgmt gt = new GTMgmt();
        gt.loadData(PKU + "meta/original/ground_truth-sequence_actions.txt");
        String query = lines(PKU + "meta/original/selectedQueryLocators.txt").get(0);
        String category = ObjectMgmt.parseObjectCategoryId(query);
        // The query's category holds 6 actions, while the count of relevant documents for the
        // query is asserted as one fewer, 5.
        assertEquals(Integer.valueOf(6), gt.getCategorySize(category));
        assertEquals(Integer.valueOf(5), gt.getNumberOfRelevantDocumentsForQuery(query, false));
        // A category that appears nowhere in the ground truth gives 0, not null.
        assertEquals(Integer.valueOf(0), gt.getNumberOfRelevantDocumentsForQuery("1_99_0_1", true));
        assertEquals(8, gt.getSequenceActionsMap().size());

        SequenceMocapMgmt sequences = new SequenceMocapMgmt();
        sequences.read(SequenceMocapPoseCoordsL2DTW.class, SEQUENCES);
        List<SequenceMocapPoseCoordsL2DTW> candidates = new ArrayList<>();
        for (SequenceMocap<?> seq : sequences.getSequences()) {
            candidates.add((SequenceMocapPoseCoordsL2DTW) seq);
        }
        ObjectMgmt actions = new ObjectMgmt(new mcdr.test.utils.ObjectCategoryMgmt());
        // Only actions of the query's category are read, so the query locator must be among these
        // 6.
        actions.read(SequenceMocapPoseCoordsL2DTW.class, ACTIONS, new String[]{category}, null, null, null, false);
        assertEquals(6, actions.getObjectCount());
        // With segmentSize 5 and ratio 0.2 the window shift is max(1, round(1.0)) = 1 frame; equal
        // frame rates of 30 map window frames one to one, and null convertors compare the raw
        // frames.
        KNNQueryOperation op = SubseqSearchSequentialDTW.findSubsequecesByMoCap(actions.getObjectByLocator(query), 3, candidates, 5, 0.2f,
                sequences, gt, null, 30, 30);
        Iterator<RankedAbstractObject> answer = op.getAnswer();
        int count = 0;
        while (answer.hasNext()) {
            assertFalse(overlaps(query, answer.next().getObject().getLocatorURI()));
            count++;
        }
        assertEquals(3, count);

        // ground truth frames of each sequence by category, from the action locators
        Map<String, Map<String, BitSet>> frames = new HashMap<>();
        // set(offset, offset + length) marks frames offset to offset + length - 1 of the action in
        // the bit set for its sequence and category.
        for (String action : lines(PKU + "meta/original/ground_truth-sequence_actions.txt")) {
            int offset = ObjectMgmt.parseObjectOffset(action);
            frames.computeIfAbsent(ObjectMgmt.parseObjectParentSequenceId(action), s -> new HashMap<>())
                    .computeIfAbsent(ObjectMgmt.parseObjectCategoryId(action), c -> new BitSet()).set(offset, offset + ObjectMgmt.parseObjectLength(action));
        }
        // The printed output is captured rather than returned, so the test parses it: one row per
        // rank up to 3, with the rank and the value separated by a tab.
        String printed = SampleData.run(() -> AnnotationMetrics.printStatistics(frames, Collections.singletonList(op), 3));
        String[] rows = printed.trim().split("\n");
        assertEquals(3, rows.length);
        // The value printed at rank 1 must be exactly 1, so the nearest window has to count as
        // relevant to the query's category.
        float atOne = Float.parseFloat(rows[0].split("\t")[1]);
        assertTrue("the nearest window lies in an action of the query's category", atOne == 1f);
    }

    @Test
    public void annotationMetricsCountsAWindowRelevantFromHalfItsFrames() throws Exception {
        // sequence 7 holds an action of category 3 at frames 10 to 19
        BitSet action = new BitSet();
        // The upper bound is exclusive, so frames 10 to 19 are set, ten in all.
        action.set(10, 20);
        Map<String, Map<String, BitSet>> frames = Collections.singletonMap("7", Collections.singletonMap("3", action));
        // The query's category, 3, is the second part of its locator and selects the action's bit
        // set in the frames map.
        KNNQueryOperation op = new KNNQueryOperation(SampleData.sequence("1_3_0_10", "1"), 3);
        // Rank 1 holds only the window at frame 4, which is not relevant, giving 0.0; rank 2 adds
        // the relevant window at frame 14, giving 1 of 2 = 0.5; rank 3 still divides by 3 though
        // only two answers exist, giving 1/3 printed as the float 0.33333334.
        op.addToAnswer(SampleData.sequence("7_0_4_10", "1"), 1f, null);
        op.addToAnswer(SampleData.sequence("7_0_14_10", "1"), 2f, null);
        // 4 of the first window's 10 frames are in the action, 6 of the second's; the third answer is missing
        assertEquals("1\t0.0\n2\t0.5\n3\t0.33333334\n", SampleData.run(() -> AnnotationMetrics.printStatistics(frames, Collections.singletonList(op), 3)));
    }

}
