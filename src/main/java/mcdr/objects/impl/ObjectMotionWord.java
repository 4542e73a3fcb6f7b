package mcdr.objects.impl;

import java.util.Arrays;

import messif.objects.LocalAbstractObject;

/**
 * Hard motion word: the id of the cluster that a motion segment is quantised to.
 * Its text form is the cluster id, e.g. "17".
 */
public class ObjectMotionWord extends LocalAbstractObject {

    /**
     * Cluster ids of the word; a hard word has exactly one.
     */
    protected final int[] clusterIds;

    /**
     * Creates a word from its text form.
     * @param text the cluster id
     */
    public ObjectMotionWord(String text) {
        this(new int[]{Integer.parseInt(text.trim())});
    }

    /**
     * @param clusterIds cluster ids of the word
     */
    protected ObjectMotionWord(int[] clusterIds) {
        this.clusterIds = clusterIds;
    }

    /**
     * @return the cluster ids of the word
     */
    public int[] getClusterIds() {
        return clusterIds;
    }

    /**
     * Hard words match when they have the same cluster id.
     * @param other the other word
     * @return whether the two words match
     */
    public boolean match(ObjectMotionWord other) {
        return clusterIds[0] == other.clusterIds[0];
    }

    /**
     * @return 0 if the words match, otherwise 1
     */
    @Override
    public float getDistance(LocalAbstractObject obj) {
        return match((ObjectMotionWord) obj) ? 0f : 1f;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && Arrays.equals(clusterIds, ((ObjectMotionWord) obj).clusterIds);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(clusterIds);
    }

    /**
     * @return the text form of the word
     */
    @Override
    public String toString() {
        return Integer.toString(clusterIds[0]);
    }

}
