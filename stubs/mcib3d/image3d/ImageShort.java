package mcib3d.image3d;

import ij.ImagePlus;
import ij.ImageStack;

/**
 * Stand-in for the 3D ImageJ Suite's class of this name (see README): a 16-bit 3D image.
 */
public class ImageShort extends ImageInt {

    /** A 16-bit image of zeros. */
    public ImageShort(String title, int sizeX, int sizeY, int sizeZ) {
        super(new ImagePlus(title, ImageStack.create(sizeX, sizeY, sizeZ, 16)));
    }

    /**
     * Copies src into this image with its origin at (x0, y0, z0); voxels outside are left out.
     * The flag is not used.
     */
    public void insert(ImageHandler src, int x0, int y0, int z0, boolean unused) {
        ImageStack from = src.getImageStack();
        for (int z = 0; z < src.sizeZ; z++) {
            for (int y = 0; y < src.sizeY; y++) {
                for (int x = 0; x < src.sizeX; x++) {
                    stack.setVoxel(x + x0, y + y0, z + z0, from.getVoxel(x, y, z));
                }
            }
        }
    }
}
