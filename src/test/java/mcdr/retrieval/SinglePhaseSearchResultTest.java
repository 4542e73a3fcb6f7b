/*
 * Checks the precision figures of one search phase and the round trip of its result file. The
 * second locator field serves as the category, and a result counts as relevant when it shares the
 * query's category.
 */
package mcdr.retrieval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class SinglePhaseSearchResultTest {

    private static SinglePhaseSearchResult sample() {
        SinglePhaseSearchResult result = new SinglePhaseSearchResult("Phase I: test");
        // 2 of 4 returned are of category 1, 3 were required
        assertTrue(result.addResult("1_1_0_10", 3, Arrays.asList("2_1_0_10", "3_2_0_10", "4_1_0_10", "5_2_0_10"), 10L));
        // 1 of 1 returned is of category 2, 2 were required
        assertTrue(result.addResult("6_2_0_10", 2, Arrays.asList("7_2_0_10"), 20L));
        assertFalse("a second result of a query is not taken", result.addResult("6_2_0_10", 2, Arrays.asList("1_1_0_10"), 0L));
        return result;
    }

    @Test
    public void precisionFigures() {
        SinglePhaseSearchResult result = sample();
        // Precision is measured against the required size: 2 of 3 and 1 of 2, averaged.
        assertEquals((2f / 3 + 1f / 2) / 2, result.getAverageSearchPrecision(), 1e-6f);
        // The second query's single result still counts against 2 places, giving 2/4 and 1/2.
        assertEquals((2f / 4 + 1f / 2) / 2, result.getAverageSearchPrecisionMicro(), 1e-6f);
        // This is 3 relevant results in all, over 4 + 2 places.
        assertEquals(3f / 6, result.getAverageSearchPrecisionMicroHonza(), 1e-6f);
        assertEquals("top-2: 1 + 1 relevant of 4 places", 2f / 4, result.getAverageSearchPrecisionMicro(2), 1e-6f);
        assertEquals(2f / 3, result.getAverageSearchPrecisionPerCategory().get("1"), 1e-6f);
        // Both queries have fewer same-category results than required.
        assertEquals(2, result.getNumberOfQueriesWithInsufficientSameClassCandidates());
        // Only the second query got fewer results than required, 1 of 2.
        assertEquals(1, result.getNumberOfQueriesWithInsufficientCandidates());
        assertEquals(15.0, result.getAverageProcessingTime(), 1e-9);
        StringBuilder lowK = new StringBuilder();
        // Required 2.5 is (3 + 2) / 2 and results 2.5 is (4 + 1) / 2, followed by the two
        // precisions and the time of 15.0.
        assertEquals("2.5\t2.5\t0.5\t0.5\t15.0", result.printSearchStatistics(lowK));
        // At k = 1 both first results are relevant; at k = 2 there are 2 relevant results in 4
        // places.
        assertTrue(lowK.toString().startsWith("1\t1.0\n2\t0.5\n"));
    }

    @Test
    public void resultFileRoundTrip() throws Exception {
        File file = File.createTempFile("phase", ".result");
        file.deleteOnExit();
        sample().writeResultsToFile(file.getPath());
        SinglePhaseSearchResult loaded = new SinglePhaseSearchResult("loaded");
        loaded.loadResultFromFile(file.getPath(), 3);
        assertEquals(sample().getResultsMap(), loaded.getResultsMap());
        // Loading takes the given 3 as the required size for every query, so the second query's
        // precision drops to 1/3.
        assertEquals((2f / 3 + 1f / 3) / 2, loaded.getAverageSearchPrecision(), 1e-6f);

        MultiPhaseSearchResult phases = new MultiPhaseSearchResult();
        phases.addPhase("Phase I: test");
        phases.addPhase("refine");
        // One file is written per phase, named from the part of the phase name before ':', with
        // spaces turned into underscores.
        phases.writeResultsToFile(file.getPath());
        // delete returns true only for a file that exists, so each check also removes its file.
        assertTrue(new File(file.getPath() + "-Phase_I.result").delete());
        assertTrue("a name without ':' is used whole", new File(file.getPath() + "-refine.result").delete());
    }

}
