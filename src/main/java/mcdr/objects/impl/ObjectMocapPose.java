package mcdr.objects.impl;

import messif.objects.LocalAbstractObject;

/**
 * Skeleton pose: the x, y and z coordinates of each joint. Its text form is the
 * joints separated by ";", each "x,y,z".
 */
public class ObjectMocapPose extends LocalAbstractObject {

    /**
     * Coordinates of the joints, [joint][x, y, z].
     */
    private final float[][] jointCoordinates;

    /**
     * @param jointCoordinates coordinates of the joints, [joint][x, y, z]
     */
    public ObjectMocapPose(float[][] jointCoordinates) {
        this.jointCoordinates = jointCoordinates;
    }

    /**
     * Creates a pose from its text form.
     * @param text the joints separated by ";", each "x,y,z"
     */
    public ObjectMocapPose(String text) {
        String[] joints = text.trim().split(";");
        jointCoordinates = new float[joints.length][3];
        for (int i = 0; i < joints.length; i++) {
            String[] coords = joints[i].split(",");
            for (int c = 0; c < 3; c++) {
                jointCoordinates[i][c] = Float.parseFloat(coords[c].trim());
            }
        }
    }

    /**
     * @return coordinates of the joints, [joint][x, y, z]
     */
    public float[][] getJointCoordinates() {
        return jointCoordinates;
    }

    /**
     * @return L2 distance of the two poses' joint coordinates
     */
    @Override
    public float getDistance(LocalAbstractObject obj) {
        float[][] other = ((ObjectMocapPose) obj).jointCoordinates;
        double sum = 0;
        for (int j = 0; j < jointCoordinates.length; j++) {
            for (int c = 0; c < 3; c++) {
                double diff = jointCoordinates[j][c] - other[j][c];
                sum += diff * diff;
            }
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * @return copy of the pose with its own coordinates
     */
    public ObjectMocapPose duplicate() {
        float[][] coords = new float[jointCoordinates.length][];
        for (int j = 0; j < coords.length; j++) {
            coords[j] = jointCoordinates[j].clone();
        }
        return new ObjectMocapPose(coords);
    }

}
