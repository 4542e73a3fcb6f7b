/*
 * Runs each experiment program on the generated sample data and checks what it wrote or printed.
 * The sample data is generated once before any test. Each test then calls a program's main through
 * SampleData.run, which captures standard output, and finds written files by the end of their
 * names through SampleData.file, which fails unless exactly one file in the folder matches. Two
 * helpers check the output formats the programs share: a tab-separated statistics row per search
 * phase, and a result file with one "query|result;result;..." line per query.
 */
package mcdr;

import static mcdr.SampleData.HDM05;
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

import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.retrieval.MultiPhaseRetrieval;
import mcdr.test.DatasetMgmtTester;
import mcdr.test.EpisodeRetrieval;
import mcdr.test.MWSequenceStatistics;
import mcdr.test.ShinglesExperiments;
import mcdr.test.TwoPhaseRetrieval;
import mcdr.test.utils.ObjectMgmt;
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

    /** Asserts the phase's row of the statistics table: required result size, number of candidates and precision. */
    private static void assertPhaseRow(String report, String phaseName, String figures) {
        // The leading newline and the tabs make the name and the figures match whole fields at the
        // start of a row, so "7.0" cannot match the start of "7.05". The whole report goes into
        // the message to show what was there.
        assertTrue(phaseName + "\t" + figures + " in\n" + report, report.contains("\n" + phaseName + "\t" + figures + "\t"));
    }

    /**
     * Asserts that the result file has a line for each query, without the query among its results,
     * and that a query's results start with the given ones ("query|first;second;...").
     */
    private static void assertResultFile(Path resultFile, int queries, String firstResults) throws Exception {
        List<String> lines = lines(resultFile.toString());
        assertEquals(queries, lines.size());
        for (String line : lines) {
            // The query locator is the text before the first '|'. The results after it are split
            // on ';' and must not include the query itself.
            String query = line.substring(0, line.indexOf('|'));
            assertFalse(line, Arrays.asList(line.substring(line.indexOf('|') + 1).split(";")).contains(query));
        }
        // Only one line has to start with the expected prefix, so just the first ranks of one
        // query are fixed and the rest of its list may be longer.
        assertTrue(firstResults + " in " + resultFile, lines.stream().anyMatch(line -> line.startsWith(firstResults)));
    }

    @org.junit.Test
    public void twoPhaseRetrievalWritesThePhasesOfEachQuery() throws Exception {
        run(() -> TwoPhaseRetrieval.main(new String[0]));
        // On a system without drive letters this path is relative, so it resolves under the
        // working directory, where the sample data lives.
        String folder = "C:/Users/user01/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/";
        String log = new String(Files.readAllBytes(file(folder, "intersectionJaccard.txt")));
        assertPhaseRow(log, "Phase I: MWs + Cosine <1, top 100 candidates", "20.0\t7.0\t0.19999999");
        assertPhaseRow(log, "Phase II: MWs + DTW, k=20", "20.0\t7.0\t0.19999999");
        assertPhaseRow(log, "Phase III: Mocap + DTW, k=20", "20.0\t7.0\t0.19999999");
        // There are 12 queries in each phase, and the first results of query 291_3_70_34 come in a
        // different order in each phase, so each file is tied to its own phase's ranking.
        assertResultFile(file(folder, "-Phase_I.result"), 12, "291_3_70_34|296_3_80_34;292_3_110_35;295_3_6_34;298_3_7_36;298_6_128_38");
        assertResultFile(file(folder, "-Phase_II.result"), 12, "291_3_70_34|295_3_6_34;296_3_80_34;292_3_110_35;298_3_7_36;294_6_80_37");
        assertResultFile(file(folder, "-Phase_III.result"), 12, "291_3_70_34|295_3_6_34;298_3_7_36;296_3_80_34;292_3_110_35;293_6_37_36");
    }

    @org.junit.Test
    public void multiPhaseRetrievalWritesItsReportAndResults() throws Exception {
        // the word settings of a program run on its own
        ObjectMotionWordSoftAssignment.maxPartsToMatch = Integer.MAX_VALUE;
        ObjectMotionWordSoftAssignment.useNonBinaryDistance = false;
        ObjectMotionWordSoftAssignment.distanceReductionFactor = 1.0f;
        // These fields are static and other test classes change them, so without this reset the
        // report would depend on which tests ran earlier.
        run(() -> MultiPhaseRetrieval.main(new String[0]));
        String folder = "C:/Users/researcher/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/";
        String report = new String(Files.readAllBytes(file(folder, "s1500-D4K20+COSINE-top100-tf.txt")));
        // 48 relevant among the 84 candidates of 12 queries, measured against 20 each
        assertPhaseRow(report, "Phase I: retrieval", "20.0\t7.0\t0.19999999");
        // The report opens with one "k<tab>precision" line per small k; 0.8333333 at k=1 is 10 of
        // the 12 queries.
        assertTrue(report.startsWith("1\t0.8333333\n2\t0.75\n"));
        assertResultFile(file(folder, "s1500-D4K20+COSINE-top100-tf-Phase_I.result"), 12, "291_3_70_34|296_3_80_34;292_3_110_35;293_6_37_36;294_6_80_37;295_3_6_34");
    }

    @org.junit.Test
    public void episodeRetrievalRanksInTwoPhases() throws Exception {
        run(() -> EpisodeRetrieval.main(new String[0]));
        String log = new String(Files.readAllBytes(file(".", "_IDF_withStatistics.txt")));
        assertTrue(log.contains("Number of documents: 20"));
        // 9.0 required is 3.0 times K* with K* = 3, and 8.8 candidates below that means some
        // queries got fewer than 9.
        assertPhaseRow(log, "Phase I: Cosine seq scan, top 3.0.K* candidates", "9.0\t8.8\t0.32222226");
        // every scenario has 4 sequences, so K* = 3
        assertPhaseRow(log, "Phase II: MWs + DTW, k=K*", "3.0\t3.0\t0.59999996");
        assertTrue("the query's words alone", log.contains("Avg. # of distinct query MWs - phase II: 1\n"));
        assertResultFile(file(".", "_IDF_withStatistics-Phase_I.result"), 20, "3119_15_0_0|3117_15_0_0;3108_12_0_0;3105_12_0_0;3101_11_0_0");
        // Phase II reranks this query's candidates, putting 3105_12_0_0 ahead of 3108_12_0_0, and
        // keeps K* = 3 of them.
        assertResultFile(file(".", "_IDF_withStatistics-Phase_II.result"), 20, "3119_15_0_0|3117_15_0_0;3105_12_0_0;3108_12_0_0");
    }

    @org.junit.Test
    public void shinglesExperimentsPrintsThePrecisionTable() throws Exception {
        String out = run(() -> ShinglesExperiments.main(new String[0]));
        // Limit -1 keeps trailing empty pieces, so the number of pieces minus one counts every
        // header, even one at the very end of the text.
        assertEquals(20, out.split("Sequence ID: ", -1).length - 1);
        assertTrue(out.contains("\n1\t0.85\n2\t0.7\n3\t0.56666666\n"));
        assertPhaseRow(out, "MW shingle + Jaccard, shingle size 1, adaptive k", "3.0\t3.0\t0.56666666");
    }

    @org.junit.Test
    public void mwSequenceStatisticsCountsTheWordsOfEachSequence() throws Exception {
        String out = run(() -> MWSequenceStatistics.main(new String[0]));
        List<String> records = lines(HDM05_ACTIONS);
        // The table is cut out from its header on, dropping whatever was printed before it; the
        // header line itself is removed next.
        List<String> rows = new ArrayList<>(Arrays.asList(out.substring(out.indexOf("locator\tMW_count\tdistinct_MW_count\n")).split("\n")));
        rows.remove(0);
        assertEquals(30, rows.size());
        for (String row : rows) {
            String[] cells = row.split("\t");
            // Each row's locator finds its key line in the data file, and the line after that
            // holds the words; words "5;5;9", for example, would need counts 3 and 2.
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
        // The printed reduction keeps every second word starting from the first: (n + 1) / 2 of n
        // words, so 3 of 5.
        assertEquals((words.length + 1) / 2, out[1].split(";").length);
        // The last kept word is the last one at an even index: index 4 for 5 words, and also index
        // 4 for 6 words.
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
        // the link may be replaced only when it is this test's own: dangling, or into a target/sample-data folder
        Path share = Paths.get("/share/datasets");
        // Assume skips the test instead of failing it when /share/datasets belongs to something
        // other than this test.
        if (Files.isSymbolicLink(share)) {
            Assume.assumeTrue("/share/datasets links to other data", !Files.exists(share) || Files.readSymbolicLink(share).toString().contains("target/sample-data"));
        } else {
            Assume.assumeFalse("/share/datasets holds other data", Files.exists(share));
        }
        try {
            Files.createDirectories(share.getParent());
            Files.deleteIfExists(share);
            // Made absolute, y:/datasets resolves under the working directory where paths have no
            // drive letters, so the program's fixed path leads into the sample data.
            Files.createSymbolicLink(share, Paths.get("y:/datasets").toAbsolutePath());
        } catch (java.io.IOException e) {
            // Where links cannot be made, for lack of rights or support, the test is skipped
            // rather than failed.
            Assume.assumeNoException("DatasetMgmtTester reads /share/datasets, which cannot be linked here", e);
        }
        String query = "291_1_5_28";
        Files.write(Paths.get("queries.txt"), Arrays.asList(query));
        String out = run(() -> DatasetMgmtTester.main(new String[]{"queries.txt"}));
        assertTrue(out.contains("There are 8 documents."));
        // the DTW distances of the query to these windows, computed apart from the code
        assertTrue(out, out.contains("Result: " + query + "| 293_0_78_28(946.24304) 292_0_38_28(2048.8694) 296_0_0_28(2120.346) 297_0_89_28(2655.4197) "));
        Matcher result = Pattern.compile("Result: " + Pattern.quote(query) + "\\| (.*)").matcher(out);
        assertTrue(result.find());
        String[] entries = result.group(1).trim().split(" ");
        assertEquals(20, entries.length);
        for (String entry : entries) {
            String locator = entry.substring(0, entry.indexOf('('));
            // The query covers frames 5 to 33 of sequence 291. A result of that sequence, taken at
            // the same length 28, overlaps it when its offset is below 33 and 5 is below its
            // offset + 28; offset 30 overlaps, offset 33 does not.
            assertFalse(locator, ObjectMgmt.parseObjectParentSequenceId(locator).equals("291") && ObjectMgmt.parseObjectOffset(locator) < 5 + 28 && 5 < ObjectMgmt.parseObjectOffset(locator) + 28);
        }
    }

}
