package mcdr.sequence;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import mcdr.objects.impl.ObjectMocapPose;

import messif.objects.impl.MetaObjectArray;
import messif.objects.keys.AbstractObjectKey;

import smf.sequences.Sequence;

/**
 * Sequence of skeleton poses, one for each frame. In a data file its record is
 * the "#objectKey" line, a line "frameCount;jointCount", and then one line for
 * each frame with the pose's text form (joints separated by ";", each "x,y,z").
 *
 * @param <O> type of the poses
 */
public abstract class SequenceMocap<O extends ObjectMocapPose> extends MetaObjectArray implements Sequence<List<O>> {

    /**
     * The poses in frame order.
     */
    protected List<O> poses;

    /**
     * @param poses the poses in frame order
     */
    protected SequenceMocap(List<O> poses) {
        this.poses = new ArrayList<>(poses);
    }

    /**
     * Reads a sequence record.
     * @param stream the text stream
     * @param poseParser makes a pose from its text form
     * @throws IOException if the stream cannot be read or has ended
     */
    protected SequenceMocap(BufferedReader stream, Function<String, O> poseParser) throws IOException {
        super(stream);
        String header = stream.readLine();
        if (header == null) {
            throw new EOFException("No poses for " + getLocatorURI());
        }
        int frameCount = Integer.parseInt(header.split(";")[0].trim());
        poses = new ArrayList<>(frameCount);
        for (int i = 0; i < frameCount; i++) {
            String line = stream.readLine();
            if (line == null) {
                throw new EOFException("Sequence " + getLocatorURI() + " ends after " + i + " frames");
            }
            poses.add(poseParser.apply(line));
        }
    }

    @Override
    public int getObjectCount() {
        return poses.size();
    }

    @Override
    public O getObject(int index) {
        return poses.get(index);
    }

    @Override
    public int getSequenceLength() {
        return poses.size();
    }

    @Override
    public List<O> getSubsequenceData(int from, int to) {
        return new ArrayList<>(poses.subList(from, to));
    }

    @Override
    public float getPiecewiseDist(int piece, Sequence<List<O>> other, int otherPiece) {
        return poses.get(piece).getDistance(((MetaObjectArray) other).getObject(otherPiece));
    }

    /**
     * @return the part of the locator before its first "_"
     */
    public String getSequenceId() {
        return getLocatorURI().split("_")[0];
    }

    /**
     * @return the locator of the sequence
     */
    public String getOriginalSequenceLocator() {
        return getLocatorURI();
    }

    /**
     * @return copy of the sequence, with the same locator, whose poses can be changed apart from this one's
     */
    @SuppressWarnings("unchecked")
    public SequenceMocap<O> duplicate() {
        List<O> copiedPoses = new ArrayList<>(poses.size());
        for (O pose : poses) {
            copiedPoses.add((O) pose.duplicate());
        }
        try {
            SequenceMocap<O> rtv = getClass().getConstructor(List.class).newInstance(copiedPoses);
            rtv.setObjectKey(new AbstractObjectKey(getLocatorURI()));
            return rtv;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getClass() + " has no public constructor taking a List", e);
        }
    }

}
