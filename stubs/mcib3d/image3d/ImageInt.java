package mcib3d.image3d;

import ij.ImagePlus;
import ij.ImageStack;

import mcib3d.utils.ArrayUtil;

/**
 * Stand-in for the 3D ImageJ Suite's class of this name (see README): a 3D image of integer
 * values, such as a label image.
 */
public class ImageInt extends ImageHandler {

    protected ImageInt(ImagePlus img) {
        super(img);
    }

    public static ImageInt wrap(ImagePlus img) {
        return new ImageInt(img);
    }

    public static ImageInt wrap(ImageStack stack) {
        return new ImageInt(new ImagePlus("", stack));
    }

    @Override
    public ImageInt duplicate() {
        return (ImageInt) super.duplicate();
    }

    /** True when some voxel equals v. */
    public boolean hasOneValueInt(int v) {
        for (int z = 1; z <= sizeZ; z++) {
            for (int i = 0; i < sizeX * sizeY; i++) {
                if (stack.getProcessor(z).getf(i) == v) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The values of the voxels of the 3x3x3 block around (x, y, z) that lie in the image. */
    public ArrayUtil getNeighborhood3x3x3(int x, int y, int z) {
        double[] values = new double[27];
        int n = 0;
        for (int k = z - 1; k <= z + 1; k++) {
            for (int j = y - 1; j <= y + 1; j++) {
                for (int i = x - 1; i <= x + 1; i++) {
                    if (i >= 0 && j >= 0 && k >= 0 && i < sizeX && j < sizeY && k < sizeZ) {
                        values[n++] = stack.getVoxel(i, j, k);
                    }
                }
            }
        }
        return new ArrayUtil(java.util.Arrays.copyOf(values, n));
    }
}
