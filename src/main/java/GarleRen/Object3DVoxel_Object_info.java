/*
 * Holds one tree entry: its centre, volume, class, probabilities, voxel region, parent
 * coordinates, threshold, best probability and a count. The lists and arrays are stored by
 * reference, so Get_Voxel3D and Get_Probability return the caller's own objects.
 */
package GarleRen;

import java.util.ArrayList;

import mcib3d.geom.Voxel3D;

public class Object3DVoxel_Object_info 
{
 private ArrayList<Voxel3D> Valid_region = new ArrayList<Voxel3D>();
 private double[] Probability;
 private int Class;
 private double X;
 private double Y;
 private double Z;
 private double Volume;
 /**
  * Parent coordinates are copied from a matched entry, or are 0,0,0 when Verify found no overlap.
  */
 private double Xp;
 private double Yp;
 private double Zp;
 private double Threshold;
 private int Number;
 private double Best_Prob;
 public Object3DVoxel_Object_info(double x, double y, double z,double volume,int classes, double[] prob,ArrayList<Voxel3D> valid_region,double xp, double yp, double zp,double threshold,double best_Prob) 
 {
  Valid_region=valid_region;
  Probability=prob;
  Class=classes;
  Z=z;
  Y=y;
  X=x;
  Xp=xp;
  Yp=yp;
  Zp=zp;
  Threshold=threshold;
  Volume=volume;
  Best_Prob=best_Prob;
  // Each entry starts by counting itself, so when Tree_Uniclass_reduction sums a run of three
  // fresh entries, the kept entry gets 3.
  Number=1;
 }
 public double Get_X()
 {
  return X;
 }
 public double Get_Y()
 {
  return Y;
 }
 public double Get_Z()
 {
  return Z;
 }
 public int Get_Class()
 {
  return Class;
 }
 public double[] Get_Probability()
 {
  return Probability;
 }
 public double Get_Volume()
 {
  return Volume;
 }
 public ArrayList<Voxel3D> Get_Voxel3D()
 {
  return Valid_region;
 }
 public double Get_Parent_X()
 {
  return Xp;
 }
 public double Get_Parent_Y()
 {
  return Yp;
 }
  public double Get_Parent_Z()
 {
  return Zp;
 }
  public double Get_Threshold()
  {
   return Threshold;
  }
  public int Get_Count()
  {
   return Number;
  }
  public double Get_Best_Propability()
  {
   return Best_Prob;
  }
  public void Set_Parent_X(double xp)
  {
   Xp=xp;
  }
  public void Set_Parent_Y(double yp)
  {
   Yp=yp;
  }
  public void Set_Parent_Z(double zp)
  {
   Zp=zp;
  }
   public void Set_X(double x)
   {
    X=x;
   }
   public void Set_Y(double y)
   {
    Y=y;
   }
   public void Set_Z(double z)
   {
    Z=z;
   }
   public void Set_Threshold(double threshold)
   {
    Threshold=threshold;
   }
   public void Set_Count(int number)
   {
    Number=number;
   }
}
