/*
 * Runs motion-capture retrieval experiments on a SimpleDatasetMgmt built from a
 * MotionRepresentationModel. main passes its first argument, a file of query locators, to the
 * subsequence test. That test loads the sequences and the action queries into two separate
 * managers. For each locator it runs a sliding-window k-NN search, copies the ranked answer into a
 * KNNQueryOperation for printing, and adds the elapsed time to a named StatisticCounter. The
 * action test instead queries one dataset with its own objects, gathers the answers in a
 * SinglePhaseSearchResult, can write them to a file, and checks the average precision against a
 * fixed expected value.
 */
package mcdr.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import mcdr.retrieval.MotionRepresentationModel;
import mcdr.retrieval.SimpleDatasetMgmt;
import mcdr.retrieval.SinglePhaseSearchResult;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;

import messif.objects.LocalAbstractObject;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.query.KNNQueryOperation;
import messif.statistics.StatisticCounter;

public class DatasetMgmtTester {


    /**
     * Splits a locator at every underscore or dot; parseObjectCategoryId keeps piece 1, so "a_b.c"
     * gives "b".
     */
    private static final String LOCATOR_REG_EXP="_|\\.";
    private static final String shareLocationPrefix = "/share";

    /**
     * args[0] must be given, or this throws ArrayIndexOutOfBoundsException before any data is
     * loaded.
     */
    public static void main(String args[]) throws IOException, Exception {
        testSimpleSubsequenceSearch(args[0]);
    }


    private static void testSimpleActionSearch() throws IOException {

        String queryData = "/share/datasets/mocap/PKU-MMD/meta/original/selectedQueryLocators.txt";

        // number of nearest neighbours to be searched for (for each query)
        int k = 20;

        // test data file
        String testData="/share/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/actions-single-subject-all-POS.data";
        // The stream iterator uses this class to parse each record of the data file into an
        // object.
        Class dataClass=SequenceMocapPoseCoordsL2DTW.class;

        // Reference average precision; the check at the end accepts any value within 1e-5 of it.
        Double expectedPrecision=0.5418606;
        boolean saveResultsToFile=true;                             // true -> results are written to result file
        String storeResultsFilepath="C:\\Users\\user1\\Desktop\\Research\\MotionResearch\\experiments\\baselines\\PKU-129_actions_skeleton_DTW.result";  // filepath leading to a file where the search results will be stored.

        // These arguments are identical to the model in testSimpleSubsequenceSearch.
        MotionRepresentationModel model = new MotionRepresentationModel(
                MotionRepresentationModel.MOTION_REPRESENTATION_TYPE.SKELETON,
                30,
                30,
                1,
                1.0f,
                0
        );

        // 1. load data
        StreamGenericAbstractObjectIterator dataIterator = new StreamGenericAbstractObjectIterator(dataClass, testData);

        SimpleDatasetMgmt datasetMgmt = new SimpleDatasetMgmt(model);
        // Every object is loaded into memory before the iterator is closed on the next line.
        datasetMgmt.loadData(dataIterator, null);
        dataIterator.close();

        System.out.println(datasetMgmt.printDatasetStatistics());


        // 2. search and measure precision
        List<String> selectedQueryIds = new ArrayList<>();
        //load the locators of the selected query objects:
        FileReader fr = new FileReader(queryData);
        BufferedReader br = new BufferedReader(fr);
        // Each line becomes one locator, blank lines included, and the order of the file is kept.
        while (br.ready())
            selectedQueryIds.add(br.readLine());
        br.close();

        int queryCounter = 1;
        SinglePhaseSearchResult results = new SinglePhaseSearchResult("test");
        for (String queryLocator : selectedQueryIds) {
            System.out.println("Processing query " + queryCounter++ + "/" + (selectedQueryIds.size()) + "; start time " + new Date(System.currentTimeMillis()));

            // The query object is fetched from the same dataset that is searched, by its locator.
            RankedSortedCollection answer = datasetMgmt.findNearestDocuments(datasetMgmt.getSingleDocument(queryLocator), k, false, null);
            ArrayList<String> resultObjectIds = new ArrayList<>();
            // Only locator URIs are kept; the ranking order of the answer becomes the list order.
            for (RankedAbstractObject rao: answer) {
                String resultLocator = rao.getObject().getLocatorURI();
                resultObjectIds.add(resultLocator);
            }
            results.addResult(queryLocator, k, resultObjectIds, 0L);
        }
        if (saveResultsToFile) {
            results.writeResultsToFile(storeResultsFilepath);
        }
        StringBuilder str = new StringBuilder();
        // The builder is filled by printSearchStatistics, so both the returned value and its
        // contents are printed.
        System.out.println(results.printSearchStatistics(str));
        System.out.println(str.toString());
        // Passes when the difference is below 10^-5; otherwise both values are printed for
        // comparison.
        if (Math.abs(results.getAverageSearchPrecision() - expectedPrecision) < Math.pow(10,-5)) {
            System.out.println("Test OK");
        } else {
            System.out.println("Search precision is not ok! Expected " + expectedPrecision + ", found " + results.getAverageSearchPrecision());
        }
    }


