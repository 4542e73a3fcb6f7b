package mcdr.sequence;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import mcdr.objects.impl.ObjectMotionWord;

import messif.objects.impl.MetaObjectArray;

import smf.sequences.Sequence;

/**
 * Sequence of motion words. In a data file its record is the "#objectKey"
 * line followed by one line with the words' text forms separated by ";".
 *
 * @param <T> type of the motion words
 */
public abstract class SequenceMotionWords<T extends ObjectMotionWord> extends MetaObjectArray implements Sequence<List<T>> {

    /**
     * The motion words in their order.
     */
    protected List<T> objects;

    /**
     * Locator of the sequence this one was made from, or null if it was not made from another.
     */
    private final String originalSequenceLocator;

    /**
     * @param objects the motion words
     * @param originalSequence sequence the words come from
     * @param offset position of the first word in the original sequence
     * @param storeOriginalSequence whether the original sequence's locator is kept
     */
    protected SequenceMotionWords(List<T> objects, Sequence<?> originalSequence, int offset, boolean storeOriginalSequence) {
        this.objects = new ArrayList<>(objects);
        this.originalSequenceLocator = storeOriginalSequence ? ((MetaObjectArray) originalSequence).getLocatorURI() : null;
    }

    /**
     * Reads a sequence record.
     * @param stream the text stream
     * @param wordParser makes a word from its text form
     * @throws IOException if the stream cannot be read or has ended
     */
    protected SequenceMotionWords(BufferedReader stream, Function<String, T> wordParser) throws IOException {
        super(stream);
        String line = stream.readLine();
        if (line == null) {
            throw new EOFException("No motion words for " + getLocatorURI());
        }
        objects = new ArrayList<>();
        for (String word : line.split(";")) {
            if (!word.trim().isEmpty()) {
                objects.add(wordParser.apply(word));
            }
        }
        originalSequenceLocator = null;
    }

    @Override
    public int getObjectCount() {
        return objects.size();
    }

    @Override
    public T getObject(int index) {
        return objects.get(index);
    }

    /**
     * @return the motion words in their order
     */
    public List<T> getObjects() {
        return objects;
    }

    @Override
    public int getSequenceLength() {
        return objects.size();
    }

    @Override
    public List<T> getSubsequenceData(int from, int to) {
        return new ArrayList<>(objects.subList(from, to));
    }

    @Override
    public float getPiecewiseDist(int piece, Sequence<List<T>> other, int otherPiece) {
        return objects.get(piece).getDistance(((MetaObjectArray) other).getObject(otherPiece));
    }

    /**
     * @return locator of the sequence this one was made from, or its own locator
     */
    public String getOriginalSequenceLocator() {
        return originalSequenceLocator != null ? originalSequenceLocator : getLocatorURI();
    }

    /**
     * @param reductionFactor every how many words one is kept
     * @return copy of this sequence (with the same locator) that keeps every reductionFactor-th word
     */
    public SequenceMotionWords<T> getReducedSMW(int reductionFactor) {
        List<T> reducedObjects = new ArrayList<>();
        for (int i = 0; i < objects.size(); i += reductionFactor) {
            reducedObjects.add(objects.get(i));
        }
        return copyWithObjects(reducedObjects);
    }

    /**
     * @param newObjects the motion words of the copy
     * @return copy of this sequence, with its locator and settings, that holds the given words
     */
    @SuppressWarnings("unchecked")
    protected <S extends SequenceMotionWords<T>> S copyWithObjects(List<T> newObjects) {
        try {
            S rtv = (S) clone();
            rtv.objects = newObjects;
            return rtv;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the locator and the words
     */
    @Override
    public String toString() {
        StringBuilder rtv = new StringBuilder(getLocatorURI() + ":");
        for (int i = 0; i < objects.size(); i++) {
            rtv.append(i > 0 ? ";" : " ").append(objects.get(i));
        }
        return rtv.toString();
    }

}
