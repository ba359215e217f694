import Analysis.Crop4D;
import Analysis.Pre_Descriptors_Bottom_Up;
import Analysis.Write_Descriptors;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;

/**
 * The descriptors of the nucleus at (X, Y, Z) in frame T of a saved 4D stack (X, Y, Z from 0, T
 * from 1): crop a DX*DY*DZ box around it, extract the object at the point whose volume is at most
 * V and above V/2 (calibrated units), and print its nine descriptors.
 * Arguments: stack.tif X Y Z T DX DY DZ V
 */
public class OneNucleus {
    public static void main(String[] args){
        int[] a=new int[7];
        for(int i=0;i<7;i++)
            a[i]=Integer.parseInt(args[i+1]);
        ImagePlus box=Crop4D.crop4DStack(IJ.openImage(new File(args[0]).getAbsolutePath()), a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
        // The point inside the box; Pre_Descriptors_Bottom_Up takes its Z from 1.
        int[] center={a[0]-Math.max(a[0]-a[4]/2, 0), a[1]-Math.max(a[1]-a[5]/2, 0), a[2]-Math.max(a[2]-a[6]/2, 0)+1};
        Pre_Descriptors_Bottom_Up nucleus=new Pre_Descriptors_Bottom_Up(Double.parseDouble(args[8]), "None", 1, center);
        nucleus.analysis(box);
        new Write_Descriptors(nucleus.get_Masked(), 255).Show_descripteues();
    }
}
