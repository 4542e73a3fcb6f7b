package mcdr.objects.utils;

import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;

/**
 * Ranked collection whose objects at one distance are ordered by their hash
 * codes, so that its content does not depend on the order the objects were
 * added in.
 */
public class RankedSortedCollectionDistHashcode extends RankedSortedCollection {

    /**
     * Creates a collection without a bound on its size.
     */
    public RankedSortedCollectionDistHashcode() {
        super();
    }

    /**
     * Orders two ranked objects by distance, and those at one distance by the
     * hash codes of the objects they rank.
     */
    @Override
    protected int compare(RankedAbstractObject o1, RankedAbstractObject o2) {
        int rtv = super.compare(o1, o2);
        if (rtv != 0) {
            return rtv;
        }
        return Integer.compare(o1.getObject().hashCode(), o2.getObject().hashCode());
    }

}
