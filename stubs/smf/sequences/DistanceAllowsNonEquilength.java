/*
 * Stand-in for the smf library's DistanceAllowsNonEquilength (the library is not served by any
 * registry).
 */
package smf.sequences;

/**
 * Marks a distance that compares sequences of different lengths.
 */
public interface DistanceAllowsNonEquilength {
}
