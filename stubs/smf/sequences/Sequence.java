/*
 * Stand-in for the smf library's Sequence (the library is not served by any registry): only the
 * members that the project calls.
 */
package smf.sequences;

/**
 * An ordered sequence of pieces.
 * @param <T> the type of a part of the sequence's data
 */
public interface Sequence<T> {

    /**
     * @return the number of pieces
     */
    int getSequenceLength();

    /**
     * @param from the first piece, inclusive
     * @param to the last piece, exclusive
     * @return the data of the pieces from..to
     */
    T getSubsequenceData(int from, int to);

    /**
     * @param piece the index of a piece of this sequence
     * @param other the other sequence
     * @param otherPiece the index of a piece of the other sequence
     * @return the distance between the two pieces
     */
    float getPiecewiseDist(int piece, Sequence<T> other, int otherPiece);

}
