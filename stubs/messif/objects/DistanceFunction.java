/*
 * Stand-in for the messif library's DistanceFunction (the library is not served by any registry):
 * only the members that the project calls.
 */
package messif.objects;

/**
 * A distance between two objects of one type.
 * @param <T> the type of the compared objects
 */
public interface DistanceFunction<T> {

    /**
     * @param o1 the first object
     * @param o2 the second object
     * @return the distance between the two objects
     */
    float getDistance(T o1, T o2);

    /**
     * @return the class of objects this function measures
     */
    Class<? extends T> getDistanceObjectClass();

}
