/*
 * Reports whether an image stack has no voxel above zero, returning false at the first positive
 * voxel it finds.
 */
package GarleRen;

import ij.ImageStack;

public class Is_Empty 
{
 private ImageStack STACK1;
 boolean check;
 public Is_Empty(ImageStack IS)
 {
  STACK1=IS;
 }
 public boolean check()
 {
  check=true;
  for(int i=0;i<STACK1.getWidth();i++)
  {
   for(int j=0;j<STACK1.getHeight();j++)
   {
    for(int k=0;k<STACK1.getSize();k++)
    {
     if(STACK1.getVoxel(i,j,k)>0)
     {
      check=false;
      return check;    
     }
    }
   }
  }
 return check;
 }
}
