package mcib3d.image3d.processing;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Filters3D;

import mcib3d.image3d.ImageHandler;

/**
 * Stand-in for the 3D ImageJ Suite's class of this name (see README): 3D filters over an
 * ellipsoidal neighbourhood of radii rx, ry, rz. Mean, median and maximum are ImageJ's own
 * Filters3D.
 */
public class FastFilters3D {

    public static final int MEAN = 0, MEDIAN = 1, MAXLOCAL = 4, ADAPTIVE = 10;

    /**
     * Returns a new image: MEAN, MEDIAN, MAXLOCAL (a voxel keeps its value where it is the
     * maximum of its neighbourhood, else 0) or ADAPTIVE (an edge-preserving smoothing: each voxel
     * moves towards the local mean by as much as the local variance is made of noise, the noise
     * being the mean local variance). The last two arguments are not used.
     */
    public static ImageHandler filterImage(ImageHandler img, int filter, float rx, float ry, float rz, int nbcpus, boolean showStatus) {
        ImageStack in = img.getImageStack();
        ImageStack res;
        if (filter == MEAN) {
            res = Filters3D.filter(in, Filters3D.MEAN, rx, ry, rz);
        } else if (filter == MEDIAN) {
            res = Filters3D.filter(in, Filters3D.MEDIAN, rx, ry, rz);
        } else if (filter == MAXLOCAL) {
            res = Filters3D.filter(in, Filters3D.MAX, rx, ry, rz);
            for (int z = 0; z < in.getSize(); z++) {
                for (int y = 0; y < in.getHeight(); y++) {
                    for (int x = 0; x < in.getWidth(); x++) {
                        double v = in.getVoxel(x, y, z);
                        res.setVoxel(x, y, z, v == res.getVoxel(x, y, z) ? v : 0);
                    }
                }
            }
        } else if (filter == ADAPTIVE) {
            ImageStack mean = Filters3D.filter(in, Filters3D.MEAN, rx, ry, rz);
            ImageStack var = Filters3D.filter(in, Filters3D.VAR, rx, ry, rz);
            double noise = 0;
            for (int z = 1; z <= in.getSize(); z++) {
                noise += var.getProcessor(z).getStatistics().mean / in.getSize();
            }
            res = ImageStack.create(in.getWidth(), in.getHeight(), in.getSize(), in.getBitDepth());
            for (int z = 0; z < in.getSize(); z++) {
                for (int y = 0; y < in.getHeight(); y++) {
                    for (int x = 0; x < in.getWidth(); x++) {
                        double m = mean.getVoxel(x, y, z), v = var.getVoxel(x, y, z);
                        double gain = v > noise ? (v - noise) / v : 0;
                        res.setVoxel(x, y, z, m + gain * (in.getVoxel(x, y, z) - m));
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("filter " + filter + " is not in this stand-in");
        }
        ImagePlus out = new ImagePlus("filtered", res);
        out.setCalibration(img.getCalibration());
        return ImageHandler.wrap(out);
    }
}
