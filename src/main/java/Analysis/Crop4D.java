/*
 * Cuts a box out of one time frame of a hyperstack: frame T of channel 1 is duplicated with all
 * its slices, then each slice in the Z range is cropped to the same XY rectangle and stacked into
 * a new calibrated image.
 */
package Analysis;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.process.ImageProcessor;

/***
 * Cropping the 4D image and dealing with edges
 */

public class Crop4D {
    public static ImagePlus crop4DStack(ImagePlus inPlus, int X, int Y, int Z, int T, int DX, int DY, int DZ) {
        Duplicator dup = new Duplicator();
        int[] dim = inPlus.getDimensions();
        inPlus.killRoi();
        // Channels 1 to 1, slices 1 to dim[3] and frames T to T give a single-frame Z stack.
        ImagePlus timedup = dup.run(inPlus, 1, 1, 1, dim[3], T, T);
        ImageStack stackFrame = timedup.getImageStack();

        // cropping
        int sX = Math.max(X-DX/2, 0);
        int eX = Math.min(X+DX/2, stackFrame.getWidth());
        int sY = Math.max(Y-DY/2, 0);
        int eY = Math.min(Y+DY/2, stackFrame.getHeight());
        int sZ = Math.max(Z-DZ/2, 0);
        // Z ends at Z+DZ-DZ/2 while X and Y end at X+DX/2; e.g. Z=1, DZ=5 gives sZ=0 and eZ=4, so
        // DZ becomes 4.
        int eZ = Math.min(Z+DZ-DZ/2, stackFrame.getSize());
        DX = eX-sX;
        DY = eY - sY;
        DZ = eZ - sZ;

        ImageStack stack2 = new ImageStack(DX, DY, stackFrame.getColorModel());
        for (int i=sZ; i<eZ; i++) {
            ImageProcessor ip2 = stackFrame.getProcessor(i + 1);
            ip2.setRoi(sX, sY, DX, DY);
            ip2 = ip2.crop();
            stack2.addSlice(stackFrame.getSliceLabel(i + 1), ip2);
        }
        ImagePlus resPlus = new ImagePlus("res", stack2);

        if (inPlus.getCalibration() !=null ) {
            resPlus.setCalibration(inPlus.getCalibration());
        }
        return resPlus;
    }
}
