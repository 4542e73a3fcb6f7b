/*
 * Stand-in for the messif library's RankedSortedCollection (the library is not served by any
 * registry): only the members that the project calls.
 */
package messif.objects.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import messif.objects.AbstractObject;
import messif.operations.AnswerType;

/**
 * Ranked objects kept in ascending order of distance, at most a maximal
 * capacity of them; objects at one distance stay in the order they came.
 */
public class RankedSortedCollection implements Iterable<RankedAbstractObject>, Cloneable {

    private ArrayList<RankedAbstractObject> items;

    private int maximalCapacity;

    /**
     * Creates a collection without a bound on its size.
     */
    public RankedSortedCollection() {
        this(16, Integer.MAX_VALUE);
    }

    /**
     * @param initialCapacity the expected number of objects
     * @param maximalCapacity the most objects kept
     */
    public RankedSortedCollection(int initialCapacity, int maximalCapacity) {
        this.items = new ArrayList<>(Math.min(initialCapacity, 1024));
        this.maximalCapacity = maximalCapacity;
    }

    /**
     * Orders two ranked objects: by distance.
     * @param o1 the first ranked object
     * @param o2 the second ranked object
     * @return negative, zero or positive as o1 goes before, with or after o2
     */
    protected int compare(RankedAbstractObject o1, RankedAbstractObject o2) {
        return Float.compare(o1.getDistance(), o2.getDistance());
    }

    /**
     * Inserts the object at its rank; when the collection is over its capacity,
     * the last object is dropped.
     * @param object the ranked object
     * @return whether the object was kept
     */
    public boolean add(RankedAbstractObject object) {
        int index = items.size();
        while (index > 0 && compare(items.get(index - 1), object) > 0) {
            index--;
        }
        if (index >= maximalCapacity) {
            return false;
        }
        items.add(index, object);
        if (items.size() > maximalCapacity) {
            removeLast();
        }
        return true;
    }

    /**
     * Drops the last (furthest) object.
     * @return the dropped object
     */
    protected RankedAbstractObject removeLast() {
        return items.remove(items.size() - 1);
    }

    /**
     * Adds an object with its distance.
     * @param answerType whether the object itself or its copy is stored
     * @param object the object
     * @param distance its distance
     * @param objectDistances partial distances, not used here
     * @return the stored ranked object, or null if it was not taken
     */
    public RankedAbstractObject add(AnswerType answerType, AbstractObject object, float distance, float[] objectDistances) {
        if (answerType == AnswerType.CLONED_OBJECTS) {
            try {
                object = object.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        RankedAbstractObject ranked = new RankedAbstractObject(object, distance);
        return add(ranked) ? ranked : null;
    }

    /**
     * @param maximalCapacity the most objects kept; objects over it are dropped
     */
    public void setMaximalCapacity(int maximalCapacity) {
        this.maximalCapacity = maximalCapacity;
        while (items.size() > maximalCapacity) {
            removeLast();
        }
    }

    /**
     * @return the most objects kept
     */
    public int getMaximalCapacity() {
        return maximalCapacity;
    }

    /**
     * @return the distance of the last object when the collection is full,
     * otherwise {@link Float#MAX_VALUE}
     */
    public float getThresholdDistance() {
        return isFull() ? items.get(items.size() - 1).getDistance() : Float.MAX_VALUE;
    }

    /**
     * @return whether the collection holds its maximal capacity of objects
     */
    public boolean isFull() {
        return items.size() >= maximalCapacity;
    }

    /**
     * @return the ranked objects in ascending order of distance
     */
    protected List<RankedAbstractObject> getItems() {
        return items;
    }

    @Override
    public Iterator<RankedAbstractObject> iterator() {
        return items.iterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public RankedSortedCollection clone() throws CloneNotSupportedException {
        RankedSortedCollection rtv = (RankedSortedCollection) super.clone();
        rtv.items = (ArrayList<RankedAbstractObject>) items.clone();
        return rtv;
    }

}
