/*
 * Isolates one object around a given point in a Z stack: the stack is smoothed with a 3D filter
 * sized from the target volume, then thresholds are tried from low to high, and each segmentation
 * is checked for the object at or nearest the point. The first object whose calibrated volume
 * falls in the accepted window is kept. All other voxels of the filtered stack are zeroed, and the
 * result is stored as a mask read back through get_Masked. analysis has to run before get_Masked,
 * which otherwise returns null.
 */
package Analysis;

import GarleRen.Segment_Stack;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.util.ArrayList;

import mcib3d.geom.Object3DVoxels;
import mcib3d.image3d.ImageHandler;
import mcib3d.image3d.ImageInt;
import mcib3d.image3d.processing.FastFilters3D;

public class Pre_Descriptors_Bottom_Up {
    ArrayList<double[]> Descrip= new ArrayList<double[]>();
    
    private long Total_time;
     
    double[] Volume;
    double[] Compactness;
    double[] Sphericity;    
    double[] Elongation;
    double[] Covexity;
    double[] Mean_distance_surf_to_cent;
    double[] sigma_distance_surf_to_cent;
    double[] Mean_intensity;
    double[] sigma_intensity;    
    double[][] deviation_intensity_center_Max_Min;
    double[] Elliptic_variance;
    double[] Solidity;
   
    private ImagePlus imp1;
    private ImagePlus FINAL_IM;
    private double Volume_Min = 0 ;
    private int Rxy = 0, Rz= 0;
    private int Number_of_Slice_per_frame=0;
    private int width;
    private int height; 
    private Calibration cal1;
    
    private double highThreshold= 0;
    private double lowThreshold=0;
    private int Step=1;
    
    private  boolean DIVIDE=false;
    private double Ignored_volume=0;
    
    private String Filter=null;
    
    private double OrignXY =0;
    private double Crop_Area=0;    
    private int []Center;
    /**
     * Lower bound of the accepted volume as a fraction of Volume_Min; with 0.5 and Volume_Min 100
     * the window is above 50 and up to 100.
     */
    private double Safty_volume=0.5;    
    private Calibration cal2;
    
