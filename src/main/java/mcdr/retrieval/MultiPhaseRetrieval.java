/*
 * Runs motion-word action retrieval experiments. runExperiments walks every combination of the
 * parameter arrays and, for each, builds a Parametric, loads a soft-assignment motion-word
 * dataset, takes the bag documents named in the selected-queries file as queries and calls
 * runSingleExperiment. That method answers each query phase by phase, times each search, gathers
 * the results per phase in a MultiPhaseSearchResult and writes a text report plus per-phase result
 * files at a path derived from the first phase's parameters. The map keys set in runExperiments
 * are read back by MotionDataSource and by this class, so they must stay identical.
 */
package mcdr.retrieval;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.sequence.SequenceMotionWords;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.MWDocumentIndex;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.PhaseProcessingSettings;
import mcdr.test.utils.SinglePhaseRetrievalSettings;

import messif.objects.AbstractObject;
import messif.objects.LocalAbstractObject;
import messif.utility.Parametric;
import messif.utility.ParametricBase;

/**
 * Each sequence/action search may consist of multiple search phases.
 */
public class MultiPhaseRetrieval {

    public static void main(String[] args) throws IOException {
        MotionSourceFactory msf = new MotionSourceFactory();

        runExperiments(msf); // PKU-MMD actions & sequences
        runTests();
    }

