/*
 * Stand-in for the messif library's AnswerType (the library is not served by any registry): only
 * the members that the project calls.
 */
package messif.operations;

/**
 * What an answer holds: the objects themselves or their copies.
 */
public enum AnswerType {
    /** The answer holds the objects that were added. */
    ORIGINAL_OBJECTS,
    /** The answer holds copies of the objects that were added. */
    CLONED_OBJECTS
}
