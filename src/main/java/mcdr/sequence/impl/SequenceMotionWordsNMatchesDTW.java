package mcdr.sequence.impl;

import java.io.BufferedReader;
import java.io.IOException;

import mcdr.objects.impl.ObjectMotionWordNMatches;

/**
 * Sequence of multi-overlay motion words compared by DTW over the words' distances.
 */
public class SequenceMotionWordsNMatchesDTW extends SequenceMotionWordsDTW {

    /**
     * Reads a record of multi-overlay motion words.
     * @param stream the text stream
     * @throws IOException if the stream cannot be read or has ended
     */
    public SequenceMotionWordsNMatchesDTW(BufferedReader stream) throws IOException {
        super(stream, ObjectMotionWordNMatches::new);
    }

}
