package mcdr.sequence.impl;

import java.io.BufferedReader;
import java.io.IOException;

import mcdr.objects.impl.ObjectMotionWordSoftAssignment;

/**
 * Sequence of soft-assigned motion words compared by DTW over the words' distances.
 */
public class SequenceMotionWordsSoftAssignmentDTW extends SequenceMotionWordsDTW {

    /**
     * Reads a record of soft-assigned motion words.
     * @param stream the text stream
     * @throws IOException if the stream cannot be read or has ended
     */
    public SequenceMotionWordsSoftAssignmentDTW(BufferedReader stream) throws IOException {
        super(stream, ObjectMotionWordSoftAssignment::new);
    }

}
