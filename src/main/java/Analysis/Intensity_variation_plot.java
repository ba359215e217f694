/*
 * Averages, for each slice of a label stack, the raw intensities under its non-zero voxels, and
 * lists the slice index and mean in a results table.
 */
package Analysis;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.util.ArrayList;

public class Intensity_variation_plot implements PlugIn{

    public void run(String arg){
        String[] Final_Objects_Header = {"Slice","Intensity"};

        ResultsTable Final_Objects = new ResultsTable();
        for (int i = 0; i < Final_Objects_Header.length-1; i++)
            Final_Objects.setHeading(i, Final_Objects_Header[i]);
        Final_Objects.showRowNumbers(false);

        // Both images are read from fixed paths, and voxels are read at the same coordinates in
        // each, so the raw image is expected to match the label stack's size.
        ImagePlus Raw = IJ.openImage("/home/user/C_Elegans/Raw2.tif");
        ImagePlus Labelled_stack = IJ.openImage("/home/user/C_Elegans/Labeled2.tif");

        // k is the zero-based slice index passed to getVoxel and written as the Slice column.
        for(int k=0; k<Labelled_stack.getStack().getSize(); k++){
            //Compute Mean
            ArrayList<Double> Mean1 = new ArrayList<Double>();
            for(int i=0; i<Labelled_stack.getWidth(); i++)
                for(int j=0; j<Labelled_stack.getHeight(); j++)
                    if(Labelled_stack.getStack().getVoxel(i,j,k)!=0)
                        Mean1.add(Raw.getStack().getVoxel(i,j,k));

            int count=0;
            double sum = 0;
            for(int u=0; u<Mean1.size(); u++){
                sum+=Mean1.get(u);
                count++;
            }
            //I add the measure to the Final_Object.
            if(count!=0){
                Final_Objects.incrementCounter();
                Final_Objects.addValue(Final_Objects_Header[0], k);
                Final_Objects.addValue(Final_Objects_Header[1], sum/count);
            }else{
                Final_Objects.incrementCounter();
                Final_Objects.addValue(Final_Objects_Header[0], k);
                Final_Objects.addValue(Final_Objects_Header[1], 0);
            }
            IJ.log("count: " + count);
        }
        Final_Objects.show("Intensity Variation");

    }
}
