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

    private static final MotionRepresentationModel FRAMES = new MotionRepresentationModel(MotionRepresentationModel.MOTION_REPRESENTATION_TYPE.SKELETON, 30, 30, 1, 1.0f, 0);

    @BeforeClass
    public static void generate() throws Exception {
        SampleData.generate();
    }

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
        try {
            new MotionSourceFactory().getMotionSource("HDM05");
            fail("an unknown id is refused");
        } catch (IllegalArgumentException e) {
            assertEquals("Motion source with id HDM05 has not been defined.", e.getMessage());
        }
        MotionDataSource source = new MotionSourceFactory().getMotionSource("PKU-MMD-129");
        assertEquals(8, source.getSkeletonSequencesMgmt().getSequences().size());
        ObjectMgmt actions = source.getSkeletonActionsMgmt();
        assertEquals(36, actions.getObjectCount());
        String query = lines(source.getSelectedQueriesFilepath()).get(0);
        assertEquals(query, actions.getObjectByLocator(query).getLocatorURI());
        assertTrue(new java.io.File(source.getHMwSequencesFilepath(350)).isFile());

        ParametricBase params = new ParametricBase(mwParameters());
        assertTrue(source.getMwActionsFilepath(ObjectMotionWordSoftAssignment.class, params).endsWith("kmeans-1500-softD4+ K20.data"));
        MwDatasetMgmtOld soft = source.createMwActionsMgmt(ObjectMotionWordSoftAssignment.class, params);
        MwDatasetMgmtOld hard = source.createMwActionsMgmt(ObjectMotionWord.class, params);
        assertEquals(36, soft.getDtwDocuments().size());
        assertEquals(36, hard.getDtwDocuments().size());
        assertTrue(soft.getDict().getMW(0) instanceof ObjectMotionWordSoftAssignment);
        assertEquals(ObjectMotionWord.class, hard.getDict().getMW(0).getClass());
        List<String> top = soft.getTopKDocumentIdsByCosine(soft.getSelectedBagDocuments(Collections.singletonList(query)).iterator().next(), 3, true, false,
                Integer.MAX_VALUE, mcdr.test.utils.MWDocumentIndex.CosineNormalizationType.NONE, mcdr.test.utils.MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, 1f, 0f, new StringBuilder());
        assertEquals(3, top.size());
        assertFalse(top.contains(query));
    }

    @Test
    public void simpleDatasetMgmtSearchesActionsAndSubsequences() throws Exception {
        SimpleDatasetMgmt<SequenceMocapPoseCoordsL2DTW> actions = new SimpleDatasetMgmt<>(FRAMES);
        Map<String, Object> params = new HashMap<>();
        params.put("ignoredCategoryIds", new String[]{"6"});
        actions.loadData(new StreamGenericAbstractObjectIterator<>(SequenceMocapPoseCoordsL2DTW.class, ACTIONS), new ParametricBase(params));
        assertEquals("the 6 actions of category 6 are ignored", 30, actions.getAllDocuments().size());
        assertTrue(actions.printDatasetStatistics().contains("There are 5 categories."));

        SequenceMocapPoseCoordsL2DTW query = actions.getSingleDocument(lines(PKU + "meta/original/selectedQueryLocators.txt").get(0));
        RankedSortedCollection nearest = actions.findNearestDocuments(query, 5, false, null);
        assertEquals(5, count(nearest));
        float last = 0;
        for (RankedAbstractObject ranked : nearest) {
            assertFalse(ranked.getObject().getLocatorURI().equals(query.getLocatorURI()));
            assertEquals(query.getDistance((SequenceMocapPoseCoordsL2DTW) ranked.getObject()), ranked.getDistance(), 1e-3f);
            assertTrue(ranked.getDistance() >= last);
            last = ranked.getDistance();
        }

        SimpleDatasetMgmt<SequenceMocapPoseCoordsL2DTW> sequences = new SimpleDatasetMgmt<>(FRAMES);
        sequences.loadData(new StreamGenericAbstractObjectIterator<>(SequenceMocapPoseCoordsL2DTW.class, SEQUENCES), null);
        RankedSortedCollection spring = sequences.findNearestSubsequencesSPRING(query, 3, null);
        RankedSortedCollection windows = sequences.findNearestSubsequencesSlidingWindow(query, 3, null);
        for (RankedSortedCollection answer : new RankedSortedCollection[]{spring, windows}) {
            assertEquals(3, count(answer));
            for (RankedAbstractObject ranked : answer) {
                SequenceMocapPoseCoordsL2DTW found = (SequenceMocapPoseCoordsL2DTW) ranked.getObject();
                assertFalse("no result overlaps the query", overlaps(query.getLocatorURI(), found.getLocatorURI()));
                assertEquals("the distance is the DTW of the found frames", query.getDistance(found), ranked.getDistance(), 1e-2f);
                assertEquals(found.getObjectCount(), ObjectMgmt.parseObjectLength(found.getLocatorURI()));
            }
        }
        assertTrue("SPRING's free-length match is no farther than the best fixed window",
                spring.iterator().next().getDistance() <= windows.iterator().next().getDistance());
    }

    private static int count(Iterable<?> objects) {
        int rtv = 0;
        for (Object object : objects) {
            rtv++;
        }
        return rtv;
    }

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
        assertEquals(Integer.valueOf(6), gt.getCategorySize(category));
        assertEquals(Integer.valueOf(5), gt.getNumberOfRelevantDocumentsForQuery(query, false));
        assertEquals(Integer.valueOf(0), gt.getNumberOfRelevantDocumentsForQuery("1_99_0_1", true));
        assertEquals(8, gt.getSequenceActionsMap().size());

        SequenceMocapMgmt sequences = new SequenceMocapMgmt();
        sequences.read(SequenceMocapPoseCoordsL2DTW.class, SEQUENCES);
        List<SequenceMocapPoseCoordsL2DTW> candidates = new ArrayList<>();
        for (SequenceMocap<?> seq : sequences.getSequences()) {
            candidates.add((SequenceMocapPoseCoordsL2DTW) seq);
        }
        ObjectMgmt actions = new ObjectMgmt(new mcdr.test.utils.ObjectCategoryMgmt());
        actions.read(SequenceMocapPoseCoordsL2DTW.class, ACTIONS, new String[]{category}, null, null, null, false);
        assertEquals(6, actions.getObjectCount());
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
        for (String action : lines(PKU + "meta/original/ground_truth-sequence_actions.txt")) {
            int offset = ObjectMgmt.parseObjectOffset(action);
            frames.computeIfAbsent(ObjectMgmt.parseObjectParentSequenceId(action), s -> new HashMap<>())
                    .computeIfAbsent(ObjectMgmt.parseObjectCategoryId(action), c -> new BitSet()).set(offset, offset + ObjectMgmt.parseObjectLength(action));
        }
        String printed = SampleData.run(() -> AnnotationMetrics.printStatistics(frames, Collections.singletonList(op), 3));
        String[] rows = printed.trim().split("\n");
        assertEquals(3, rows.length);
        float atOne = Float.parseFloat(rows[0].split("\t")[1]);
        assertTrue("the nearest window lies in an action of the query's category", atOne == 1f);
    }

}
