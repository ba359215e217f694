package Analysis;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import org.junit.Test;

public class Crop4DTest {

    /** A 20x16 stack, 10 slices, 3 frames, calibrated, each voxel holding its own x, y, z (from 0) and frame. */
    private static ImagePlus stack4D() {
        ImageStack stack = ImageStack.create(20, 16, 30, 32);
        for (int t = 1; t <= 3; t++)
            for (int z = 0; z < 10; z++)
                for (int y = 0; y < 16; y++)
                    for (int x = 0; x < 20; x++)
                        stack.setVoxel(x, y, (t - 1) * 10 + z, code(x, y, z, t));
        ImagePlus imp = new ImagePlus("4D", stack);
        imp.setDimensions(1, 10, 3);
        imp.getCalibration().pixelWidth = 0.5;
        return imp;
    }

    private static double code(int x, int y, int z, int t) {
        return x + 100 * y + 10000 * z + 100000 * t;
    }

    /** The crop holds frame T's voxels from (sX, sY, sZ) on, and has the given size. */
    private static void assertBox(ImagePlus crop, int sX, int sY, int sZ, int T, int w, int h, int d) {
        ImageStack stack = crop.getStack();
        assertEquals(w, stack.getWidth());
        assertEquals(h, stack.getHeight());
        assertEquals(d, stack.getSize());
        for (int z = 0; z < d; z++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    assertEquals(code(sX + x, sY + y, sZ + z, T), stack.getVoxel(x, y, z), 0);
    }

    /** Z ends at Z+DZ-DZ/2, so an odd DZ gives DZ slices; X and Y take DX/2 on each side, so an odd DX gives DX-1. */
    @Test
    public void cropsTheBoxAroundThePointInFrameT() {
        ImagePlus crop = Crop4D.crop4DStack(stack4D(), 10, 8, 5, 2, 5, 4, 3);
        assertBox(crop, 8, 6, 4, 2, 4, 4, 3);
        assertEquals(0.5, crop.getCalibration().pixelWidth, 0);
    }

    @Test
    public void boxIsClippedAtTheStackEdges() {
        assertBox(Crop4D.crop4DStack(stack4D(), 1, 14, 0, 3, 6, 6, 4), 0, 11, 0, 3, 4, 5, 2);
        assertBox(Crop4D.crop4DStack(stack4D(), 18, 1, 9, 1, 6, 6, 4), 15, 0, 7, 1, 5, 4, 3);
    }

    @Test
    public void selectionOnTheInputDoesNotLimitTheCrop() {
        ImagePlus imp = stack4D();
        imp.setRoi(new Roi(12, 10, 4, 4));
        assertBox(Crop4D.crop4DStack(imp, 10, 8, 5, 2, 5, 4, 3), 8, 6, 4, 2, 4, 4, 3);
    }
}
