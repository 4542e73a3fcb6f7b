package mcdr.objects.extraction;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mcdr.objects.impl.ObjectMocapPose;
import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.sequence.SequenceMocap;

import messif.objects.keys.AbstractObjectKey;
import messif.utility.reflection.NoSuchInstantiatorException;

/**
 * Extractor of motion features from skeleton sequences. Of this extractor only
 * the two static preprocessing helpers that the project's programs call are
 * here: {@link #createSequenceConvertors} builds the preprocessing steps and
 * {@link #normalizeSequence} applies them to a sequence.
 */
public class CaffeObjectMotionImageSocketExtractor {

    /**
     * Creates the preprocessing steps of skeleton sequences. The first step
     * reduces the frame rate; after it come the normalisations whose flags are
     * true, in the order of the flags:
     * <ol>
     * <li>positionNormalization: each pose is moved so that its root joint
     * (joint 0) is at the origin;</li>
     * <li>rotationNormalization: each pose is rotated about the vertical (y)
     * axis through its root joint so that the line from the left hip (joint 1)
     * to the right hip (joint 6), seen from above, points along the positive x
     * axis; a pose whose hips are at the same place seen from above is kept;</li>
     * <li>skeletonNormalization: walking the kinematic tree from the root, each
     * bone is rescaled to its length in the bone length map, keeping its
     * direction, and its child joint (with the joints below it) is moved
     * accordingly; the root stays in place and a bone of zero length stays
     * zero;</li>
     * <li>floorNormalization: the whole sequence is shifted vertically so that
     * its lowest joint over all frames lies at y = 0;</li>
     * <li>sizeNormalization: each pose is scaled about its root joint so that
     * its largest joint distance from the root is 1; a pose with all joints at
     * the root is kept.</li>
     * </ol>
     * The normalisations change the poses of the sequence they are given.
     *
     * @param origSeqClass class of the sequences to convert; the frame-rate
     *        reduction creates its shorter sequence by this class's public
     *        constructor taking a {@link List} of poses
     * @param originalFpsRate frames per second of the original sequences
     * @param reducedFpsRate frames per second after the reduction; every
     *        ({@code originalFpsRate / reducedFpsRate})-th frame is kept,
     *        starting with the first one, and the locator is kept
     * @param positionNormalization whether to move each pose's root joint to the origin
     * @param rotationNormalization whether to turn each pose so that its hips lie along the x axis
     * @param skeletonNormalization whether to rescale each bone to its length in {@code boneLengthMap}
     * @param floorNormalization whether to shift the sequence so that its lowest joint is at y = 0
     * @param sizeNormalization whether to scale each pose so that its farthest joint is at distance 1 from the root
     * @param boneLengthMap length of each bone keyed by its child joint, used
     *        when {@code skeletonNormalization} is true
     * @param kinematicTree bones as {parent joint, child joint} pairs, each
     *        parent before its children, rooted at joint 0; used when
     *        {@code skeletonNormalization} is true
     * @return the steps in the order they are to be applied
     * @throws NoSuchInstantiatorException if {@code origSeqClass} has no public
     *         constructor taking a {@link List}
     */
    public static List<SequenceMocapConvertor<SequenceMocap<?>>> createSequenceConvertors(
            Class<? extends SequenceMocap<?>> origSeqClass, int originalFpsRate, int reducedFpsRate,
            boolean positionNormalization, boolean rotationNormalization, boolean skeletonNormalization,
            boolean floorNormalization, boolean sizeNormalization,
            Map<Integer, Float> boneLengthMap, int[][] kinematicTree) throws NoSuchInstantiatorException {
        Constructor<? extends SequenceMocap<?>> constructor;
        try {
            constructor = origSeqClass.getConstructor(List.class);
        } catch (NoSuchMethodException e) {
            throw new NoSuchInstantiatorException(origSeqClass.getName() + " has no public constructor taking a List");
        }

        int step = originalFpsRate / reducedFpsRate;
        List<SequenceMocapConvertor<SequenceMocap<?>>> convertors = new ArrayList<>();
        convertors.add(sequence -> reduceFrames(sequence, step, constructor));
        if (positionNormalization) {
            convertors.add(CaffeObjectMotionImageSocketExtractor::normalizePosition);
        }
        if (rotationNormalization) {
            convertors.add(CaffeObjectMotionImageSocketExtractor::normalizeRotation);
        }
        if (skeletonNormalization) {
            convertors.add(sequence -> normalizeSkeleton(sequence, boneLengthMap, kinematicTree));
        }
        if (floorNormalization) {
            convertors.add(CaffeObjectMotionImageSocketExtractor::normalizeFloor);
        }
        if (sizeNormalization) {
            convertors.add(CaffeObjectMotionImageSocketExtractor::normalizeSize);
        }
        return convertors;
    }

    /**
     * Applies the preprocessing steps to a sequence.
     *
     * @param sequence the sequence to convert; its poses may be changed
     * @param convertors the steps, applied in list order; null means no change
     * @return the converted sequence
     */
    public static SequenceMocap<?> normalizeSequence(SequenceMocap<?> sequence, List<SequenceMocapConvertor<SequenceMocap<?>>> convertors) {
        if (convertors == null) {
            return sequence;
        }
        SequenceMocap<?> rtv = sequence;
        for (SequenceMocapConvertor<SequenceMocap<?>> convertor : convertors) {
            rtv = convertor.convert(rtv);
        }
        return rtv;
    }

