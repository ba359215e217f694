/*
 * Matches a newly found 3D object against a tree of earlier detections and records it in the
 * current branch. The tree is a list of rows, and each row is a list indexed by column, where null
 * marks an empty slot. Verify scans rows from last to first and compares each column's stored
 * voxel region with Valid_region by colocalisation percentage. The first entry with at least 80
 * percent overlap supplies the new entry's parent coordinates and its column. With no match, the
 * entry gets parent 0,0,0 and a column past the widest row.
 */
package GarleRen;

import ij.ImagePlus;
import ij.measure.Calibration;

import java.util.ArrayList;

import mcib3d.geom.Object3DVoxels;
import mcib3d.geom.Voxel3D;

public class Inclusion_Verification_and_Write_CRG_Voxel3D 
{
 /**
  * Voxels of the object being placed; Verify uses them both for the overlap test and as the region
  * stored in the new entry.
  */
 ArrayList<Voxel3D> Valid_region = new ArrayList<Voxel3D>(); 
 /**
  * Set by Verify; only its centre and volume are read, to fill the new entry.
  */
 Object3DVoxels Objects;
 private ArrayList<Object3DVoxel_Object_info> Current_Branch = new ArrayList<Object3DVoxel_Object_info>();
 private ArrayList<ArrayList<Object3DVoxel_Object_info>> TREE = new ArrayList<ArrayList<Object3DVoxel_Object_info>>();
 private Calibration cal1;
 private int SEUIL;
 private int Search_box_scale=4;
 private int Class;
 private double[] Probability;
 private double Best_Pro;
 
 
 /**
  * The lists are kept by reference, so Verify changes the caller's branch, and Get_Tree and
  * Get_Branche return those same objects.
  */
 public Inclusion_Verification_and_Write_CRG_Voxel3D(ArrayList<ArrayList<Object3DVoxel_Object_info>> tree, ArrayList<Object3DVoxel_Object_info> current_branch, Calibration cal,int seuil,int CLass,double[] prob,ArrayList<Voxel3D> valid_region, double best_Pro)
 {
  Current_Branch=current_branch;
  TREE=tree;
  cal1=cal;
  SEUIL=seuil;
  Class=CLass;
  Probability=prob;
  Valid_region=valid_region;
  Best_Pro=best_Pro;
 }
  
