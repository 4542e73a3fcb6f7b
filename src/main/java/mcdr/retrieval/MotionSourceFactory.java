/*
 * Keeps a map from source id to MotionDataSource, filled in the constructor with one dataset whose
 * id is also its key; getMotionSource hands out the stored instance, so every caller asking for
 * the same id shares one object.
 */
package mcdr.retrieval;

import java.util.HashMap;
import java.util.Map;

public class MotionSourceFactory {

    private Map<String, MotionDataSource> availableSources = new HashMap<>();

    public MotionSourceFactory() {

        // The hard-word templates carry one %d and the soft action template three, matching the
        // format calls of MotionDataSource; soft sequences, both multi-overlay templates and the
        // ignored categories are left null.
        availableSources.put("PKU-MMD-129", new MotionDataSource("PKU-MMD-129",
                "y:/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/actions-single-subject-all-POS.data",
                "y:/datasets/mocap/PKU-MMD/skeleton3D/sequences/messif/sequences-single-subject-all-POS.data",
                "y:/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/motion_words/actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-%d.data", // hard MW actions
                "y:/datasets/mocap/PKU-MMD/skeleton3D/sequences/motion_words/sequences_singlesubject-segment20_shift4_initialshift0-coords_normPOS-fps30/kmeans-%d.data", // hard MW sequences
                "y:/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/motion_words/actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-%d-softD%d+ K%d.data", // soft MW actions
                null, // soft MW sequences
                null, // multi-overlay MW actions
                null, // multi-overlay MW sequences
                null, // no ignored categories
                "y:/datasets/mocap/PKU-MMD/meta/original/selectedQueryLocators.txt",
                "y:/datasets/mocap/PKU-MMD/meta/original/ground_truth-sequence_actions.txt"));
    }

    public MotionDataSource getMotionSource(String id) {
        // Unknown ids throw IllegalArgumentException naming the id instead of returning null.
        if (!availableSources.containsKey(id)) {
            throw new IllegalArgumentException("Motion source with id " + id + " has not been defined.");
        }
        return availableSources.get(id);
    }

}
