/*
 * Checks two ranked answer collections: RankedSortedCollectionDistHashcode, whose order among
 * equal distances does not depend on insertion order, and OverlappingAnnotationRemovalCollection,
 * which, fed through a KNNQueryOperation, rejects results that overlap the query or a closer
 * result. The last two locator fields act as frame offset and length within a sequence, so
 * 1_4_100_50 covers frames 100 to 150 of sequence 1.
 */
package mcdr.objects.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;

import messif.objects.AbstractObject;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.operations.AnswerType;
import messif.operations.query.KNNQueryOperation;

public class RankedCollectionsTest {

    private static AbstractObject object(String locator) {
        // An empty pose sequence serves as an object that carries only a locator.
        SequenceMocapPoseCoordsL2DTW rtv = new SequenceMocapPoseCoordsL2DTW(new ArrayList<>());
        rtv.setObjectKey(new AbstractObjectKey(locator));
        return rtv;
    }

    private static List<String> locators(RankedSortedCollection collection) {
        List<String> rtv = new ArrayList<>();
        for (RankedAbstractObject ranked : collection) {
            rtv.add(ranked.getObject().getLocatorURI());
        }
        return rtv;
    }

    @Test
    public void tiesAreOrderedByHashCodeWhateverTheInsertionOrder() {
        List<String> names = Arrays.asList("x", "y", "z", "w");
        RankedSortedCollection forward = new RankedSortedCollectionDistHashcode();
        RankedSortedCollection backward = new RankedSortedCollectionDistHashcode();
        // The same four locators, all at distance 1, are added in opposite orders.
        for (int i = 0; i < names.size(); i++) {
            forward.add(new RankedAbstractObject(object(names.get(i)), 1f));
            backward.add(new RankedAbstractObject(object(names.get(names.size() - 1 - i)), 1f));
        }
        backward.add(new RankedAbstractObject(object("near"), 0.5f));
        assertEquals("near", locators(backward).get(0));
        // After the closer "near", the ties come out in the same order both ways.
        assertEquals(locators(forward), locators(backward).subList(1, 5));
    }

    @Test
    public void overlappingSubsequencesKeepTheCloserAndNoneOverlapsTheQuery() throws Exception {
        OverlappingAnnotationRemovalCollection collection = new OverlappingAnnotationRemovalCollection();
        collection.setQuery(object("1_4_100_50"));
        // k = 2 caps the answer at two objects.
        KNNQueryOperation op = new KNNQueryOperation(null, 2, false, AnswerType.ORIGINAL_OBJECTS, collection);
        // addToAnswer returns null when the object is not taken; frames 140 to 160 overlap the
        // query's 100 to 150.
        assertNull("overlaps the query's frames", op.addToAnswer(object("1_0_140_20"), 0.1f, null));
        // Frames 150 to 170 only touch the query's end, so the object is taken.
        assertTrue(op.addToAnswer(object("1_0_150_20"), 5f, null) != null);
        assertTrue(op.addToAnswer(object("2_0_0_20"), 3f, null) != null);
        // Frames 10 to 30 overlap 2_0_0_20 (frames 0 to 20), which is closer at distance 3.
        assertNull("overlaps a closer result", op.addToAnswer(object("2_0_10_20"), 4f, null));
        assertTrue("a closer result replaces the overlapping one", op.addToAnswer(object("2_0_5_20"), 2f, null) != null);
        assertEquals(Arrays.asList("2_0_5_20", "1_0_150_20"), locators(collection));
        // Distance 5 is not below the furthest kept distance, which is also 5.
        assertNull("left out by the capacity", op.addToAnswer(object("3_0_0_20"), 5f, null));
        // Distance 1 pushes out 1_0_150_20, the furthest at 5.
        assertTrue(op.addToAnswer(object("4_0_0_20"), 1f, null) != null);
        assertEquals(Arrays.asList("4_0_0_20", "2_0_5_20"), locators(collection));
        op.addToAnswer(object("5_0_0_20"), 2f, null);
        // Distance 2 ties with the furthest kept object, 2_0_5_20, so 5_0_0_20 is recorded as a
        // tie.
        assertEquals("ties at the furthest kept distance", Arrays.asList("5_0_0_20"),
                ((OverlappingAnnotationRemovalCollection) op.getAnswerCollectionClone()).getLocatorsOfOtherMaxDistObjects());
    }

}
