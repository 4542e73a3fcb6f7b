package mcdr.retrieval;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.SinglePhaseRetrievalSettings;

import messif.objects.LocalAbstractObject;
import messif.utility.Parametric;
import messif.utility.ParametricBase;

/**
 * Each sequence/action search may consist of multiple search phases.
 */
public class MultiPhaseRetrieval {

    /**
     * Runs the experiment grid first, then the tests.
     */
    public static void main(String[] args) throws IOException {
        MotionSourceFactory msf = new MotionSourceFactory();

        runExperiments(msf); // PKU-MMD actions & sequences
        runTests();
    }

    /**
     * Runs every combination of the setting arrays, so the number of runs is the product of their
     * lengths; with one value each, that is one run.
     */
    public static void runExperiments(MotionSourceFactory msf) throws IOException {
        boolean computeDataStatistics = false;

        MotionDataSource pkuMMDDataSource = msf.getMotionSource("PKU-MMD-129");

        String experimentFolderPath = "C:/Users/researcher/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/";
        int[] vocabularySizes = new int[]{1500};
        int[] numbersOfSoftElements = new int[]{20};
        int[] softMwDistanceThresholds = new int[]{4};

        boolean[] tfSettings = new boolean[]{true};
        boolean[] idfSettings = new boolean[]{false};
        int mergedPlSizeLimit = 100;
        int[] candidateSizes = new int[]{100};

        int maxK = 20;
        int requiredResultSize = 20;

        BagDistanceMeasure bagDistMeasure = BagDistanceMeasure.COSINE;

        for (int vocabularySize : vocabularySizes) {
            for (int numberOfSoftElements : numbersOfSoftElements) {
                for (int softMwDistanceThreshold : softMwDistanceThresholds) {
                    for (boolean tfSetting : tfSettings) {
                        for (boolean idfSetting : idfSettings) {
                            for (int candidateSize : candidateSizes) {
                                List<SinglePhaseRetrievalSettings> experimentSettings = new ArrayList<>();

                                // soft MWs
                                Class objectClass = ObjectMotionWordSoftAssignment.class;

                                // Keys must match those read by
                                // MotionDataSource.getMwActionsFilepath and createMwActionsMgmt
                                // for soft motion words: vocabularySize, sMW-maxDistance,
                                // sMW-maxSize, bagDistanceMeasure, useTf and useIdf.
                                Map<String, Object> firstPhaseParamsMap = new HashMap<>();
                                firstPhaseParamsMap.put("vocabularySize", vocabularySize);

                                firstPhaseParamsMap.put("sMW-maxDistance", softMwDistanceThreshold);
                                firstPhaseParamsMap.put("sMW-maxSize", numberOfSoftElements);
                                firstPhaseParamsMap.put("bagDistanceMeasure", BagDistanceMeasure.COSINE);
                                firstPhaseParamsMap.put("useTf", tfSetting);
                                firstPhaseParamsMap.put("useIdf", idfSetting);

                                Parametric firstPhaseParams = new ParametricBase(firstPhaseParamsMap);
                                runSingleExperiment(experimentSettings);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void runTests() {
    }

    public static void runSingleExperiment(List<SinglePhaseRetrievalSettings> experimentSettings) throws IOException {
        String experimentFilepathWithoutDotEnd = constructExperimentFilename(experimentSettings);
        // The report goes to the derived path plus ".txt".
        FileWriter textFileWriter = new FileWriter(experimentFilepathWithoutDotEnd + ".txt");
        StringBuilder experimentOutputBuilder = new StringBuilder();

        MultiPhaseSearchResult actionSearchResults = new MultiPhaseSearchResult();
        LocalAbstractObject queryObject = null;

        long totalTimeMillis = System.currentTimeMillis();

        // Passing true creates the phase entry when absent. The name must contain ':' for
        // MultiPhaseSearchResult.writeResultsToFile.
        actionSearchResults.getPhaseResult("Phase I: retrieval", true);

        totalTimeMillis = System.currentTimeMillis();
    }

    private static String constructExperimentFilename(List<SinglePhaseRetrievalSettings> experimentSettings) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
