/*
 * Computes a fixed set of shape and intensity descriptors for the single object in a masked stack.
 * The constructor keeps a copy of the input with its intensities and turns the input itself into a
 * binary label image of value max. It measures shape through a 3D object built from that label,
 * and intensity through the two helper methods run on the copy. The nine values land in an array
 * that Get_Descriptors returns and Show_descripteues prints in the same order.
 */
package Analysis;

import ij.IJ;
import ij.ImagePlus;

import java.text.DecimalFormat;

import mcib3d.geom.Object3DVoxels;

public final class Write_Descriptors {
    private double Volume;
    private double Compactness;
    private double Surface_Area;
    private double Sphericity;
    private double Elongation;
    private double MedianElongation;
    private double RatioEllipsoid;
    private double RatioBox;
    private double[] MomentOrd3;
    private double[] MomentOrd2;    
    private double Mean_distance_surf_to_cent;
    private double sigma_distance_surf_to_cent;
    private double Mean_intensity;
    private double sigma_intensity;    
    private double deviation_intensity_center_X;
    private double deviation_intensity_center_Y;
    private double deviation_intensity_center_Z;

    private int Number_of_Slice_per_frame=0;
    private double[] All_Desc;
    
    private ImagePlus Segmented;
    private ImagePlus Masked;
    
     
   
    public Write_Descriptors(ImagePlus mask, int max ){     
        // The duplicate keeps the original intensities, while Segmented is the caller's image
        // itself, so the loop below overwrites the caller's mask with max inside the object and 0
        // outside.
        this.Masked=mask.duplicate();
        this.Segmented=mask;
        for(int i=0;i<Masked.getStack().getWidth();i++)
            for(int j=0;j<Masked.getStack().getHeight();j++)           
                for(int k=0;k<Masked.getStack().getSize();k++){  
                    if(mask.getStack().getVoxel(i, j, k)!=0)
                        Segmented.getStack().setVoxel(i,j,k, max);
                    else
                        Segmented.getStack().setVoxel(i,j,k, 0);
                }
        // The object is built from the voxels equal to max, which after the loop are all the
        // non-zero voxels of the mask.
        Object3DVoxels Objects=new Object3DVoxels(Segmented, max);
        double[] MS=Mean_Standard_Deviation(Masked), DEV=Deviation_intensity_weighted_geomCentroids(Masked);
        // Order: sphericity, main elongation, sigma and mean of distance to centre, mean and
        // standard deviation of intensity, then the X, Y and Z centroid offsets.
        this.All_Desc=new double[]{Objects.getSphericity(), Objects.getMainElongation(), Objects.getDistCenterSigma(), Objects.getDistCenterMean(), MS[0], MS[1], DEV[0], DEV[1], DEV[2]};
    }        
    public double[] Mean_Standard_Deviation(ImagePlus IM){
        ImagePlus STACK1=IM.duplicate();         
        // Stack size minus one, used as an inclusive bound over zero-based slices.
        this.Number_of_Slice_per_frame=IM.getStackSize()-1;
        double Some=0;
        int N=0;
        for(int i=0; i<STACK1.getWidth(); i++)
            for(int j=0; j<STACK1.getHeight(); j++)
                for(int k=0; k<=this.Number_of_Slice_per_frame; k++)
                    if(STACK1.getStack().getVoxel(i, j, k)!=0){
                        Some+=STACK1.getStack().getVoxel(i, j, k);
                        N++;
                }                 
        // Mean over non-zero voxels; when there are none, N is 0 and the mean is NaN.
        Some/=N;   
        double std=0;
        int M=0;
        for(int i=0; i<IM.getWidth(); i++)
            for(int j=0; j<IM.getHeight(); j++)
                for(int k=0; k<=this.Number_of_Slice_per_frame; k++)
                    if(STACK1.getStack().getVoxel(i, j, k)!=0){
                        std+=Math.pow((STACK1.getStack().getVoxel(i, j, k)-Some), 2);
                        M++;
                }                 
        // Population standard deviation over the same voxels; e.g. values 2 and 4 give mean 3 and
        // std 1.
        std=Math.sqrt(std/M);
        double [] data= {Some, std};        
        return data;        
    }     
    public double[] Deviation_intensity_weighted_geomCentroids(ImagePlus IM){     
        ImagePlus STACK1=IM.duplicate(); 
        this.Number_of_Slice_per_frame=IM.getStackSize()-1;
        double Xd = 0.0, Yd = 0.0, Zd = 0.0;
        double Xi = 0.0, Yi = 0.0, Zi = 0.0;
        int N=0;     
        double Some=0;
        for(int i=0; i<STACK1.getWidth(); i++)
            for(int j=0; j<STACK1.getHeight(); j++)
                for(int k=0; k<=this.Number_of_Slice_per_frame; k++)
                    if(STACK1.getStack().getVoxel(i, j, k)!=0){
                        Xd=Xd+i;
                        Yd=Yd+j;
                        Zd=Zd+k;
                        Xi=Xi+i*STACK1.getStack().getVoxel(i, j, k);
                        Yi=Yi+j*STACK1.getStack().getVoxel(i, j, k);
                        Zi=Zi+k*STACK1.getStack().getVoxel(i, j, k);
                        N++;
                        Some+=STACK1.getStack().getVoxel(i, j, k);
                }                 
        // Geometric centroid in voxel units, with each non-zero voxel counting once.
        Xd=Xd/N;
        Yd=Yd/N;
        Zd=Zd/N; 
        Some=Some/N;
        System.out.print("\n before  N: "+N+" , Somme: "+Some+" \n");
        // N*Some is the total intensity, so these are intensity-weighted centroids; e.g. value 1
        // at x=0 and value 3 at x=2 give Xd=1, Xi=1.5 and an offset of 0.5.
        Xi=Xi/(N*Some);
        Yi=Yi/(N*Some);
        Zi=Zi/(N*Some);
        System.out.print("\n Xd: "+Xd+" , Yd: "+Yd+" , Zd: "+Zd+" \n");
        System.out.print("\n Xi: "+Xi+" , Yi: "+Yi+" , Zi: "+Zi+" \n");
        double[] data={Xi-Xd,Yi-Yd,Zi-Zd};
        return data;
    }        
    public double[] Get_Descriptors(){
        return this.All_Desc;
    }    
    public ImagePlus Get_Segmented_Stack(){
        return Segmented;
    }    

    public void Show_descripteues(){        
        // Values print with three decimals, labelled in the array's order.
        DecimalFormat converter = new DecimalFormat("#0.000");  
        IJ.log("Obtained descriptors");         
        IJ.log(" Sphericity : "+converter.format(All_Desc[0]));
        IJ.log(" Elongation : "+converter.format(All_Desc[1]));
        IJ.log(" sigma_distance_surf_to_cent : "+converter.format(All_Desc[2]));        
        IJ.log(" Mean_distance_surf_to_cent : "+converter.format(All_Desc[3]));
        IJ.log(" Mean_intensity : "+converter.format(All_Desc[4]));        
        IJ.log(" sigma_intensity : "+converter.format(All_Desc[5]));
        IJ.log(" deviation_intensity_centerX : "+converter.format(All_Desc[6]));
        IJ.log(" deviation_intensity_centerY : "+converter.format(All_Desc[7]));        
        IJ.log(" deviation_intensity_centerZ : "+converter.format(All_Desc[8]));        
    }
}
