package mcdr.objects.utils;

import java.util.ArrayList;
import java.util.List;

import mcdr.test.utils.ObjectMgmt;

import messif.objects.AbstractObject;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;

/**
 * Ranked collection of subsequences that keeps no two overlapping
 * subsequences of one sequence and none that overlaps the query. The locator
 * of each subsequence (and of the query) has the form
 * "sequenceId_categoryId_offset_length"; the subsequence covers the frames
 * [offset, offset + length) of its sequence.
 * <p>
 * An added subsequence is not taken when it overlaps the query in the query's
 * sequence, or when it overlaps a kept subsequence that is not farther from
 * the query than it is. Otherwise it replaces all kept subsequences it
 * overlaps (they are all farther) and is then subject to the maximal capacity
 * as in the base class.
 */
public class OverlappingAnnotationRemovalCollection extends RankedSortedCollection {

    /**
     * Locator of the query, or null if no query was set.
     */
    private String queryLocator;

    /**
     * Objects that were left out because of the maximal capacity only: those
     * not taken because the collection was full and those dropped from its
     * end. Objects farther than the furthest kept object of a full collection
     * are discarded.
     */
    private ArrayList<RankedAbstractObject> capacityDroppedObjects = new ArrayList<>();

    /**
     * Creates a collection without a bound on its size and without a query.
     */
    public OverlappingAnnotationRemovalCollection() {
        super();
    }

    /**
     * Sets the query whose frames no kept subsequence may overlap.
     * @param query the query object, with a locator of the form "sequenceId_categoryId_offset_length"
     */
    public void setQuery(AbstractObject query) {
        this.queryLocator = query.getLocatorURI();
    }

    /**
     * Adds the ranked subsequence unless it overlaps the query or a kept
     * subsequence that is not farther; kept subsequences that it overlaps are
     * removed.
     * @param object the ranked subsequence
     * @return whether the subsequence was kept
     */
    @Override
    public boolean add(RankedAbstractObject object) {
        // a farther object than the furthest one of a full collection is not taken in any case
        if (isFull() && object.getDistance() > getThresholdDistance()) {
            return false;
        }
        String locator = object.getObject().getLocatorURI();
        if (queryLocator != null && overlap(queryLocator, locator)) {
            return false;
        }
        List<RankedAbstractObject> overlappingObjects = new ArrayList<>();
        for (RankedAbstractObject kept : getItems()) {
            if (overlap(kept.getObject().getLocatorURI(), locator)) {
                if (kept.getDistance() <= object.getDistance()) {
                    return false;
                }
                overlappingObjects.add(kept);
            }
        }
        getItems().removeAll(overlappingObjects);
        boolean added = super.add(object);
        if (!added) {
            capacityDroppedObjects.add(object);
        }
        if (isFull()) {
            float thresholdDistance = getThresholdDistance();
            capacityDroppedObjects.removeIf(dropped -> dropped.getDistance() > thresholdDistance);
        }
        return added;
    }

    /**
     * Drops the last (furthest) object, remembering it as left out because of
     * the capacity.
     */
    @Override
    protected RankedAbstractObject removeLast() {
        RankedAbstractObject removed = super.removeLast();
        capacityDroppedObjects.add(removed);
        return removed;
    }

    /**
     * Returns the locators of the subsequences that were left out only because
     * of the maximal capacity and lie at the same distance as the furthest
     * kept subsequence. Of these, those overlapping a kept subsequence or an
     * earlier returned one are left out too.
     * @return the locators, in the order the subsequences were left out
     */
    public List<String> getLocatorsOfOtherMaxDistObjects() {
        List<String> rtv = new ArrayList<>();
        List<RankedAbstractObject> items = getItems();
        if (items.isEmpty()) {
            return rtv;
        }
        float maxDistance = items.get(items.size() - 1).getDistance();
        List<String> takenLocators = new ArrayList<>();
        for (RankedAbstractObject kept : items) {
            takenLocators.add(kept.getObject().getLocatorURI());
        }
        for (RankedAbstractObject dropped : capacityDroppedObjects) {
            if (Float.compare(dropped.getDistance(), maxDistance) != 0) {
                continue;
            }
            String locator = dropped.getObject().getLocatorURI();
            boolean overlapsTaken = false;
            for (String takenLocator : takenLocators) {
                if (overlap(takenLocator, locator)) {
                    overlapsTaken = true;
                    break;
                }
            }
            if (!overlapsTaken) {
                rtv.add(locator);
                takenLocators.add(locator);
            }
        }
        return rtv;
    }

    /**
     * @param locator1 locator of the form "sequenceId_categoryId_offset_length"
     * @param locator2 locator of the form "sequenceId_categoryId_offset_length"
     * @return whether the two locators denote frame ranges of one sequence that share a frame
     */
    private static boolean overlap(String locator1, String locator2) {
        if (!ObjectMgmt.parseObjectParentSequenceId(locator1).equals(ObjectMgmt.parseObjectParentSequenceId(locator2))) {
            return false;
        }
        int start1 = ObjectMgmt.parseObjectOffset(locator1);
        int start2 = ObjectMgmt.parseObjectOffset(locator2);
        int end1 = start1 + ObjectMgmt.parseObjectLength(locator1);
        int end2 = start2 + ObjectMgmt.parseObjectLength(locator2);
        return Math.max(start1, start2) < Math.min(end1, end2);
    }

}
