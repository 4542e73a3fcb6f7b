package mcdr;

import static mcdr.SampleData.HDM05;
import static mcdr.SampleData.PKU;
import static mcdr.SampleData.file;
import static mcdr.SampleData.lines;
import static mcdr.SampleData.locators;
import static mcdr.SampleData.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.BeforeClass;

import mcdr.retrieval.MultiPhaseRetrieval;
import mcdr.test.DatasetMgmtTester;
import mcdr.test.EpisodeRetrieval;
import mcdr.test.MWSequenceStatistics;
import mcdr.test.ShinglesExperiments;
import mcdr.test.TwoPhaseRetrieval;
import mcdr.test.utils.RandomQuerySetGenerator;

/**
 * Each program run on the sample data, checked by what it wrote or printed.
 */
public class ProgramsTest {

    private static final String HDM05_ACTIONS = HDM05 + "motion_words/quantized/hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-pivots-kmedoids-350.data";

    @BeforeClass
    public static void generate() throws Exception {
        SampleData.generate();
    }

    /** Asserts that the statistics table has the phase with a precision between 0 and 1. */
    private static void assertPhaseRow(String report, String phaseName) {
        Matcher row = Pattern.compile("(?m)^" + Pattern.quote(phaseName) + "\t[0-9.]+\t[0-9.]+\t([0-9.]+)\t").matcher(report);
        assertTrue(phaseName + " in\n" + report, row.find());
        float precision = Float.parseFloat(row.group(1));
        assertTrue(precision > 0 && precision <= 1);
    }

    /** Asserts that the result file has a line for each query, without the query among its results. */
    private static void assertResultFile(Path resultFile, int queries) throws Exception {
        List<String> lines = lines(resultFile.toString());
        assertEquals(queries, lines.size());
        for (String line : lines) {
            String query = line.substring(0, line.indexOf('|'));
            List<String> results = Arrays.asList(line.substring(line.indexOf('|') + 1).split(";"));
            assertFalse(results.isEmpty());
            assertFalse(line, results.contains(query));
        }
    }

    @org.junit.Test
    public void twoPhaseRetrievalWritesThePhasesOfEachQuery() throws Exception {
        run(() -> TwoPhaseRetrieval.main(new String[0]));
        String folder = "C:/Users/user01/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/";
        String log = new String(Files.readAllBytes(file(folder, "intersectionJaccard.txt")));
        assertPhaseRow(log, "Phase I: MWs + Cosine <1, top 100 candidates");
        assertPhaseRow(log, "Phase II: MWs + DTW, k=20");
        assertPhaseRow(log, "Phase III: Mocap + DTW, k=20");
        assertTrue(log.contains("Average number of query word matches:"));
        for (String phase : new String[]{"I", "II", "III"}) {
            assertResultFile(file(folder, "-Phase_" + phase + ".result"), 12);
        }
    }

    @org.junit.Test
    public void multiPhaseRetrievalWritesItsReportAndResults() throws Exception {
        run(() -> MultiPhaseRetrieval.main(new String[0]));
        String folder = "C:/Users/researcher/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/";
        String report = new String(Files.readAllBytes(file(folder, "s1500-D4K20+COSINE-top100-tf.txt")));
        assertPhaseRow(report, "Phase I: retrieval");
        assertResultFile(file(folder, "s1500-D4K20+COSINE-top100-tf-Phase_I.result"), 12);
    }

    @org.junit.Test
    public void episodeRetrievalRanksInTwoPhases() throws Exception {
        run(() -> EpisodeRetrieval.main(new String[0]));
        String log = new String(Files.readAllBytes(file(".", "_IDF_withStatistics.txt")));
        assertTrue(log.contains("Number of documents: 20"));
        assertPhaseRow(log, "Phase I: Cosine seq scan, top 3.0.K* candidates");
        assertPhaseRow(log, "Phase II: MWs + DTW, k=K*");
        assertResultFile(file(".", "_IDF_withStatistics-Phase_I.result"), 20);
        // every scenario has 4 sequences, so K* = 3
        for (String line : lines(file(".", "_IDF_withStatistics-Phase_II.result").toString())) {
            assertEquals(line, 3, line.substring(line.indexOf('|') + 1).split(";").length);
        }
    }