    public Pre_Descriptors_Bottom_Up(double V_min, String filter, int step,int [] Center_XYZ ){        
        this.Center= Center_XYZ;
        // Turns the 1-based slice of the centre into a 0-based index for getVoxel; the caller's
        // array itself is changed, since it is stored rather than copied.
        this.Center[2]-=1;
        this.Filter=filter;
        this.Volume_Min = V_min;
        this.Step=step;
        
    }
/**
     * This function filters the input stack and raises the threshold step by step
     * until the object at Center has a volume between Safty_volume*Volume_Min and
     * Volume_Min; the output stack keeps only that object.
     * @param imp: The input stack
     */
    public void analysis(ImagePlus imp){
        this.imp1= imp ;
        this.width=imp1.getWidth();
        this.height=imp1.getHeight();
        this.Number_of_Slice_per_frame=imp1.getDimensions()[3];          
        cal1=imp1.getCalibration();     
        /*****************************Filtring********************/
        double RXY=Math.pow((Volume_Min/(3.*Math.PI/4.)),0.33333);
        Rxy=((int) (RXY/cal1.pixelWidth))-1;
        Rz= (int) (RXY/cal1.pixelDepth);                  
        // Ten percent of Volume_Min counted in voxels, passed to the segmenter; e.g. 100 with a
        // 0.5x0.5x1 voxel gives 40.
        Ignored_volume=((Volume_Min)/(cal1.pixelWidth*cal1.pixelWidth*cal1.pixelDepth))*0.1;        
        if(Rxy<=3)    Rxy=3;
        if(Rz<=2)    Rz=2;
        if(Rz>4)      Rz=4;                        
        if(Rxy>12)      Rxy=12;        
        /*************Stack division************************/ 
        ImagePlus fff;
        int times=0;         
        ImageStack stack = imp1.getStack();
        ImagePlus dd=new ImagePlus("stack calibrated"+String.valueOf(times),stack);        
        dd.setCalibration(cal1);                
        ImagePlus EE=dd.duplicate();          
        ImageHandler filtered_Stack=ImageInt.wrap(EE);             
        if(Filter !="None"){
            // FastFilters3D filter codes are 1 for Median, 10 for Adaptive and 0 for Mean; any
            // other name leaves the stack unfiltered.
            if("Median".equals(Filter)){
                filtered_Stack = FastFilters3D.filterImage(filtered_Stack, 1, Rxy, Rxy, Rz, 0, false); 
            }
            if("Adaptive".equals(Filter)){
                filtered_Stack = FastFilters3D.filterImage(filtered_Stack, 10, Rxy, Rxy, Rz, 0, false); 
            }
            if("Mean".equals(Filter)){
                filtered_Stack = FastFilters3D.filterImage(filtered_Stack, 0, Rxy, Rxy, Rz, 0, false); 
            }            
        }              
        ImageStack filtered= filtered_Stack.getImageStack();
        fff=new ImagePlus("filtered_"+String.valueOf(times),filtered);
        fff.setCalibration(cal1);
        /*******************************Thrshold************************************/ 
        lowThreshold=filtered_Stack.getMin()+1;        
        highThreshold=filtered_Stack.getMax();             
        ImageStack Final_stack = new ImageStack(width, height);
        
        DIVIDE=false;
        for (int SEUIL=(int)lowThreshold; SEUIL<=highThreshold+Step;SEUIL+=Step){
                Segment_Stack STT=new Segment_Stack(filtered_Stack, (int) Ignored_volume,(int) highThreshold, SEUIL);
                STT.segment();
                ImageStack Labelled_stack=STT.Get_Labelled_Stack();                 
                ImagePlus Labelled_image= new ImagePlus("segmented_Part_of_Threshold  "+String.valueOf(SEUIL), Labelled_stack);
                Labelled_image.setCalibration(cal1);                
                // Label under the centre in this segmentation; 0 means background.
                double COLOR=Labelled_image.getStack().getVoxel(this.Center[0], this.Center[1], this.Center[2]);
                // The centre is background at this threshold: scan offsets around it and take the
                // first labelled voxel found instead. Each offset runs 0, 1, -1, 2, -2, ... up to
                // the extent of the background's box, so the scan moves outward in both directions.
                if(COLOR==0){
                    // The box of label 0 bounds how far the search runs along each axis.
                    Object3DVoxels Centre_object = new Object3DVoxels(Labelled_stack,(int)COLOR);
                        boolean Stop=false;
                        for(int k=0; Math.abs(k)<=Centre_object.getZmax()-Centre_object.getZmin(); k=k>0?-k:1-k){
                            for(int i=0; Math.abs(i)<=Centre_object.getXmax()-Centre_object.getXmin(); i=i>0?-i:1-i){
                                for(int j=0; Math.abs(j)<=Centre_object.getYmax()-Centre_object.getYmin(); j=j>0?-j:1-j){ 
                                    if((Labelled_stack.getVoxel(this.Center[0]+i, this.Center[1]+j, this.Center[2]+k)!=0)){
                                        COLOR=Labelled_stack.getVoxel(this.Center[0]+i, this.Center[1]+j, this.Center[2]+k);
                                        Stop=true;
                                        break;
                                    }
                                }
                                if(Stop) break;
                            }
                            if(Stop) break;
                        }                
                }
                // Built from the calibrated labelled image, so getVolumeUnit gives the volume in
                // calibrated units.
                Object3DVoxels Centre_object = new Object3DVoxels(Labelled_image, (int)COLOR);                                        
                Labelled_image.setCalibration(cal1);                          
                // The first threshold that passes ends the loop, so objects at higher thresholds
                // are never tried.
                if(Centre_object.getVolumeUnit()<=Volume_Min && Centre_object.getVolumeUnit()>(Volume_Min*Safty_volume  )){
                        // Zeroes, in place in the filtered stack, every voxel whose label differs
                        // from COLOR, leaving only the chosen object's filtered intensities.
                        for(int i=0;i<stack.getWidth();i++)             
                        for(int j=0;j<stack.getHeight();j++)                
                        for(int k=0;k<stack.getSize();k++)                
                           if(Math.floor(Labelled_image.getStack().getVoxel(i, j, k))!=COLOR)         
                              filtered_Stack.getImageStack().setVoxel(i, j, k, 0);                    
                        // Only the first Number_of_Slice_per_frame slices, taken from the input's
                        // dimensions, go into the mask.
                        for (int slice = 1; slice <= Number_of_Slice_per_frame; slice++)  Final_stack.addSlice(filtered_Stack.getImageStack().getProcessor(slice));                                                             
                        break;
                }                                                                      
                else continue;                 
        }
        // No threshold gave an object in the volume window: the mask stays empty.
        if(Final_stack.getSize()==0) Final_stack=ImageStack.create(width, height, Number_of_Slice_per_frame, filtered.getBitDepth());
        // The mask is copied slice by slice into a fresh stack before it is wrapped as FINAL_IM.
        ImageStack Final_Stack2 = new ImageStack(width, height);
        for (int slice = 1; slice <= Number_of_Slice_per_frame; slice++)  Final_Stack2.addSlice(Final_stack.getProcessor(slice)); 
        FINAL_IM=new ImagePlus("Mask ", Final_Stack2);                
        System.gc();            
        IJ.freeMemory(); 
    }
    public ImagePlus get_Masked(){
        return  this.FINAL_IM;
    }    
    public ArrayList<double[]> getDescriptors(){
        return this.Descrip;
    }    
    public long get_time(){
        return this.Total_time;
    }

}
