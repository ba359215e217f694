package mcib3d.geom;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mcib3d.image3d.ImageHandler;
import mcib3d.image3d.ImageInt;
import mcib3d.image3d.ImageShort;

/**
 * Stand-in for the 3D ImageJ Suite's class of this name (see README): one 3D object as a set of
 * voxels. Positions are in voxels; sizes, areas and distances are in calibrated units.
 */
public class Object3DVoxels {

    private final ArrayList<Voxel3D> voxels;
    private final int value;
    private Calibration cal = new Calibration();

    /** The list itself is the object. */
    public Object3DVoxels(ArrayList<Voxel3D> voxels) {
        this.voxels = voxels;
        this.value = 1;
    }

    /** The voxels of the stack whose value is label (label 0: the background). */
    public Object3DVoxels(ImageStack stack, int label) {
        this.voxels = new ArrayList<Voxel3D>();
        this.value = label;
        for (int z = 0; z < stack.getSize(); z++) {
            for (int y = 0; y < stack.getHeight(); y++) {
                for (int x = 0; x < stack.getWidth(); x++) {
                    if (stack.getVoxel(x, y, z) == label) {
                        voxels.add(new Voxel3D(x, y, z, label));
                    }
                }
            }
        }
    }

    public Object3DVoxels(ImagePlus img, int label) {
        this(img.getImageStack(), label);
        setCalibration(img.getCalibration());
    }

    public Object3DVoxels(ImageHandler img, int label) {
        this(img.getImagePlus(), label);
    }

    public void setCalibration(Calibration cal) {
        this.cal = cal;
    }

    public ArrayList<Voxel3D> getVoxels() {
        return voxels;
    }

    public int getXmin() {
        return (int) bound(0, false);
    }

    public int getXmax() {
        return (int) bound(0, true);
    }

    public int getYmin() {
        return (int) bound(1, false);
    }

    public int getYmax() {
        return (int) bound(1, true);
    }

    public int getZmin() {
        return (int) bound(2, false);
    }

    public int getZmax() {
        return (int) bound(2, true);
    }

    public double getCenterX() {
        return center()[0];
    }

    public double getCenterY() {
        return center()[1];
    }

    public double getCenterZ() {
        return center()[2];
    }

    public double getVolumeUnit() {
        return voxels.size() * cal.pixelWidth * cal.pixelHeight * cal.pixelDepth;
    }

    /** The area of the faces that the object shows to voxels outside it. */
    public double getAreaUnit() {
        Set<Long> inside = positions();
        double area = 0;
        for (Voxel3D v : voxels) {
            int x = (int) v.getX(), y = (int) v.getY(), z = (int) v.getZ();
            area += (open(inside, x - 1, y, z) + open(inside, x + 1, y, z)) * cal.pixelHeight * cal.pixelDepth;
            area += (open(inside, x, y - 1, z) + open(inside, x, y + 1, z)) * cal.pixelWidth * cal.pixelDepth;
            area += (open(inside, x, y, z - 1) + open(inside, x, y, z + 1)) * cal.pixelWidth * cal.pixelHeight;
        }
        return area;
    }

    /** The area of a ball of the same volume over the area: 1 for a perfect ball. */
    public double getSphericity() {
        return Math.cbrt(36 * Math.PI * getVolumeUnit() * getVolumeUnit()) / getAreaUnit();
    }

    /** 36 pi V^2 / A^3: 1 for a perfect ball. */
    public double getCompactness() {
        return Math.pow(getSphericity(), 3);
    }

    /** Longest over middle axis of the moment ellipsoid. */
    public double getMainElongation() {
        double[] l = eigenValues();
        return Math.sqrt(ratio(l[0], l[1]));
    }

    /** Middle over shortest axis of the moment ellipsoid. */
    public double getMedianElongation() {
        double[] l = eigenValues();
        return Math.sqrt(ratio(l[1], l[2]));
    }

