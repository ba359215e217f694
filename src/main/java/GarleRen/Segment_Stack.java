/*
 * Thresholds and labels a 3D image. segment copies the image, keeps voxels at or above
 * LowThreshold and labels connected components, dropping those smaller than ignored_size. It then
 * records the label stack and takes its highest label as the number of objects found.
 */
package GarleRen;

import ij.ImageStack;
import ij.measure.Calibration;


import mcib3d.image3d.ImageHandler;
import mcib3d.image3d.ImageInt;
import mcib3d.image3d.ImageLabeller;

public class Segment_Stack 
{
 private ImageHandler stack;
 private int Radius_filterX,Radius_filterY,Radius_filterZ;
 private int RadiusXY;
 private int ignored_size;
 private int Max_object_found;
 private int HighThreshold;
 private int LowThreshold;
 private ImageStack Labelled_stack;
 private ImageStack filtered;
 private Calibration cal;
 public Segment_Stack(ImageHandler Stack,int Ign,int Hth,int Lth,int RadiusX)
 {
  // CALIBRATION
  cal=Stack.getCalibration();
  stack=Stack;
  ignored_size=Ign;
  LowThreshold=Lth;
  HighThreshold=Hth;
  Radius_filterX=RadiusX;
  Radius_filterY=RadiusX;
  Radius_filterZ=RadiusX;
 }
 public Segment_Stack(ImageHandler Stack,int Ign,int Hth,int Lth)
 {
  stack=Stack;
  ignored_size=Ign;
  LowThreshold=Lth;
  HighThreshold=Hth;
 }
  public void segment()
 {
    // Works on a duplicate so the caller's image stays unthresholded.
    ImageHandler Morpho= ImageInt.wrap(stack.getImagePlus().duplicate());
    Morpho.setCalibration(cal);
    Morpho=Morpho.thresholdAboveInclusive(LowThreshold);
   //label objects and remove small ones
    ImageLabeller IL = new ImageLabeller();
    IL.setMinSize(ignored_size);
    Labelled_stack=IL.getLabels(Morpho, false).getImageStack();
    // Labels run from 1 upward, so a maximum of 7 means seven objects remained after size
    // filtering.
    Max_object_found=(int)ImageHandler.wrap(Labelled_stack).getMax();
    Morpho=null;
    // Releasing stack means segment can run only once per instance; a second call would find it
    // null.
    stack=null;
 }
  public void segment_Without_Filtering(int R)
 {
  
 }
 public void segment(int R)
 {
  
 }
 public ImageStack Get_Labelled_Stack()
 {
  return Labelled_stack;
 }
 public Integer Get_Object_found()
 {
  return Max_object_found;
 }
 public ImageStack Get_filtered_Stack()
 {
  return filtered;
 }
}
