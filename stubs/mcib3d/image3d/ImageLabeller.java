package mcib3d.image3d;

import ij.ImagePlus;
import ij.ImageStack;

/**
 * Stand-in for the 3D ImageJ Suite's class of this name (see README): labels the connected
 * components (26-connected) of the non-zero voxels of an image.
 */
public class ImageLabeller {

    private int minSize = 0;

    /** Components of fewer voxels than this are left out. */
    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    /**
     * A 16-bit image where the kept components carry the labels 1..n, in the order in which a
     * scan by slice, row and column first meets them. The flag is not used.
     */
    public ImageInt getLabels(ImageHandler mask, boolean unused) {
        int sx = mask.sizeX, sy = mask.sizeY, sz = mask.sizeZ;
        ImageStack in = mask.getImageStack();
        ImageStack out = ImageStack.create(sx, sy, sz, 16);
        boolean[] seen = new boolean[mask.sizeXYZ];
        int[] component = new int[mask.sizeXYZ];
        int label = 0;
        for (int start = 0; start < seen.length; start++) {
            if (seen[start] || in.getVoxel(start % sx, (start / sx) % sy, start / (sx * sy)) == 0) {
                continue;
            }
            // breadth-first walk of the component; component[] is its queue
            int n = 0;
            component[n++] = start;
            seen[start] = true;
            for (int q = 0; q < n; q++) {
                int x = component[q] % sx, y = (component[q] / sx) % sy, z = component[q] / (sx * sy);
                for (int k = Math.max(z - 1, 0); k <= Math.min(z + 1, sz - 1); k++) {
                    for (int j = Math.max(y - 1, 0); j <= Math.min(y + 1, sy - 1); j++) {
                        for (int i = Math.max(x - 1, 0); i <= Math.min(x + 1, sx - 1); i++) {
                            int index = i + j * sx + k * sx * sy;
                            if (!seen[index] && in.getVoxel(i, j, k) != 0) {
                                seen[index] = true;
                                component[n++] = index;
                            }
                        }
                    }
                }
            }
            if (n < minSize) {
                continue;
            }
            label++;
            for (int q = 0; q < n; q++) {
                out.setVoxel(component[q] % sx, (component[q] / sx) % sy, component[q] / (sx * sy), label);
            }
        }
        ImagePlus res = new ImagePlus("labelled", out);
        res.setCalibration(mask.getCalibration());
        return new ImageInt(res);
    }
}