    /** The volume over that of the ellipsoid with the same second-order moments. */
    public double getRatioEllipsoid() {
        double[] l = eigenValues();
        return ratio(getVolumeUnit(), 4. / 3. * Math.PI * Math.sqrt(125 * l[0] * l[1] * l[2]));
    }

    /** The volume over that of the bounding box. */
    public double getRatioBox() {
        return getVolumeUnit() / ((getXmax() - getXmin() + 1) * cal.pixelWidth
                * (getYmax() - getYmin() + 1) * cal.pixelHeight * (getZmax() - getZmin() + 1) * cal.pixelDepth);
    }

    /**
     * The three invariants of the scale-free second-order moment tensor (trace, sum of principal
     * minors, determinant), then the scale-free radial moments of orders 3 and 4.
     */
    public double[] getMoments3D() {
        double[] l = scaleFreeEigenValues();
        return new double[]{l[0] + l[1] + l[2], l[0] * l[1] + l[1] * l[2] + l[0] * l[2], l[0] * l[1] * l[2],
            radialMoment(3), radialMoment(4)};
    }

    /** The scale-free eigenvalues of the second-order moment tensor, then their ratios. */
    public double[] getGeometricInvariants() {
        double[] l = scaleFreeEigenValues();
        return new double[]{l[0], l[1], l[2], ratio(l[1], l[0]), ratio(l[2], l[0]), ratio(l[2], l[1])};
    }

    /** Radial moments of orders 1, 3, 4, 5 and 6 over the power of the second that has their unit. */
    public double[] getHomogeneousInvariants() {
        double r2 = radialMoment(2);
        int[] orders = {1, 3, 4, 5, 6};
        double[] res = new double[orders.length];
        for (int i = 0; i < orders.length; i++) {
            res[i] = radialMoment(orders[i]) / Math.pow(r2, orders[i] / 2.);
        }
        return res;
    }

    /** Mean distance from the surface voxels to the centre. */
    public double getDistCenterMean() {
        return surfaceDistances()[0];
    }

    /** Standard deviation of the distance from the surface voxels to the centre. */
    public double getDistCenterSigma() {
        return surfaceDistances()[1];
    }

    /** The percentage of this object's voxels that other has too. */
    public double pcColoc(Object3DVoxels other) {
        Set<Long> theirs = other.positions();
        int common = 0;
        for (Voxel3D v : voxels) {
            if (theirs.contains(key((int) v.getX(), (int) v.getY(), (int) v.getZ()))) {
                common++;
            }
        }
        return 100.0 * common / voxels.size();
    }

    /** An image reaching to the object's far corner, holding the object's value at its voxels. */
    public ImageInt getLabelImage() {
        ImageShort res = new ImageShort("label", getXmax() + 1, getYmax() + 1, getZmax() + 1);
        res.draw(this, value);
        res.setCalibration(cal);
        return res;
    }

    private double bound(int axis, boolean max) {
        double res = max ? -Double.MAX_VALUE : Double.MAX_VALUE;
        for (Voxel3D v : voxels) {
            double c = coordinate(v, axis);
            res = max ? Math.max(res, c) : Math.min(res, c);
        }
        return res;
    }

    private static double coordinate(Voxel3D v, int axis) {
        return axis == 0 ? v.getX() : axis == 1 ? v.getY() : v.getZ();
    }

    private double[] center() {
        double[] c = new double[3];
        for (Voxel3D v : voxels) {
            for (int a = 0; a < 3; a++) {
                c[a] += coordinate(v, a) / voxels.size();
            }
        }
        return c;
    }

    private double[] size() {
        return new double[]{cal.pixelWidth, cal.pixelHeight, cal.pixelDepth};
    }

