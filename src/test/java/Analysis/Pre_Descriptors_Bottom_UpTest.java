package Analysis;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;

import org.junit.Test;

public class Pre_Descriptors_Bottom_UpTest {

    /**
     * Two balls of radius 3 (123 voxels) on a black 36x20x9 stack, joined by a rod of intensity 20:
     * A at (10,10,4) of intensity 150, B at (26,10,4) of intensity 100 within radius 2.5 (81 voxels)
     * and 60 beyond. With V_min 150 the window is (75,150]: up to threshold 20 the joined balls are
     * too big, from 21 each ball fits alone, and from 61 B's core of 81 voxels would fit too.
     */
    private static ImagePlus twoBlobs() {
        ImageStack stack = ImageStack.create(36, 20, 9, 8);
        for (int x = 14; x <= 22; x++)
            stack.setVoxel(x, 10, 4, 20);
        for (int z = 0; z < 9; z++)
            for (int y = 0; y < 20; y++)
                for (int x = 0; x < 36; x++) {
                    if (distance2(x, y, z, 10) <= 9)
                        stack.setVoxel(x, y, z, 150);
                    if (distance2(x, y, z, 26) <= 9)
                        stack.setVoxel(x, y, z, distance2(x, y, z, 26) <= 6 ? 100 : 60);
                }
        return new ImagePlus("blobs", stack);
    }

    private static int distance2(int x, int y, int z, int centerX) {
        return (x - centerX) * (x - centerX) + (y - 10) * (y - 10) + (z - 4) * (z - 4);
    }

    /** The mask is B with its own intensities, and nothing else. */
    private static void assertMaskIsB(ImagePlus blobs, int[] center) {
        Pre_Descriptors_Bottom_Up extraction = new Pre_Descriptors_Bottom_Up(150, "None", 1, center);
        extraction.analysis(blobs);
        ImageStack mask = extraction.get_Masked().getStack();
        assertEquals(9, mask.getSize());
        for (int z = 0; z < 9; z++)
            for (int y = 0; y < 20; y++)
                for (int x = 0; x < 36; x++)
                    assertEquals(distance2(x, y, z, 26) <= 9 ? blobs.getStack().getVoxel(x, y, z) : 0, mask.getVoxel(x, y, z), 0);
    }

    /**
     * The threshold rises past the rod, and stops at the first threshold where B fits, before its
     * outer shell of 60 is cut away. The centre is B's top voxel, Z 8 counted from 1.
     */
    @Test
    public void maskHoldsOnlyTheBlobAtTheCentre() {
        assertMaskIsB(twoBlobs(), new int[]{26, 10, 8});
    }

    /** The centre (Z from 1) on the background: the first labelled voxel found around it is taken. */
    @Test
    public void centreBesideTheBlobFindsTheBlob() {
        assertMaskIsB(twoBlobs(), new int[]{22, 9, 5});
        // B lies toward smaller x
        assertMaskIsB(twoBlobs(), new int[]{30, 10, 5});
    }

    /** With V_min 10 no object ever fits (5,10]: the mask is empty. */
    @Test
    public void noObjectInTheWindowGivesAnEmptyMask() {
        Pre_Descriptors_Bottom_Up extraction = new Pre_Descriptors_Bottom_Up(10, "None", 1, new int[]{26, 10, 5});
        extraction.analysis(twoBlobs());
        ImageStack mask = extraction.get_Masked().getStack();
        assertEquals(9, mask.getSize());
        for (int z = 0; z < 9; z++)
            assertEquals(0, mask.getProcessor(z + 1).getStatistics().max, 0);
    }
}
