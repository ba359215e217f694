/*
 * Collapses runs of same-class entries down each column of the tree, changing the tree in place.
 * Rows are walked from top to bottom, and consecutive non-null entries with one class form a run.
 * When a run of two or more ends, at a class change, a null gap or the last row, only its entry
 * with the highest best probability is kept. That entry's count becomes the sum of the run's
 * counts, and the others are set to null.
 */
package GarleRen;

import ij.IJ;

import java.util.ArrayList;
import java.util.Collections;

public class Tree_Uniclass_reduction 
{
 private ArrayList<ArrayList<Object3DVoxel_Object_info>> TREE =new ArrayList<ArrayList<Object3DVoxel_Object_info>>();
 public Tree_Uniclass_reduction(ArrayList<ArrayList<Object3DVoxel_Object_info>> tREE)
 {
  TREE=tREE;
 }
 public void Reduce()
 {
  // Column indices come from row 0, so the tree must be non-empty and every row must have at least
  // as many slots as row 0.
  for(int j=0;j<TREE.get(0).size();j++)
  {
   // 0 means no run is open; the next non-null entry starts one.
   int Class=0;
   ArrayList<Double> Prob=new ArrayList<Double>();
   // Element holds row indices parallel to Prob and Element_Count, so one position describes one
   // run member.
   ArrayList<Integer> Element = new ArrayList<Integer>();
   ArrayList<Integer> Element_Count = new ArrayList<Integer>();
   for (int i=0;i<TREE.size();i++)
   {
    if (TREE.get(i).get(j)!=null)
    {
     if (Class==0)
     {
      Class=TREE.get(i).get(j).Get_Class();
      Prob.add(TREE.get(i).get(j).Get_Best_Propability());
      Element.add(i);
      Element_Count.add(TREE.get(i).get(j).Get_Count());
     }
     else if (TREE.get(i).get(j).Get_Class()==Class)
          {
           Prob.add(TREE.get(i).get(j).Get_Best_Propability());
           Element.add(i);
           Element_Count.add(TREE.get(i).get(j).Get_Count());
           IJ.log("Prob.size(): "+Prob.size());
           // Closes a run at the last row. For example, if a column's entries have class 2 with
           // best probabilities 0.6, 0.9 and 0.7 and counts 1, 1 and 1, row 1 is kept with count
           // 3, and rows 0 and 2 become null.
           if(i==TREE.size()-1 && Prob.size()>1)
           {
            // Best and count
             IJ.log(" Max row ");
            for(int u=0;u<Element.size();u++)
            { IJ.log("eleme: "+Element.get(u)); 
            }
            for(int u=0;u<Prob.size();u++)
            { IJ.log("Prob: "+Prob.get(u)); 
            }
            int count=0;
            for (int u=0;u<Element_Count.size();u++)
            {
             count=count+Element_Count.get(u);
            }
            double best =Collections.max(Prob);
            // indexOf returns the first maximum, so ties keep the earliest row.
            int index=Element.get(Prob.indexOf(best));
            IJ.log("Best : "+best+" , index : "+index+" , Prob.size() : "+Prob.size()+"");
            TREE.get(index).get(j).Set_Count(count);
            IJ.log ("Count : "+TREE.get(index).get(j).Get_Count()+"");
            for(int r=0;r<Element.size();r++)
            {
             // Element.get(r) unboxes for the comparison with the int index, so values are
             // compared, not references.
             if(Element.get(r)!=index)
             {
              TREE.get(Element.get(r)).set(j, null);
             }
            }   
            // The lists are cleared but Class is kept; this runs only at the last row, so the
            // column loop ends anyway.
            Prob=new ArrayList<Double>();
            Element = new ArrayList<Integer>();
            Element_Count = new ArrayList<Integer>();
           }
          }
          else
          {
           // Best and count
           if (Prob.size()>1 )
           {
            // The class changed. The finished run is collapsed with summed counts, as at the last
            // row and at a gap. This entry then starts a new run.
            int count=0;
            for (int u=0;u<Element_Count.size();u++)
            {
             count=count+Element_Count.get(u);
            }
            double best =Collections.max(Prob);
            int index=Element.get(Prob.indexOf(best));
            TREE.get(index).get(j).Set_Count(count);
            for(int r=0;r<Element.size();r++)
            {
             if(Element.get(r)!=index)
             {
              TREE.get(Element.get(r)).set(j, null);
             }
            }   
           }
           Prob=new ArrayList<Double>();
           Element = new ArrayList<Integer>();
           Element_Count = new ArrayList<Integer>();
           // The entry that broke the run starts a new run of its own class.
           Prob.add(TREE.get(i).get(j).Get_Best_Propability());
           Element.add(i);
           Class=TREE.get(i).get(j).Get_Class();
           Element_Count.add(TREE.get(i).get(j).Get_Count());
          }
    }
    else
    {
     // A null gap closes any open run and resets Class, so entries of the same class on either
     // side of a gap are never merged.
     if(Prob.size()>1)
     {
      int count=0;
      for (int u=0;u<Element_Count.size();u++)
      {
       count=count+Element_Count.get(u);
      }
      double best =Collections.max(Prob);
      int index=Element.get(Prob.indexOf(best));
      TREE.get(index).get(j).Set_Count(count);
      for(int r=0;r<Element.size();r++)
      {
       if(Element.get(r)!=index)
       {
        TREE.get(Element.get(r)).set(j, null);
       }
      }
     }
     Prob=new ArrayList<Double>();
     Element = new ArrayList<Integer>();
     Element_Count = new ArrayList<Integer>();
     Class=0;
     
    }
   }
  }
 }
 public ArrayList <ArrayList<Object3DVoxel_Object_info>> Get_Tree()
 {
  return TREE;
 }
}