    /** The eigenvalues, largest first, of the calibrated covariance of the voxel positions. */
    private double[] eigenValues() {
        double[] c = center(), s = size();
        double[][] m = new double[3][3];
        for (Voxel3D v : voxels) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    m[a][b] += (coordinate(v, a) - c[a]) * s[a] * (coordinate(v, b) - c[b]) * s[b] / voxels.size();
                }
            }
        }
        // roots of the characteristic polynomial of a symmetric 3x3 matrix
        double p1 = m[0][1] * m[0][1] + m[0][2] * m[0][2] + m[1][2] * m[1][2];
        double q = (m[0][0] + m[1][1] + m[2][2]) / 3;
        double p2 = Math.pow(m[0][0] - q, 2) + Math.pow(m[1][1] - q, 2) + Math.pow(m[2][2] - q, 2) + 2 * p1;
        double p = Math.sqrt(p2 / 6);
        if (p == 0) {
            return new double[]{q, q, q};
        }
        double[][] b = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                b[i][j] = (m[i][j] - (i == j ? q : 0)) / p;
            }
        }
        double r = (b[0][0] * (b[1][1] * b[2][2] - b[1][2] * b[2][1]) - b[0][1] * (b[1][0] * b[2][2] - b[1][2] * b[2][0])
                + b[0][2] * (b[1][0] * b[2][1] - b[1][1] * b[2][0])) / 2;
        double phi = Math.acos(Math.max(-1, Math.min(1, r))) / 3;
        double l1 = q + 2 * p * Math.cos(phi);
        double l3 = q + 2 * p * Math.cos(phi + 2 * Math.PI / 3);
        double[] l = {l1, 3 * q - l1 - l3, l3};
        java.util.Arrays.sort(l);
        return new double[]{l[2], l[1], l[0]};
    }

    /** The eigenvalues over the volume to the power 2/3, so that they are free of scale. */
    private double[] scaleFreeEigenValues() {
        double[] l = eigenValues();
        double unit = Math.pow(getVolumeUnit(), 2. / 3.);
        return new double[]{l[0] / unit, l[1] / unit, l[2] / unit};
    }

    /** a / b, or NaN where b is 0 and the ratio is undefined. */
    private static double ratio(double a, double b) {
        return b == 0 ? Double.NaN : a / b;
    }

    /** The mean k-th power of the calibrated distance from the voxels to the centre, free of scale. */
    private double radialMoment(int k) {
        double[] c = center();
        double sum = 0;
        for (Voxel3D v : voxels) {
            sum += Math.pow(distance(v, c), k) / voxels.size();
        }
        return sum / Math.pow(getVolumeUnit(), k / 3.);
    }

    private double distance(Voxel3D v, double[] c) {
        double[] s = size();
        double d = 0;
        for (int a = 0; a < 3; a++) {
            d += Math.pow((coordinate(v, a) - c[a]) * s[a], 2);
        }
        return Math.sqrt(d);
    }

    /** Mean and standard deviation of the distance from the surface voxels to the centre. */
    private double[] surfaceDistances() {
        Set<Long> inside = positions();
        double[] c = center();
        double sum = 0, sum2 = 0;
        int n = 0;
        for (Voxel3D v : voxels) {
            int x = (int) v.getX(), y = (int) v.getY(), z = (int) v.getZ();
            if (open(inside, x - 1, y, z) + open(inside, x + 1, y, z) + open(inside, x, y - 1, z)
                    + open(inside, x, y + 1, z) + open(inside, x, y, z - 1) + open(inside, x, y, z + 1) > 0) {
                double d = distance(v, c);
                sum += d;
                sum2 += d * d;
                n++;
            }
        }
        double mean = sum / n;
        return new double[]{mean, Math.sqrt(Math.max(0, sum2 / n - mean * mean))};
    }

    private Set<Long> positions() {
        Set<Long> res = new HashSet<Long>();
        for (Voxel3D v : voxels) {
            res.add(key((int) v.getX(), (int) v.getY(), (int) v.getZ()));
        }
        return res;
    }

    private static long key(int x, int y, int z) {
        return ((long) (x + 1) << 42) | ((long) (y + 1) << 21) | (z + 1);
    }

    /** 1 when (x, y, z) is not in the object, else 0. */
    private static int open(Set<Long> inside, int x, int y, int z) {
        return inside.contains(key(x, y, z)) ? 0 : 1;
    }
}
