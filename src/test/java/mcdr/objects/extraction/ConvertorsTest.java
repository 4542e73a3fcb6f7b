/*
 * Builds a random 25-frame pose sequence and runs copies of it through the convertor chains that
 * CaffeObjectMotionImageSocketExtractor.createSequenceConvertors builds. It then checks the frames
 * kept, the root position and the bone lengths, and, with one more flag set, the scaling of the
 * pose.
 */
package mcdr.objects.extraction;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import mcdr.objects.impl.ObjectMocapPose;
import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.sequence.KinematicTree;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;

import messif.objects.keys.AbstractObjectKey;

public class ConvertorsTest {

    /**
     * Euclidean distance between the first three coordinates of two joints; against a zero vector
     * it gives a joint's distance from the origin.
     */
    private static float length(float[] a, float[] b) {
        return (float) Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    @Test
    public void normalisationAsShinglesExperimentsAsksForIt() throws Exception {
        // The fixed seed gives the same poses on every run.
        Random random = new Random(1);
        List<ObjectMocapPose> poses = new ArrayList<>();
        for (int f = 0; f < 25; f++) {
            float[][] joints = new float[31][3];
            for (float[] joint : joints) {
                for (int c = 0; c < 3; c++) {
                    // Coordinates lie in [100, 150), far from the origin, so the centring checked
                    // below has to move them.
                    joint[c] = 100 + random.nextFloat() * 50;
                }
            }
            poses.add(new ObjectMocapPose(joints));
        }
        SequenceMocapPoseCoordsL2DTW seq = new SequenceMocapPoseCoordsL2DTW(poses);
        seq.setObjectKey(new AbstractObjectKey("3101_11_0_0"));

        List<SequenceMocapConvertor<SequenceMocap<?>>> positionAndSkeleton = CaffeObjectMotionImageSocketExtractor.createSequenceConvertors(
                SequenceMocapPoseCoordsL2DTW.class, 120, 12, true, false, true, false, false, KinematicTree.BONE_LENGTH_MAP_HDM05, KinematicTree.KINEMATIC_TREE_VICON);
        SequenceMocap<?> normalized = CaffeObjectMotionImageSocketExtractor.normalizeSequence(seq.duplicate(), positionAndSkeleton);
        // Of the 25 frames, frames 0, 10 and 20 remain.
        assertEquals("every 10th frame is kept", 3, normalized.getObjectCount());
        assertEquals("3101_11_0_0", normalized.getLocatorURI());
        float[][] joints = normalized.getObject(1).getJointCoordinates();
        assertEquals(0f, length(joints[0], new float[3]), 1e-4f);
        for (int[] bone : KinematicTree.KINEMATIC_TREE_VICON) {
            // Each bone's length must equal the HDM05 length stored for its child joint, bone[1].
            assertEquals(KinematicTree.BONE_LENGTH_MAP_HDM05.get(bone[1]), length(joints[bone[0]], joints[bone[1]]), 1e-3f);
        }
        // The original's root coordinate in frame 10 must still lie in [50, 150], which a centred
        // pose near 0 would not.
        assertEquals("the given sequence is a copy", 100f, seq.getObject(10).getJointCoordinates()[0][0], 50f);

        SequenceMocap<?> sized = CaffeObjectMotionImageSocketExtractor.normalizeSequence(seq.duplicate(), CaffeObjectMotionImageSocketExtractor.createSequenceConvertors(
                SequenceMocapPoseCoordsL2DTW.class, 120, 12, true, false, true, false, true, KinematicTree.BONE_LENGTH_MAP_HDM05, KinematicTree.KINEMATIC_TREE_VICON));
        float largest = 0;
        for (float[] joint : sized.getObject(2).getJointCoordinates()) {
            largest = Math.max(largest, length(joint, new float[3]));
        }
        // With the fifth flag set to true, the pose is scaled so that its farthest joint lies at
        // distance 1 from the origin.
        assertEquals(1f, largest, 1e-5f);
    }

}
