/*
 * Two constants naming the bag distance measures, Jaccard and cosine.
 */
package mcdr.test.utils;

public enum BagDistanceMeasure {
	JACCARD,
	COSINE
}
