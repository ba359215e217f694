package mcib3d.image3d;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.lang.reflect.Array;

import mcib3d.geom.Object3DVoxels;
import mcib3d.geom.Voxel3D;

/**
 * Stand-in for the 3D ImageJ Suite's class of this name (see README): a 3D image that is a view
 * of an ImageJ stack, so writes go through to its pixels.
 */
public class ImageHandler {

    protected final ImagePlus img;
    protected final ImageStack stack;
    public final int sizeX, sizeY, sizeZ, sizeXYZ;

    protected ImageHandler(ImagePlus img) {
        this.img = img;
        this.stack = img.getImageStack();
        sizeX = stack.getWidth();
        sizeY = stack.getHeight();
        sizeZ = stack.getSize();
        sizeXYZ = sizeX * sizeY * sizeZ;
    }

    public static ImageHandler wrap(ImagePlus img) {
        return new ImageInt(img);
    }

    public static ImageHandler wrap(ImageStack stack) {
        return new ImageInt(new ImagePlus("", stack));
    }

    public ImageStack getImageStack() {
        return stack;
    }

    public ImagePlus getImagePlus() {
        return img;
    }

    public Calibration getCalibration() {
        return img.getCalibration();
    }

    public void setCalibration(Calibration cal) {
        img.setCalibration(cal);
    }

    public void setTitle(String title) {
        img.setTitle(title);
    }

    public double getMin() {
        return minMax()[0];
    }

    public double getMax() {
        return minMax()[1];
    }

    private double[] minMax() {
        double[] res = {Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int z = 1; z <= sizeZ; z++) {
            ImageProcessor ip = stack.getProcessor(z);
            for (int i = 0; i < sizeX * sizeY; i++) {
                res[0] = Math.min(res[0], ip.getf(i));
                res[1] = Math.max(res[1], ip.getf(i));
            }
        }
        return res;
    }

    /** A copy with its own pixels and the same calibration. */
    public ImageHandler duplicate() {
        ImageStack copy = new ImageStack(sizeX, sizeY);
        for (int z = 1; z <= sizeZ; z++) {
            copy.addSlice(stack.getSliceLabel(z), stack.getProcessor(z).duplicate());
        }
        ImagePlus dup = new ImagePlus(img.getTitle(), copy);
        dup.setCalibration(img.getCalibration());
        return new ImageInt(dup);
    }

    /** Writes value at every voxel of the object. */
    public void draw(Object3DVoxels object, int value) {
        for (Voxel3D v : object.getVoxels()) {
            stack.setVoxel((int) v.getX(), (int) v.getY(), (int) v.getZ(), value);
        }
    }

    /** A binary 8-bit image: 255 where the voxel is at least t, else 0. */
    public ImageHandler thresholdAboveInclusive(float t) {
        ImageStack binary = ImageStack.create(sizeX, sizeY, sizeZ, 8);
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    if (stack.getVoxel(x, y, z) >= t) {
                        binary.setVoxel(x, y, z, 255);
                    }
                }
            }
        }
        ImagePlus res = new ImagePlus(img.getTitle() + "_thresholded", binary);
        res.setCalibration(img.getCalibration());
        return new ImageInt(res);
    }

    /** All voxels in one array of the pixel type, slice after slice. */
    public Object getArray1D() {
        int n = sizeX * sizeY;
        Object res = Array.newInstance(stack.getPixels(1).getClass().getComponentType(), sizeXYZ);
        for (int z = 0; z < sizeZ; z++) {
            System.arraycopy(stack.getPixels(z + 1), 0, res, z * n, n);
        }
        return res;
    }
}
