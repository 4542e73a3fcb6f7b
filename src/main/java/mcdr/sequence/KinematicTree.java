package mcdr.sequence;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Skeleton layouts used when preprocessing pose sequences. The skeleton has the
 * 31 joints of the ASF/Vicon layout, in this order: 0 root, 1 lhipjoint,
 * 2 lfemur, 3 ltibia, 4 lfoot, 5 ltoes, 6 rhipjoint, 7 rfemur, 8 rtibia,
 * 9 rfoot, 10 rtoes, 11 lowerback, 12 upperback, 13 thorax, 14 lowerneck,
 * 15 upperneck, 16 head, 17 lclavicle, 18 lhumerus, 19 lradius, 20 lwrist,
 * 21 lhand, 22 lfingers, 23 lthumb, 24 rclavicle, 25 rhumerus, 26 rradius,
 * 27 rwrist, 28 rhand, 29 rfingers, 30 rthumb.
 */
public final class KinematicTree {

    /**
     * Bones of the Vicon skeleton as {parent joint, child joint} pairs, listed
     * so that each parent comes before its children; the root is joint 0.
     */
    public static final int[][] KINEMATIC_TREE_VICON = {
        {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5},
        {0, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 10},
        {0, 11}, {11, 12}, {12, 13}, {13, 14}, {14, 15}, {15, 16},
        {13, 17}, {17, 18}, {18, 19}, {19, 20}, {20, 21}, {21, 22}, {20, 23},
        {13, 24}, {24, 25}, {25, 26}, {26, 27}, {27, 28}, {28, 29}, {27, 30}
    };

    /**
     * Length in centimetres of each bone of {@link #KINEMATIC_TREE_VICON},
     * keyed by the bone's child joint. These are approximate lengths of an
     * adult skeleton, meant for normalisation only: the real measured values
     * of the HDM05 actors are not available here.
     */
    public static final Map<Integer, Float> BONE_LENGTH_MAP_HDM05 = createBoneLengthMapHDM05();

    private KinematicTree() {
    }

    private static Map<Integer, Float> createBoneLengthMapHDM05() {
        Map<Integer, Float> lengths = new HashMap<>();
        // legs: hip joint, thigh, shin, foot, toes
        lengths.put(1, 10f);
        lengths.put(2, 42f);
        lengths.put(3, 41f);
        lengths.put(4, 14f);
        lengths.put(5, 6f);
        lengths.put(6, 10f);
        lengths.put(7, 42f);
        lengths.put(8, 41f);
        lengths.put(9, 14f);
        lengths.put(10, 6f);
        // spine, neck and head
        lengths.put(11, 11f);
        lengths.put(12, 11f);
        lengths.put(13, 11f);
        lengths.put(14, 8f);
        lengths.put(15, 7f);
        lengths.put(16, 8f);
        // arms: clavicle, upper arm, forearm, wrist, hand, fingers, thumb
        lengths.put(17, 16f);
        lengths.put(18, 28f);
        lengths.put(19, 25f);
        lengths.put(20, 3f);
        lengths.put(21, 8f);
        lengths.put(22, 6f);
        lengths.put(23, 6f);
        lengths.put(24, 16f);
        lengths.put(25, 28f);
        lengths.put(26, 25f);
        lengths.put(27, 3f);
        lengths.put(28, 8f);
        lengths.put(29, 6f);
        lengths.put(30, 6f);
        return Collections.unmodifiableMap(lengths);
    }

}