    private static void testSimpleSubsequenceSearch(String queryLocators) throws Exception {
        String queryFile        = "/share/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/actions-single-subject-all-POS.data";         // file containing the action queries
        String sequenceFile     = "/share/datasets/mocap/PKU-MMD/skeleton3D/sequences/messif/sequences-single-subject-all-POS.data";            // file containing the sequences where the actions are subsequences
        // A raw Class, which is needed because the iterator constructor takes it this way.
        Class dataClass         = SequenceMocapPoseCoordsL2DTW.class;                   // class definition of metric objects stored in the files; needed to create iterator

        int k=20;                                                                       // number of nearest neighbours

        String gtFile               = "/share/datasets/mocap/PKU-MMD/meta/original/ground_truth-sequence_actions.txt";        // file with ground truth
        String origSequenceFile     = "/share/datasets/mocap/PKU-MMD/skeleton3D/sequences/messif/sequences-single-subject-all-POS.data";    // file with orig sequences
        Class<? extends SequenceMocap<?>>   origSeqClass    = SequenceMocapPoseCoordsL2DTW.class;


        MotionRepresentationModel model = new MotionRepresentationModel(
                MotionRepresentationModel.MOTION_REPRESENTATION_TYPE.SKELETON,
                30,
                30,
                1,
                1.0f,
                0
        );

        //create objects iterator
        StreamGenericAbstractObjectIterator dataIterator = new StreamGenericAbstractObjectIterator(dataClass, sequenceFile);

        // Only the sequences form the searched set; the action queries go into their own manager
        // below.
        SimpleDatasetMgmt datasetMgmt = new SimpleDatasetMgmt(model);
        datasetMgmt.loadData(dataIterator, null);

        System.out.println(datasetMgmt.printDatasetStatistics());

        // --------------------------------------------------------------------
        dataIterator.close();

        // load queries
        // create objects iterator
        StreamGenericAbstractObjectIterator queriesIterator = new StreamGenericAbstractObjectIterator(dataClass, queryFile);

        // A separate manager holds the queries, so query actions never appear among the search
        // results.
        SimpleDatasetMgmt queryMgmt = new SimpleDatasetMgmt(model);
        queryMgmt.loadData(queriesIterator, null);

        System.out.println(queryMgmt.printDatasetStatistics());

        queriesIterator.close();
        // --------------------------------------------------------------------

        // 2. measure search time
        List<String> selectedQueryIds = new ArrayList<>();
        //load the locators of the selected query objects:
        FileReader fr = new FileReader(queryLocators);
        BufferedReader br = new BufferedReader(fr);
        while (br.ready())
            selectedQueryIds.add(br.readLine());
        br.close();

        // prepare time logs
        StatisticCounter.getStatistics("Cummulated query processing time").set(0);
        long startTime;

        int queryCounter = 1;

        List<KNNQueryOperation> ops = new ArrayList<KNNQueryOperation>();
        for (String queryLocator : selectedQueryIds) {
            System.out.println("Processing query " + queryCounter++ + "/" + (selectedQueryIds.size()) + "; start time " + new Date(System.currentTimeMillis()));
            // The timed span covers the search and the copying into op, but not the printing.
            startTime = System.currentTimeMillis();
            // Each query is looked up in queryMgmt and searched against the sequences in
            // datasetMgmt.
            RankedSortedCollection answer = datasetMgmt.findNearestSubsequencesSlidingWindow(queryMgmt.getSingleDocument(queryLocator), k, null);
            // op only wraps the answer so that writeAnswerToString can format it; ops keeps every
            // one.
            KNNQueryOperation op = new KNNQueryOperation(queryMgmt.getSingleDocument(queryLocator), k);

            for (RankedAbstractObject rao: answer) {
                // The cast assumes that each answer object is a LocalAbstractObject; any other
                // type throws ClassCastException.
                op.addToAnswer((LocalAbstractObject) rao.getObject());
            }
            ops.add(op);
            // Adds this query's elapsed milliseconds to the running total that is printed after
            // the loop.
            StatisticCounter.getStatistics("Cummulated query processing time").add(System.currentTimeMillis() - startTime);

            System.out.println("Result: " + queryLocator + "| " + writeAnswerToString(op));
        }
        System.out.println("Cummulated query processing time: " + StatisticCounter.getStatistics("Cummulated query processing time").get() + " ms");

    }

    private static String parseObjectCategoryId(String s) {
        // At least one separator is required; a locator with none has only piece 0, and index 1
        // throws.
        return s.split(LOCATOR_REG_EXP)[1];
    }

    private static String writeAnswerToString(KNNQueryOperation op) {

        // Builds "locator(distance) " for each entry in the order op.getAnswer yields them, with a
        // trailing space; an empty answer gives "".
        String result = "";
        Iterator<RankedAbstractObject> resultIt = op.getAnswer();
        while (resultIt.hasNext()) {
            RankedAbstractObject resultObject = resultIt.next();
            result += resultObject.getObject().getLocatorURI() + "(" + resultObject.getDistance() + ") ";
        }
        return result;

    }


}
