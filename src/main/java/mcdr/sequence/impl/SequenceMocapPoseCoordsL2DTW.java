package mcdr.sequence.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import mcdr.objects.impl.ObjectMocapPose;
import mcdr.sequence.DTWSequenceDist;
import mcdr.sequence.SequenceMocap;

import messif.objects.LocalAbstractObject;

import smf.sequences.Sequence;

/**
 * Sequence of poses compared by DTW over the L2 distances of the poses' joint coordinates.
 */
public class SequenceMocapPoseCoordsL2DTW extends SequenceMocap<ObjectMocapPose> {

    /**
     * @param poses the poses in frame order
     */
    public SequenceMocapPoseCoordsL2DTW(List<ObjectMocapPose> poses) {
        super(poses);
    }

    /**
     * Reads a sequence record.
     * @param stream the text stream
     * @throws IOException if the stream cannot be read or has ended
     */
    public SequenceMocapPoseCoordsL2DTW(BufferedReader stream) throws IOException {
        super(stream, ObjectMocapPose::new);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public float getDistance(LocalAbstractObject obj) {
        return new DTWSequenceDist<List<ObjectMocapPose>>().getDistance(this, (Sequence) obj);
    }

}
