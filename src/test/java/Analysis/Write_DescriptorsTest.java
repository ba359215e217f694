package Analysis;

import static org.junit.Assert.assertArrayEquals;

import ij.ImagePlus;
import ij.ImageStack;

import mcib3d.geom.Object3DVoxels;

import org.junit.Test;

public class Write_DescriptorsTest {

    /**
     * A 2x2x2 cube at x 1..2, y 1..2, z 0..1 in a 4x4x3 mask with voxel depth 2. Four voxels hold
     * 4, the others 2: mean 3, deviation 1. The 4s lie at x=2 three times, at y=2 twice and at z=1
     * once, so the intensity-weighted centroid lies 1/12, 0 and -1/12 from the geometric one.
     */
    private static ImagePlus cube(boolean binary) {
        ImageStack stack = ImageStack.create(4, 4, 3, 8);
        for (int z = 0; z <= 1; z++)
            for (int y = 1; y <= 2; y++)
                for (int x = 1; x <= 2; x++)
                    stack.setVoxel(x, y, z, binary ? 255 : 2);
        if (!binary) {
            stack.setVoxel(2, 1, 0, 4);
            stack.setVoxel(2, 2, 0, 4);
            stack.setVoxel(1, 2, 0, 4);
            stack.setVoxel(2, 1, 1, 4);
        }
        ImagePlus imp = new ImagePlus("cube", stack);
        imp.getCalibration().pixelDepth = 2;
        return imp;
    }

    /** The shape descriptors come from the calibrated, binarised mask, the rest from its intensities. */
    @Test
    public void nineDescriptorsOfAKnownMask() {
        Object3DVoxels shape = new Object3DVoxels(cube(true), 255);
        double[] expected = {shape.getSphericity(), shape.getMainElongation(), shape.getDistCenterSigma(),
            shape.getDistCenterMean(), 3, 1, 1 / 12.0, 0, -1 / 12.0};
        assertArrayEquals(expected, new Write_Descriptors(cube(false), 255).Get_Descriptors(), 1e-9);
    }

    /** Both methods read every slice of the image they are given, not of the constructor's mask. */
    @Test
    public void intensityMethodsReadEverySliceOfTheirImage() {
        Write_Descriptors descriptors = new Write_Descriptors(new ImagePlus("one slice", ImageStack.create(2, 2, 1, 8)), 255);
        ImageStack stack = ImageStack.create(2, 2, 5, 8);
        stack.setVoxel(1, 0, 0, 2);
        stack.setVoxel(1, 0, 4, 4);
        ImagePlus image = new ImagePlus("five slices", stack);
        assertArrayEquals(new double[]{3, 1}, descriptors.Mean_Standard_Deviation(image), 1e-9);
        assertArrayEquals(new double[]{0, 0, 4 * 4 / 6.0 - 2}, descriptors.Deviation_intensity_weighted_geomCentroids(image), 1e-9);
    }
}
