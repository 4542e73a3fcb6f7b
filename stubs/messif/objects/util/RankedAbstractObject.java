/*
 * Stand-in for the messif library's RankedAbstractObject (the library is not served by any
 * registry): only the members that the project calls.
 */
package messif.objects.util;

import messif.objects.AbstractObject;

/**
 * An object with its distance to a query.
 */
public class RankedAbstractObject {

    private final AbstractObject object;

    private final float distance;

    /**
     * @param object the ranked object
     * @param distance its distance
     */
    public RankedAbstractObject(AbstractObject object, float distance) {
        this.object = object;
        this.distance = distance;
    }

    /**
     * @return the ranked object
     */
    public AbstractObject getObject() {
        return object;
    }

    /**
     * @return the distance of the object
     */
    public float getDistance() {
        return distance;
    }

}
