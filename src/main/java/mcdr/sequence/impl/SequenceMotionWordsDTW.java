package mcdr.sequence.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.sequence.DTWSequenceDist;
import mcdr.sequence.SequenceMotionWords;

import messif.objects.LocalAbstractObject;

import smf.sequences.Sequence;

/**
 * Sequence of hard motion words compared by DTW over the words' distances.
 */
public class SequenceMotionWordsDTW extends SequenceMotionWords<ObjectMotionWord> {

    /**
     * Reads a record of hard motion words.
     * @param stream the text stream
     * @throws IOException if the stream cannot be read or has ended
     */
    public SequenceMotionWordsDTW(BufferedReader stream) throws IOException {
        this(stream, ObjectMotionWord::new);
    }

    /**
     * Reads a record of motion words of another kind.
     * @param stream the text stream
     * @param wordParser makes a word from its text form
     * @throws IOException if the stream cannot be read or has ended
     */
    protected SequenceMotionWordsDTW(BufferedReader stream, Function<String, ObjectMotionWord> wordParser) throws IOException {
        super(stream, wordParser);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public float getDistance(LocalAbstractObject obj) {
        return new DTWSequenceDist<List<ObjectMotionWord>>().getDistance(this, (Sequence) obj);
    }

}
