/*
 * Immutable record of how motion data are represented: the representation kind plus frame-rate and
 * segmentation settings, each set once by the constructor and returned by a getter without checks
 * or derived values.
 */
package mcdr.retrieval;

public class MotionRepresentationModel {

    /**
     * Plain constants with no attached behaviour; any choice between them is made by the code that
     * reads the type.
     */
    public static enum MOTION_REPRESENTATION_TYPE {
        SKELETON,
        HARD_MW,
        SOFT_MW,
        MULTI_OVERLAY_MW;
    }

    public static enum MOTION_OBJECT_TYPE {
        ACTION,
        SEQUENCE;
    }

    private final MOTION_REPRESENTATION_TYPE motionRepresentationType;
    
    private final int originalFPS;

    /**
     * FPS of the skeleton data that are currently used.
     */
    private final int currentFPS;

    /**
     * Size of the segment used to construct the object.
     */
    private final int segmentSize;

    /**
     * Shift ratio between the neighboring windows that defines overlay between them.
     */
    private final float segmentShiftRatio;

    /**
     * Like the other settings it is stored as given; no check ties it to segmentSize or the shift
     * ratio, and negative values are kept.
     */
    private final int initialShift;

    public MotionRepresentationModel(MOTION_REPRESENTATION_TYPE motionRepresentationType, int originalFPS, int currentFPS, int segmentSize, float segmentShiftRatio, int initialShift) {
        this.motionRepresentationType = motionRepresentationType;
        this.originalFPS = originalFPS;
        this.currentFPS = currentFPS;
        this.segmentSize = segmentSize;
        this.segmentShiftRatio = segmentShiftRatio;
        this.initialShift = initialShift;
    }

    public int getCurrentFPS() {
        return currentFPS;
    }

    public int getInitialShift() {
        return initialShift;
    }

    public MOTION_REPRESENTATION_TYPE getMotionRepresentationType() {
        return motionRepresentationType;
    }

    public int getOriginalFPS() {
        return originalFPS;
    }

    public float getSegmentShiftRatio() {
        return segmentShiftRatio;
    }

    public int getSegmentSize() {
        return segmentSize;
    }

}