    public static void runExperiments(MotionSourceFactory msf) throws IOException {
        boolean computeDataStatistics = false;

        MotionDataSource pkuMMDDataSource = msf.getMotionSource("PKU-MMD-129");

        String experimentFolderPath = "C:/Users/researcher/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/";
        // Each array lists the values to try; the nested loops run one experiment per combination,
        // so with single-element arrays exactly one experiment runs.
        int[] vocabularySizes = new int[]{1500};
        int[] numbersOfSoftElements = new int[]{20};
        int[] softMwDistanceThresholds = new int[]{4};

        boolean[] tfSettings = new boolean[]{true};
        boolean[] idfSettings = new boolean[]{false};
        int mergedPlSizeLimit = 100;
        int[] candidateSizes = new int[]{100};

        int maxK = 20;
        // requiredResultSize travels in the parameter map and is handed to addResult with each
        // query's result list.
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

                                Map<String, Object> firstPhaseParamsMap = new HashMap<>();
                                // Values are autoboxed to Integer and Boolean, which the readers
                                // of these keys cast back to; the enum is stored as is.
                                firstPhaseParamsMap.put("vocabularySize", vocabularySize);

                                firstPhaseParamsMap.put("sMW-maxDistance", softMwDistanceThreshold);
                                firstPhaseParamsMap.put("sMW-maxSize", numberOfSoftElements);
                                firstPhaseParamsMap.put("bagDistanceMeasure", bagDistMeasure);
                                firstPhaseParamsMap.put("useTf", tfSetting);
                                firstPhaseParamsMap.put("useIdf", idfSetting);
                                firstPhaseParamsMap.put("requiredResultSize", requiredResultSize);
                                firstPhaseParamsMap.put("mergedPlSizeLimit", mergedPlSizeLimit);

                                Parametric firstPhaseParams = new ParametricBase(firstPhaseParamsMap);
                                // The selected-queries file is read again for every combination,
                                // and each of its lines is handed over as a locator.
                                List<String> selectedQueryLocators = Files.readAllLines(Paths.get(pkuMMDDataSource.getSelectedQueriesFilepath()));
                                MwDatasetMgmtOld dataMgmt = pkuMMDDataSource.createMwActionsMgmt(objectClass, firstPhaseParams);
                                // Queries come from the same dataset they are searched in; the
                                // phase name must equal the one registered in runSingleExperiment
                                // for results to land in one entry.
                                experimentSettings.add(new SinglePhaseRetrievalSettings("Phase I: retrieval", PhaseProcessingSettings.searchPhase.SEARCH, objectClass,
                                        new ArrayList<>(dataMgmt.getSelectedBagDocuments(selectedQueryLocators)), dataMgmt, candidateSize, firstPhaseParams));
                                runSingleExperiment(experimentSettings, experimentFolderPath);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void runTests() {
    }

    /**
     * Answers each query of each phase by the cosine top-k search of the phase's data management,
     * then writes the statistics into the ".txt" report and the results into the ".result" files.
     */
    public static void runSingleExperiment(List<SinglePhaseRetrievalSettings> experimentSettings, String experimentFolderPath) throws IOException {
        String experimentFilepathWithoutDotEnd = constructExperimentFilename(experimentSettings, experimentFolderPath);
        FileWriter textFileWriter = new FileWriter(experimentFilepathWithoutDotEnd + ".txt");
        // One builder receives the output of every top-k call and then the statistics, and its
        // whole content becomes the ".txt" report.
        StringBuilder experimentOutputBuilder = new StringBuilder();

        MultiPhaseSearchResult actionSearchResults = new MultiPhaseSearchResult();
        LocalAbstractObject queryObject = null;

        long totalTimeMillis = System.currentTimeMillis();

        // Passing true creates the phase entry when absent.
        actionSearchResults.getPhaseResult("Phase I: retrieval", true);

        for (SinglePhaseRetrievalSettings phaseSettings : experimentSettings) {
            // Phases are looked up by name, so settings with equal names share one result entry,
            // including the one created above.
            SinglePhaseSearchResult phaseResult = actionSearchResults.getPhaseResult(phaseSettings.getPhaseName(), true);
            Parametric params = phaseSettings.getSearchParams();
            for (AbstractObject query : phaseSettings.getQueryObjects()) {
                queryObject = (LocalAbstractObject) query;
                // The elapsed time is taken when the arguments of addResult are evaluated, so it
                // covers only the top-k call for this query.
                long startTime = System.currentTimeMillis();
                // The cast needs a motion-word sequence as query; k is the phase's result size,
                // while useTf, useIdf and mergedPlSizeLimit must be present in the phase
                // parameters as Boolean and Integer values.
                List<String> result = phaseSettings.getDataMgmt().getTopKDocumentIdsByCosine((SequenceMotionWords<ObjectMotionWord>) queryObject, phaseSettings.getResultSize(),
                        (Boolean) params.getParameter("useTf"), (Boolean) params.getParameter("useIdf"), (Integer) params.getParameter("mergedPlSizeLimit"), MWDocumentIndex.CosineNormalizationType.NONE,
                        MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, 1.0f, 0.0f, experimentOutputBuilder);
                phaseResult.addResult(queryObject.getLocatorURI(), (Integer) params.getParameter("requiredResultSize"), result, System.currentTimeMillis() - startTime);
            }
        }
        experimentOutputBuilder.append(actionSearchResults.printSearchStatistics());
        textFileWriter.write(experimentOutputBuilder.toString());
        textFileWriter.close();
        // Result files are written after the report is closed, one per phase, sharing the report's
        // base path.
        actionSearchResults.writeResultsToFile(experimentFilepathWithoutDotEnd);

        totalTimeMillis = System.currentTimeMillis();
    }

    /**
     * Forms the path of the experiment's files, without an extension, from the first phase's
     * settings, e.g. "folder/s1500-D4K20+COSINE-top100-tf".
     */
    private static String constructExperimentFilename(List<SinglePhaseRetrievalSettings> experimentSettings, String experimentFolderPath) {
        // Only the first phase's parameters count, so the list must hold at least one phase; with
        // useTf false and useIdf true the name ends in "-top100-idf", with both false it ends
        // after the top size.
        Parametric params = experimentSettings.get(0).getSearchParams();
        return experimentFolderPath + "s" + params.getParameter("vocabularySize") + "-D" + params.getParameter("sMW-maxDistance") + "K" + params.getParameter("sMW-maxSize")
                + "+" + params.getParameter("bagDistanceMeasure") + "-top" + experimentSettings.get(0).getResultSize()
                + ((Boolean) params.getParameter("useTf") ? "-tf" : "") + ((Boolean) params.getParameter("useIdf") ? "-idf" : "");
    }

}