 public void Verify(Object3DVoxels objects)
 {
  Objects=objects;
  // Holds column indices across all rows, so each column is compared only with its bottom-most
  // non-null entry. For example, a column filled in rows 1 and 3 is tested against row 3 and then
  // skipped in row 1.
  ArrayList<Integer> Visited= new ArrayList<Integer>();
  boolean Exist=false;
  if (Exist==false)
  {
   //looking for existance starting with the last row
   for (int i=TREE.size()-1;i>=0;i--)
   {
    for (int j=0;j<TREE.get(i).size();j++)
    {
     if (!Visited.contains(j) && TREE.get(i).get(j)!=null)
     {
      // check with the old tree with overlapping
      Object3DVoxels Current_Object = new Object3DVoxels(Valid_region);
      Object3DVoxels Tree_Object = new Object3DVoxels(TREE.get(i).get(j).Get_Voxel3D());
      //pcColoc returns a percentage of colocalised voxels
      Tree_Object.pcColoc(Current_Object);
      Visited.add(j);
       //check number of overlapping voxel and tag it
       if (Tree_Object.pcColoc(Current_Object)>=80)
       {
        // The new entry inherits the matched entry's parent coordinates rather than that entry's
        // own centre, so every entry in a column keeps its first ancestor's origin.
        Object3DVoxel_Object_info OOI = new Object3DVoxel_Object_info(Objects.getCenterX(),Objects.getCenterY(),Objects.getCenterZ(),Objects.getVolumeUnit(),Class,Probability,Valid_region,TREE.get(i).get(j).Get_Parent_X(),TREE.get(i).get(j).Get_Parent_Y(),TREE.get(i).get(j).Get_Parent_Z(),SEUIL,Best_Pro);
        // Pads the branch with nulls so the entry lands at index j. For example, with a branch of
        // size 2 and j=5, three nulls fill indices 2 to 4 and the entry goes at 5.
        if(j>Current_Branch.size())
        {
         int SIZE=Current_Branch.size();
         for(int l=0;l<j-SIZE;l++)
         {
          Current_Branch.add(null);
         }
         Current_Branch.add(OOI);
        }
        else if (Current_Branch.isEmpty()==true)
              {
               Current_Branch.add(OOI);              
              }
              else if (j==Current_Branch.size())
                   {
                    Current_Branch.add(OOI);
                   }
                   else
                   {
                    Current_Branch.set(j, OOI);
                   }
        Exist=true;
       }
      }
      // The first match ends the search, so only one column is written per call; the check after
      // the row loop stops the outer scan as well.
      if (Exist==true)
      {
       break;
      }
    }
    if (Exist==true)
     {
      break;
     }
   }
  }
  if (Exist==false)
  {
   Object3DVoxel_Object_info OOI = new Object3DVoxel_Object_info(Objects.getCenterX(),Objects.getCenterY(),Objects.getCenterZ(),Objects.getVolumeUnit(),Class,Probability,Valid_region,0,0,0,SEUIL,Best_Pro);
   if (TREE.isEmpty()==true)
   {
    Current_Branch.add(OOI);
   }
   else
   {
    // Finds the widest row so the unmatched object opens a column that no earlier row uses.
    int Row_Length=0;
    for(int i=0;i<TREE.size();i++)
    {
     if(TREE.get(i).size()>Row_Length)
     {
      Row_Length=TREE.get(i).size();
     }
    }
    // For example, with a widest row of 3 and a branch size of 1, two nulls are added and the
    // entry lands at index 3. If the branch is already longer, length is negative, nothing is
    // padded, and the entry is appended at the end.
    int length= Row_Length-Current_Branch.size();
    for (int i=0; i<length;i++)
    {
     Current_Branch.add(null);
    }
    Current_Branch.add(OOI);
   }
  }
 }
 /**
  * Returns {mean, standard deviation} of mask values over voxels whose label in IM equals object,
  * inside a box centred on the object and clipped to the image. The deviation divides by the voxel
  * count, not by count minus one.
  */
 private double[] Mean_Standard_Deviation(ImagePlus IM,ImagePlus mask, int object, Object3DVoxels Objects)
 {
  double VOL = Objects.getVolumeUnit();
  // The box side comes from the cube root of the volume, in pixels, times Search_box_scale. For
  // example, R/pixelWidth=5 gives Width 20, i.e. centre ±10, clipped to the image bounds.
  double R= Math.pow(VOL/(3.*Math.PI/4.), 0.33333);
  double Width= (R/cal1.pixelWidth)*Search_box_scale;
  double Height=(R/cal1.pixelWidth)*Search_box_scale;
  double Depth=(R/cal1.pixelDepth)*Search_box_scale;
    // Bounds default to the whole image; each side moves inward only when the box edge lies
    // strictly inside the image.
    int X_min=0, X_max=IM.getWidth(), Y_min=0, Y_max=IM.getHeight(), Z_min=0, Z_max=IM.getStack().getSize();
  if ((Objects.getCenterX()-(Width/2))>0)
  {
   X_min=(int) (Objects.getCenterX()-(Width/2));
  }
  if ((Objects.getCenterX()+(Width/2))<IM.getWidth())
  {
   X_max=(int) (Objects.getCenterX()+(Width/2));
  }
  if ((Objects.getCenterY()-(Height/2))>0)
  {
   Y_min=(int) (Objects.getCenterY()-(Height/2));
  }
  if ((Objects.getCenterY()+(Height/2))<IM.getHeight())
  {
   Y_max=(int) (Objects.getCenterY()+(Height/2));
  }
  if ((Objects.getCenterZ()-(Depth/2))>0)
  {
   Z_min=(int) (Objects.getCenterZ()-(Depth/2));
  }
  if ((Objects.getCenterZ()+(Depth/2))<IM.getStack().getSize())
  {
   Z_max=(int) (Objects.getCenterZ()+(Depth/2));
  }
   double Some=0;
   int N=0;
   for (int i=X_min;i<X_max;i++)
   {
    for (int j=Y_min;j<Y_max;j++)
    {
     for(int k=Z_min;k<Z_max;k++)
     {
      if(IM.getStack().getVoxel(i,j,k)==object)
      {
       Some+= mask.getStack().getVoxel(i,j,k);
       N++;
      }
     }
    }
   }
   Some=Some/N;
   double std=0;
   int M=0;
   for (int i=X_min;i<X_max;i++)
   {
    for (int j=Y_min;j<Y_max;j++)
    {
     for(int k=Z_min;k<Z_max;k++)
     {
      if(IM.getStack().getVoxel(i,j,k)==object)
      {
       std+= Math.pow(mask.getStack().getVoxel(i,j,k)-Some, 2);
       M++;
      }
     }
    }
   }
   std=Math.sqrt(std/M);
   double[] data={Some,std};
   return data;
 }
 /**
  * Returns the offset of the mask-intensity-weighted centroid from the plain geometric centroid of
  * the labelled voxels, in pixels, in the same clipped box. For example, voxels at x=0 and x=2
  * with mask values 1 and 3 give a mean of 2, a geometric X of 1 and a weighted X of
  * (0+6)/(2*2)=1.5, so the X offset is 0.5.
  */
 private double[] Deviation_intensity_weighted_geomCentroids(ImagePlus IM, ImagePlus mask, int object, Object3DVoxels Objects)
 {
  double VOL = Objects.getVolumeUnit();
  double R= Math.pow(VOL/(3.*Math.PI/4.), 0.33333);
  double Width= (R/cal1.pixelWidth)*Search_box_scale;
  double Height=(R/cal1.pixelWidth)*Search_box_scale;
  double Depth=(R/cal1.pixelDepth)*Search_box_scale;
    int X_min=0, X_max=IM.getWidth(), Y_min=0, Y_max=IM.getHeight(), Z_min=0, Z_max=IM.getStack().getSize();
  if ((Objects.getCenterX()-(Width/2))>0)
  {
   X_min=(int) (Objects.getCenterX()-(Width/2));
  }
  if ((Objects.getCenterX()+(Width/2))<IM.getWidth())
  {
   X_max=(int) (Objects.getCenterX()+(Width/2));
  }
  if ((Objects.getCenterY()-(Height/2))>0)
  {
   Y_min=(int) (Objects.getCenterY()-(Height/2));
  }
  if ((Objects.getCenterY()+(Height/2))<IM.getHeight())
  {
   Y_max=(int) (Objects.getCenterY()+(Height/2));
  }
  if ((Objects.getCenterZ()-(Depth/2))>0)
  {
   Z_min=(int) (Objects.getCenterZ()-(Depth/2));
  }
  if ((Objects.getCenterZ()+(Depth/2))<IM.getStack().getSize())
  {
   Z_max=(int) (Objects.getCenterZ()+(Depth/2));
  }
   double X=0;
   double Y=0;
   double Z=0;
   int N=0;
   double Some=0;
   for (int i=X_min;i<X_max;i++)
   {
    for (int j=Y_min;j<Y_max;j++)
    {
     for(int k=Z_min;k<Z_max;k++)
     {
      if(IM.getStack().getVoxel(i,j,k)==object)
      {
       Some+= mask.getStack().getVoxel(i,j,k);
       N++;
      }
     }
    }
   }
   Some=Some/N;
   // The voxels are counted again; the set is the same, so N ends at the same value.
   N=0;
   for (int i=X_min;i<X_max;i++)
   {
    for (int j=Y_min;j<Y_max;j++)
    {
     for(int k=Z_min;k<Z_max;k++)
     {
      if(IM.getStack().getVoxel(i,j,k)==object)
      {
       X+=i;
       Y+=j;
       Z+=k;
       N++;
      }
     }
    }
   }
   X=X/N;
   Y=Y/N;
   Z=Z/N;
   double Xi=0;
   double Yi=0;
   double Zi=0;
   for (int i=X_min;i<X_max;i++)
   {
    for (int j=Y_min;j<Y_max;j++)
    {
     for(int k=Z_min;k<Z_max;k++)
     {
      if(IM.getStack().getVoxel(i,j,k)==object)
      {
       Xi+= i*mask.getStack().getVoxel(i,j,k);
       Yi+= j*mask.getStack().getVoxel(i,j,k);
       Zi+= k*mask.getStack().getVoxel(i,j,k);
      }
     }
    }
   }
   // N*Some equals the sum of the mask values over the object, so each result is a true weighted
   // mean.
   Xi=Xi/(N*Some);
   Yi=Yi/(N*Some);
   Zi=Zi/(N*Some);
   double[] data={Xi-X,Yi-Y,Zi-Z};
   return data;
 }
 public ArrayList<ArrayList<Object3DVoxel_Object_info>> Get_Tree()
 {
  return TREE;
 }
 public ArrayList<Object3DVoxel_Object_info> Get_Branche()
 {
  return Current_Branch;
 }
}
