package GarleRen;

import static org.junit.Assert.assertEquals;

import ij.ImageStack;

import mcib3d.image3d.ImageHandler;

import org.junit.Test;

public class Segment_StackTest {

    /**
     * At threshold 20 with objects of two voxels or more kept: two objects, while a lone voxel and
     * a voxel below the threshold are left out.
     */
    @Test
    public void segmentCountsTheObjectsItLabels() {
        ImageStack stack = ImageStack.create(10, 10, 3, 8);
        stack.setVoxel(1, 1, 1, 50);
        stack.setVoxel(2, 1, 1, 50);
        stack.setVoxel(7, 7, 1, 60);
        stack.setVoxel(7, 8, 2, 60);
        stack.setVoxel(4, 8, 0, 90);
        stack.setVoxel(5, 5, 1, 10);
        Segment_Stack segment = new Segment_Stack(ImageHandler.wrap(stack), 2, 0, 20);
        segment.segment();
        assertEquals(2, (int) segment.Get_Object_found());
    }
}