    @org.junit.Test
    public void shinglesExperimentsPrintsThePrecisionTable() throws Exception {
        String out = run(() -> ShinglesExperiments.main(new String[0]));
        assertEquals(20, out.split("Sequence ID: ", -1).length - 1);
        assertPhaseRow(out, "MW shingle + Jaccard, shingle size 1, adaptive k");
    }

    @org.junit.Test
    public void mwSequenceStatisticsCountsTheWordsOfEachSequence() throws Exception {
        String out = run(() -> MWSequenceStatistics.main(new String[0]));
        List<String> records = lines(HDM05_ACTIONS);
        List<String> rows = new ArrayList<>(Arrays.asList(out.substring(out.indexOf("locator\tMW_count\tdistinct_MW_count\n")).split("\n")));
        rows.remove(0);
        assertEquals(30, rows.size());
        for (String row : rows) {
            String[] cells = row.split("\t");
            String[] words = records.get(records.indexOf("#objectKey messif.objects.keys.AbstractObjectKey " + cells[0]) + 1).split(";");
            assertEquals(words.length, Integer.parseInt(cells[1]));
            assertEquals(new HashSet<>(Arrays.asList(words)).size(), Integer.parseInt(cells[2]));
        }
    }

    @org.junit.Test
    public void testPrintsTheFirstActionAndItsReduction() throws Exception {
        String[] out = run(() -> mcdr.test.utils.Test.main(new String[0])).split("\n");
        String firstRecord = lines(HDM05 + "motion_words/quantized/hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-pivots-kmedoids-350.data").get(1);
        String[] words = firstRecord.split(";");
        assertTrue(out[0].endsWith(": " + firstRecord));
        assertEquals((words.length + 1) / 2, out[1].split(";").length);
        assertTrue(out[1].endsWith(words[words.length - 1 - (words.length - 1) % 2]));
    }

    @org.junit.Test
    public void randomQuerySetGeneratorWritesLocatorsOfTheActions() throws Exception {
        run(() -> RandomQuerySetGenerator.main(new String[0]));
        List<String> written = lines(HDM05 + "motion_words/quantized/hdm05-randomQueryLocators-100.data");
        assertEquals(new HashSet<>(locators(HDM05_ACTIONS)), new HashSet<>(written));
        assertEquals(30, written.size());
    }

    @org.junit.Test
    public void datasetMgmtTesterFindsWindowsApartFromTheQuery() throws Exception {
        Path share = Paths.get("/share/datasets");
        if (Files.isSymbolicLink(share) || !Files.exists(share)) {
            try {
                Files.createDirectories(share.getParent());
                Files.deleteIfExists(share);
                Files.createSymbolicLink(share, Paths.get("y:/datasets").toAbsolutePath());
            } catch (java.io.IOException e) {
                Assume.assumeNoException("DatasetMgmtTester reads /share/datasets, which cannot be linked here", e);
            }
        }
        String query = lines(PKU + "meta/original/selectedQueryLocators.txt").get(0);
        Files.write(Paths.get("queries.txt"), Arrays.asList(query));
        String out = run(() -> DatasetMgmtTester.main(new String[]{"queries.txt"}));
        assertTrue(out.contains("There are 8 documents."));
        Matcher result = Pattern.compile("Result: " + Pattern.quote(query) + "\\| (.*)").matcher(out);
        assertTrue(out, result.find());
        String[] parts = query.split("_");
        int queryStart = Integer.parseInt(parts[2]);
        int queryEnd = queryStart + Integer.parseInt(parts[3]);
        float lastDistance = 0;
        List<String> found = new ArrayList<>();
        for (String entry : result.group(1).trim().split(" ")) {
            String locator = entry.substring(0, entry.indexOf('('));
            float distance = Float.parseFloat(entry.substring(entry.indexOf('(') + 1, entry.length() - 1));
            assertTrue(distance >= lastDistance);
            lastDistance = distance;
            String[] p = locator.split("_");
            int start = Integer.parseInt(p[2]);
            int end = start + Integer.parseInt(p[3]);
            assertEquals("0", p[1]);
            assertFalse(locator, p[0].equals(parts[0]) && start < queryEnd && queryStart < end);
            found.add(locator);
        }
        assertEquals(20, found.size());
    }

}
