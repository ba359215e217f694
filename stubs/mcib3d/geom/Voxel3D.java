package mcib3d.geom;

/**
 * Stand-in for the 3D ImageJ Suite's class of this name (see README): one voxel, its position in
 * voxels and its value.
 */
public class Voxel3D {

    private final double x, y, z, value;

    public Voxel3D(double x, double y, double z, double value) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.value = value;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getValue() {
        return value;
    }
}
