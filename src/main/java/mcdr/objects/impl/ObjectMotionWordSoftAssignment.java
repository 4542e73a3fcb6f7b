package mcdr.objects.impl;

import java.util.Arrays;

import messif.objects.LocalAbstractObject;

/**
 * Soft-assigned motion word: the nearest clusters of a motion segment with the
 * segment's distances to them, nearest first. Its text form is
 * "id:distance" pairs joined by commas, e.g. "17:0.41,3:1.52".
 */
public class ObjectMotionWordSoftAssignment extends ObjectMotionWord {

    /**
     * How many nearest clusters a word keeps when it is reduced.
     */
    public static int maxPartsToMatch = Integer.MAX_VALUE;

    /**
     * Whether the distance of two matching words is graded by their cluster
     * distances (otherwise it is 0 for a match and 1 for no match).
     */
    public static boolean useNonBinaryDistance = false;

    /**
     * Factor by which a graded distance is multiplied.
     */
    public static float distanceReductionFactor = 1.0f;

    /**
     * Distances to the clusters, in the order of the cluster ids.
     */
    private float[] distances;

    /**
     * Creates a word from its text form.
     * @param text "id:distance" pairs joined by commas, nearest first
     */
    public ObjectMotionWordSoftAssignment(String text) {
        this(text.trim().split(","));
    }

    private ObjectMotionWordSoftAssignment(String[] parts) {
        super(new int[parts.length]);
        distances = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String[] idAndDistance = parts[i].split(":");
            clusterIds[i] = Integer.parseInt(idAndDistance[0].trim());
            distances[i] = Float.parseFloat(idAndDistance[1].trim());
        }
    }

    /**
     * Keeps only the given number of nearest clusters.
     * @param numberOfElements how many clusters are kept
     */
    public void reduceNumberOfElements(int numberOfElements) {
        if (numberOfElements < distances.length) {
            distances = Arrays.copyOf(distances, numberOfElements);
        }
    }

    /**
     * @return the number of clusters the word holds
     */
    private int getSize() {
        return Math.min(clusterIds.length, distances.length);
    }

    @Override
    public int[] getClusterIds() {
        return Arrays.copyOf(clusterIds, getSize());
    }

    /**
     * Two words match when they share a cluster.
     */
    @Override
    public boolean match(ObjectMotionWord other) {
        return getSmallestSharedDistance((ObjectMotionWordSoftAssignment) other) >= 0;
    }

    /**
     * @return the smallest sum of the two words' distances to a cluster they
     * share, or -1 when they share none
     */
    private float getSmallestSharedDistance(ObjectMotionWordSoftAssignment other) {
        float rtv = -1;
        for (int i = 0; i < getSize(); i++) {
            for (int j = 0; j < other.getSize(); j++) {
                if (clusterIds[i] == other.clusterIds[j] && (rtv < 0 || distances[i] + other.distances[j] < rtv)) {
                    rtv = distances[i] + other.distances[j];
                }
            }
        }
        return rtv;
    }

    /**
     * Binary distance, or with {@link #useNonBinaryDistance} the smallest
     * sum of distances to a shared cluster over the sum of both words' largest
     * distances, times {@link #distanceReductionFactor}, at most 1.
     */
    @Override
    public float getDistance(LocalAbstractObject obj) {
        ObjectMotionWordSoftAssignment other = (ObjectMotionWordSoftAssignment) obj;
        float shared = getSmallestSharedDistance(other);
        if (shared < 0) {
            return 1f;
        }
        if (!useNonBinaryDistance) {
            return 0f;
        }
        float largest = distances[getSize() - 1] + other.distances[other.getSize() - 1];
        return largest == 0 ? 0f : Math.min(1f, distanceReductionFactor * shared / largest);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ObjectMotionWordSoftAssignment other = (ObjectMotionWordSoftAssignment) obj;
        return Arrays.equals(clusterIds, 0, getSize(), other.clusterIds, 0, other.getSize()) && Arrays.equals(distances, other.distances);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(Arrays.copyOf(clusterIds, getSize())) + Arrays.hashCode(distances);
    }

    @Override
    public String toString() {
        StringBuilder rtv = new StringBuilder();
        for (int i = 0; i < getSize(); i++) {
            rtv.append(i > 0 ? "," : "").append(clusterIds[i]).append(':').append(distances[i]);
        }
        return rtv.toString();
    }

}