    /**
     * Keeps every step-th frame, starting with the first one, in a new sequence
     * with the same locator; the kept poses are shared with the given sequence.
     */
    private static SequenceMocap<?> reduceFrames(SequenceMocap<?> sequence, int step, Constructor<? extends SequenceMocap<?>> constructor) {
        List<ObjectMocapPose> keptPoses = new ArrayList<>();
        for (int i = 0; i < sequence.getObjectCount(); i += step) {
            keptPoses.add(sequence.getObject(i));
        }
        SequenceMocap<?> rtv;
        try {
            rtv = constructor.newInstance(keptPoses);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + constructor.getDeclaringClass().getName(), e);
        }
        rtv.setObjectKey(new AbstractObjectKey(sequence.getLocatorURI()));
        return rtv;
    }

    /**
     * Moves each pose so that its root joint is at the origin.
     */
    private static SequenceMocap<?> normalizePosition(SequenceMocap<?> sequence) {
        for (int f = 0; f < sequence.getObjectCount(); f++) {
            float[][] coords = sequence.getObject(f).getJointCoordinates();
            float[] root = coords[0].clone();
            for (float[] joint : coords) {
                for (int c = 0; c < 3; c++) {
                    joint[c] -= root[c];
                }
            }
        }
        return sequence;
    }

    /**
     * Rotates each pose about the vertical axis through its root joint so that
     * the left-hip to right-hip line, seen from above, points along +x.
     */
    private static SequenceMocap<?> normalizeRotation(SequenceMocap<?> sequence) {
        for (int f = 0; f < sequence.getObjectCount(); f++) {
            float[][] coords = sequence.getObject(f).getJointCoordinates();
            double dx = coords[6][0] - coords[1][0];
            double dz = coords[6][2] - coords[1][2];
            if (dx == 0 && dz == 0) {
                continue;
            }
            double angle = Math.atan2(dz, dx);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            float rootX = coords[0][0];
            float rootZ = coords[0][2];
            for (float[] joint : coords) {
                double x = joint[0] - rootX;
                double z = joint[2] - rootZ;
                joint[0] = (float) (rootX + x * cos + z * sin);
                joint[2] = (float) (rootZ - x * sin + z * cos);
            }
        }
        return sequence;
    }

    /**
     * Rescales each bone of each pose to its length in the map, keeping its
     * direction, walking the tree from the root.
     */
    private static SequenceMocap<?> normalizeSkeleton(SequenceMocap<?> sequence, Map<Integer, Float> boneLengthMap, int[][] kinematicTree) {
        for (int f = 0; f < sequence.getObjectCount(); f++) {
            float[][] coords = sequence.getObject(f).getJointCoordinates();
            float[][] original = new float[coords.length][];
            for (int j = 0; j < coords.length; j++) {
                original[j] = coords[j].clone();
            }
            for (int[] bone : kinematicTree) {
                int parent = bone[0];
                int child = bone[1];
                double[] direction = new double[3];
                double length = 0;
                for (int c = 0; c < 3; c++) {
                    direction[c] = original[child][c] - original[parent][c];
                    length += direction[c] * direction[c];
                }
                length = Math.sqrt(length);
                double scale = length == 0 ? 0 : boneLengthMap.get(child) / length;
                for (int c = 0; c < 3; c++) {
                    coords[child][c] = (float) (coords[parent][c] + direction[c] * scale);
                }
            }
        }
        return sequence;
    }

    /**
     * Shifts the whole sequence vertically so that its lowest joint is at y = 0.
     */
    private static SequenceMocap<?> normalizeFloor(SequenceMocap<?> sequence) {
        float lowest = Float.POSITIVE_INFINITY;
        for (int f = 0; f < sequence.getObjectCount(); f++) {
            for (float[] joint : sequence.getObject(f).getJointCoordinates()) {
                lowest = Math.min(lowest, joint[1]);
            }
        }
        for (int f = 0; f < sequence.getObjectCount(); f++) {
            for (float[] joint : sequence.getObject(f).getJointCoordinates()) {
                joint[1] -= lowest;
            }
        }
        return sequence;
    }

    /**
     * Scales each pose about its root joint so that its largest joint distance
     * from the root is 1.
     */
    private static SequenceMocap<?> normalizeSize(SequenceMocap<?> sequence) {
        for (int f = 0; f < sequence.getObjectCount(); f++) {
            float[][] coords = sequence.getObject(f).getJointCoordinates();
            float[] root = coords[0].clone();
            double largest = 0;
            for (float[] joint : coords) {
                double sum = 0;
                for (int c = 0; c < 3; c++) {
                    double diff = joint[c] - root[c];
                    sum += diff * diff;
                }
                largest = Math.max(largest, Math.sqrt(sum));
            }
            if (largest == 0) {
                continue;
            }
            for (float[] joint : coords) {
                for (int c = 0; c < 3; c++) {
                    joint[c] = (float) (root[c] + (joint[c] - root[c]) / largest);
                }
            }
        }
        return sequence;
    }

}
