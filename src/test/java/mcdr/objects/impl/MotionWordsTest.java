/*
 * Checks matching and distance for the three motion word kinds and for word shingles. The
 * nMatches, maxPartsToMatch, useNonBinaryDistance and distanceReductionFactor settings are static
 * and are read at each comparison. Each test therefore sets them right before the assertions that
 * depend on them, and changes them partway through to show their effect.
 */
package mcdr.objects.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import mcdr.test.Shingle;

public class MotionWordsTest {

    @Test
    public void hardWordsMatchOnTheirCluster() {
        ObjectMotionWord a = new ObjectMotionWord("17");
        // The parsed cluster ignores surrounding spaces.
        assertTrue(a.match(new ObjectMotionWord(" 17 ")));
        assertEquals(0f, a.getDistance(new ObjectMotionWord("17")), 0f);
        assertEquals(1f, a.getDistance(new ObjectMotionWord("18")), 0f);
    }

    @Test
    public void multiOverlayWordsNeedNMatchesAmongTheFirstParts() {
        ObjectMotionWord a = new ObjectMotionWordNMatches("1,2,3,4,5");
        ObjectMotionWord b = new ObjectMotionWordNMatches("9,2,9,4,9");
        ObjectMotionWordNMatches.nMatches = 2;
        ObjectMotionWordNMatches.maxPartsToMatch = Integer.MAX_VALUE;
        // The parts agree only at positions 2 and 4, which meets nMatches = 2.
        assertTrue(a.match(b));
        ObjectMotionWordNMatches.maxPartsToMatch = 3;
        // With 3 parts compared, only position 2 agrees, one short of the 2 needed, and a word
        // that does not match has distance 1.
        assertFalse("the 4th part is not compared", a.match(b));
        assertEquals(1f, a.getDistance(b), 0f);
        ObjectMotionWordNMatches.nMatches = 1;
        assertTrue(a.match(b));
        assertFalse("parts agree only at the same position", a.match(new ObjectMotionWordNMatches("2,1,4,3,9")));
    }

    @Test
    public void softWordsMatchOnASharedClusterAndGradeTheirDistance() {
        // Each part is written as cluster:distance.
        ObjectMotionWordSoftAssignment a = new ObjectMotionWordSoftAssignment("1:0.0,2:1.0,3:2.0");
        ObjectMotionWordSoftAssignment b = new ObjectMotionWordSoftAssignment("3:0.5,7:1.0,8:2.0");
        ObjectMotionWordSoftAssignment.maxPartsToMatch = Integer.MAX_VALUE;
        ObjectMotionWordSoftAssignment.useNonBinaryDistance = false;
        ObjectMotionWordSoftAssignment.distanceReductionFactor = 1.0f;
        // Both words contain cluster 3.
        assertTrue(a.match(b));
        assertFalse(a.match(new ObjectMotionWordSoftAssignment("9:0.0")));
        assertEquals(0f, a.getDistance(b), 0f);
        ObjectMotionWordSoftAssignment.useNonBinaryDistance = true;
        // shared cluster 3: 2.0 + 0.5 over the largest distances 2.0 + 2.0
        assertEquals(2.5f / 4f, a.getDistance(b), 1e-6f);
        ObjectMotionWordSoftAssignment.distanceReductionFactor = 0.5f;
        // Factor 0.5 doubles the denominator, giving 2.5 over 8.
        assertEquals(2.5f / 8f, a.getDistance(b), 1e-6f);
        a.reduceNumberOfElements(2);
        assertFalse("cluster 3 is dropped by the reduction", a.match(b));
        // Without a shared cluster the graded distance is also 1.
        assertEquals(1f, a.getDistance(b), 0f);
    }

    @Test
    public void shinglesMatchWordByWord() {
        Shingle s1 = new Shingle(new ObjectMotionWord[]{new ObjectMotionWord("1"), new ObjectMotionWord("2")});
        Shingle s2 = new Shingle(new ObjectMotionWord[]{new ObjectMotionWord("1"), new ObjectMotionWord("2")});
        Shingle s3 = new Shingle(new ObjectMotionWord[]{new ObjectMotionWord("2"), new ObjectMotionWord("1")});
        assertTrue(s1.matches(s2));
        // s3 holds the same words in the opposite order.
        assertFalse(s1.matches(s3));
        Set<Shingle> set = new HashSet<>();
        set.add(s3);
        assertFalse(s1.matchesAny(set));
        set.add(s2);
        // matchesAny becomes true once the set holds a shingle that matches word by word.
        assertTrue(s1.matchesAny(set));
    }

}
