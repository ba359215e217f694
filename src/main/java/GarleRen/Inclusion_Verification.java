/*
 * Places a newly detected nucleus in a tree of nuclei and appends it to the branch row being
 * built. The tree is a list of rows, each a list of nullable double[] records whose column
 * positions are kept aligned across rows. Verify builds the record and searches the rows from last
 * to first for a tree nucleus whose box encloses the new one. It links the record to that parent
 * and, if another child of the same parent already sits in a later row, widens every row with null
 * slots so the children get separate columns. Callers must read results back through Get_Tree and
 * Get_Branche after Verify, because the branch row may be replaced by a new list.
 */
package GarleRen;

import ij.ImagePlus;
import ij.measure.Calibration;

import java.util.ArrayList;

import mcib3d.geom.Object3DVoxels;

public class Inclusion_Verification 
{
    Object3DVoxels Objects;
    /**
     * Row under construction, with the same column layout as the TREE rows and null for empty
     * slots. Verify either edits it in place or swaps it for a rebuilt list when columns are
     * inserted.
     */
    private ArrayList<double[]> Current_Branch=new ArrayList<>();
    /**
     * Rows of nucleus records. Each record holds the center at 0 to 2, then 0, SEUIL, volume in
     * calibrated units, Class, the parent center at 7 to 9 (0 when unlinked), then the
     * probabilities.
     */
    private ArrayList<ArrayList<double[]>> TREE=new ArrayList<ArrayList<double[]>>();
    private ArrayList<ArrayList<double[]>> Unclassed_TREE=new ArrayList<ArrayList<double[]>>();
    private Calibration cal1;
    /**
     * Written at index 4 of each new record; that index is also one of the fields used to find the
     * record again in the last tree row.
     */
    private int SEUIL;
    ImagePlus Filtered;
    ImagePlus Segmented_Image;
    private int Search_box_scale=4;
    int obj;
    private int Class;
    private double[] Prob;
    /**
     * Only references are kept, so Verify's edits to the tree's outer list and to the branch list
     * are visible to the caller's own references until the branch is swapped for a new list.
     */
    public Inclusion_Verification(ImagePlus Filtered, int Object1, ImagePlus Segmented_Image, ArrayList<ArrayList<double[]>> TREE, ArrayList<double[]> Current_Branch, Calibration cal, int SEUIL, int CLass, double[] Prob, ArrayList<ArrayList<double[]>> Unclassed_TREE)
    {
        this.Unclassed_TREE = Unclassed_TREE;
        this.Current_Branch = Current_Branch;
        this.TREE = TREE;
        this.cal1=cal;
        this.SEUIL=SEUIL;
        this.Class = CLass;
        this.Prob= Prob;
        this.Filtered=Filtered;
        this.obj = Object1;
        this.Segmented_Image=Segmented_Image;
    }
    public void Verify(Object3DVoxels objects)
    {

        this.Objects=objects;
        // Fields 7 to 9 start at 0 and are overwritten with the parent's center only when an
        // enclosing tree nucleus is found.
        double[] Nucleus_Information ={Objects.getCenterX(),Objects.getCenterY(),Objects.getCenterZ(),0, SEUIL,Objects.getVolumeUnit(),Class,0,0,0};
        // Grows the array by one slot per probability; for example, three probabilities give a
        // record of 13 values with the probabilities at 10, 11 and 12.
        for(int i =0;i<Prob.length;i++)
        {
            double[] Temp = new double[Nucleus_Information.length+1];
            System.arraycopy(Nucleus_Information, 0, Temp, 0, Nucleus_Information.length);
            Temp[Temp.length-1]=Prob[i];
            Nucleus_Information=Temp;

        }
        // Exist is always false here, so the search runs on every call. Once the nucleus is
        // placed, Exist becomes true and ends every loop below.
        boolean Exist = false;
        if(!Exist)
        {

                // Rows are scanned from the last one back to the first, and the first enclosing
                // nucleus met wins. Column 0 is never tested, because j starts at 1.
                for(int i =TREE.size()-1;i>=0;i--)
                {
                    for(int j=1;j<TREE.get(i).size();j++)
                    {
                        
                        //The nucleus size is not always the same on different slices that represent them. 
                        //When we move from one slice to other the nucleus size changes slightly and the center of the masse move as well. 
                        //We intentionally choose a box instead of a sphere ( to simplify the calculation ).

                        //one single nucleus must not exist twice in the branch.
                        if(TREE.get(i).get(j)!=null)
                        {
                            // Turns the tree nucleus's volume into a radius. For example, a volume
                            // of 4.5*(PI/6)*1000 gives about 9.9998 with the 0.33333 exponent, not
                            // exactly 10.
                            double R_Sphere=Math.pow((TREE.get(i).get(j)[5]/(4.5*(Math.PI / 6))),0.33333);
                            // The same pixelHeight scales both X and Y. The cast truncates: a
                            // radius of 9.9998 with pixelHeight 0.5 gives 19.9995, stored as 19.
                            int RXY=(int)(R_Sphere/cal1.pixelHeight);
                            int RZ=(int)(R_Sphere/cal1.pixelDepth); 
                            //A margin of 20% of the current object's radius must also fit inside the tree nucleus.
                            R_Sphere=Math.pow((Objects.getVolumeUnit()/(4.5*(Math.PI / 6))),0.33333);
                            // With the same 9.9998 radius and pixelHeight 0.5, the margin is
                            // 3.99991 pixels, truncated to 3.
                            int RXY1=(int)(R_Sphere/cal1.pixelHeight*0.2);
                            int RZ1=(int)(R_Sphere/cal1.pixelDepth*0.2); 

                            // Strict inequalities: the new center, widened by the margin, must lie
                            // fully inside the tree nucleus's box on all three axes. Touching an
                            // edge does not count.
                            if(Objects.getCenterX()+RXY1<TREE.get(i).get(j)[0]+RXY 
                               &&   Objects.getCenterX()-RXY1>TREE.get(i).get(j)[0]-RXY
                               &&   Objects.getCenterY()+RXY1<TREE.get(i).get(j)[1]+RXY
                               &&   Objects.getCenterY()-RXY1>TREE.get(i).get(j)[1]-RXY
                               &&   Objects.getCenterZ()+RZ1<TREE.get(i).get(j)[2]+RZ
                               &&   Objects.getCenterZ()-RZ1>TREE.get(i).get(j)[2]-RZ
                               )
                            {

                                // Always_There is the same array as Nucleus_Information, so the
                                // writes below change the record that would otherwise be appended
                                // at the end.
                                double[] Always_There = Nucleus_Information;
                                // Fields 7 to 9 now record which tree nucleus contains this one.
                                // Later rows use them to recognise children of the same parent.
                                Always_There[7] = TREE.get(i).get(j)[0];
                                Always_There[8] = TREE.get(i).get(j)[1];
                                Always_There[9] = TREE.get(i).get(j)[2];
                                // Just_one makes sure the parent entry is copied at most once, on
                                // the first non-null record met in the later rows.
                                boolean Just_one=true;
                                int new_R=i;
                                int new_C=0;
                                // A parent in the last row has no later rows that could hold a
                                // sibling, so that case goes straight to direct placement in the
                                // else branch.
                                if(i!=TREE.size()-1)
                                {
                                new_R=i+1;
                                new_C=0;
                                // Looks in every row after the parent's row for a record already
                                // linked to the same parent, which would mean the parent has
                                // divided.
                                for(;!Exist&&new_R<TREE.size();new_R++)
                                {
                                    for(new_C =0; new_C<TREE.get(new_R).size();new_C++)
                                    {
                                                if(TREE.get(new_R).get(new_C)==null)
                                                    continue;
                                                if(Just_one)
                                                {                    
                                                    // Replaces the parent entry in TREE with a new array
                                                    // holding the same values. After this, the entry is
                                                    // no longer the same object as any other list that
                                                    // shares the old array.
                                                    double[] Nucleus_Divided = new double[TREE.get(i).get(j).length];
                                                    for (int p=0;p<TREE.get(i).get(j).length;p++)
                                                    {
                                                        Nucleus_Divided[p]=TREE.get(i).get(j)[p];    
                                                    }
                                                    Just_one = false;
                                                    TREE.get(i).set(j, Nucleus_Divided);
                                                }
                                                // Exact double equality works here because fields 7
                                                // to 9 were copied straight from the parent's fields
                                                // 0 to 2.
                                                if(TREE.get(new_R).get(new_C)[7]==TREE.get(i).get(j)[0]
                                                   &&
                                                   TREE.get(new_R).get(new_C)[8]==TREE.get(i).get(j)[1]
                                                   &&
                                                   TREE.get(new_R).get(new_C)[9]==TREE.get(i).get(j)[2]
                                                  )
                                                {

                                                    // Only a sibling left of the parent column (new_C <
                                                    // j) or in the same column (new_C == j) is handled.
                                                    // A sibling to the right leaves Exist false, and the
                                                    // scan moves on to the next record.
                                                    if(new_C<j) 
                                                    {    
                                                        // The matching nucleus lies left of the current one.
                                                        // Four slots are inserted after column new_C in every row:
                                                        // rows from new_R down receive the nucleus in the last slot,
                                                        // rows above are padded with null before their original entry.
                                                        for(int replace_R=TREE.size()-1;replace_R>=new_R;replace_R--)
                                                        {
                                                            // For example, with new_C = 1 the row [a,b,c]
                                                            // becomes [a,b,null,null,null,X,c], where X is the
                                                            // new record. Every rebuilt row grows by four.
                                                            ArrayList<double[]> Shift = new ArrayList<>();
                                                            for(int replace_C=0;replace_C<TREE.get(replace_R).size();replace_C++)
                                                            {
                                                                if(replace_C==new_C)
                                                                {
                                                                    Shift.add(TREE.get(replace_R).get(replace_C));
                                                                    Shift.add(null);
                                                                    Shift.add(null);
                                                                    Shift.add(null);
                                                                    Shift.add(Always_There);
                                                                }
                                                                else
                                                                {
                                                                    Shift.add(TREE.get(replace_R).get(replace_C));
                                                                }
                                                            }
                                                            TREE.set(replace_R, Shift);
                                                        }                                                    
                                                        // With new_C = 1, an upper row [a,b,c] becomes
                                                        // [a,null,null,null,null,b,c], so b lines up under
                                                        // the new record's column.
                                                        for(int replace_R=new_R-1;replace_R>=0;replace_R--)
                                                        {
                                                            ArrayList<double[]> Shift = new ArrayList<>();
                                                            for(int replace_C=0;replace_C<TREE.get(replace_R).size();replace_C++)
                                                            {
                                                                if(replace_C==new_C)
                                                                {
                                                                    Shift.add(null);
                                                                    Shift.add(null);
                                                                    Shift.add(null);
                                                                    Shift.add(null);
                                                                    Shift.add(TREE.get(replace_R).get(replace_C));
                                                                }
                                                                else
                                                                {
                                                                    Shift.add(TREE.get(replace_R).get(replace_C));
                                                                }
                                                            }
                                                            TREE.set(replace_R, Shift);
                                                        }
                                                        //We can now add the Nucleus to the current row;
                                                        if(new_C>Current_Branch.size()-1)
                                                        {
                                                            // Pads the branch up to size new_C, so the record
                                                            // lands at index new_C, followed by one null. For
                                                            // example, size 2 and new_C = 5 gives three nulls, X
                                                            // at 5 and null at 6.
                                                            int SIZE = Current_Branch.size();
                                                            for(int l=0;l<new_C-SIZE;l++)
                                                                {
                                                                    Current_Branch.add(null);
                                                                } 
                                                                Current_Branch.add(Always_There);
                                                                Current_Branch.add(null);
                                                        }
                                                        else
                                                        {
                                                            // The branch gets the same four-slot insertion as
                                                            // the lower tree rows, so the record sits at new_C +
                                                            // 4.
                                                            ArrayList<double[]> Current_Row = new ArrayList<>();
                                                            for(int m=0;m<Current_Branch.size();m++)
                                                            {
                                                                if(m==new_C)
                                                                {
                                                                    Current_Row.add(Current_Branch.get(m));
                                                                    Current_Row.add(null);
                                                                    Current_Row.add(null);
                                                                    Current_Row.add(null);
                                                                    Current_Row.add(Always_There);
                                                                }
                                                                else
                                                                {
                                                                    Current_Row.add(Current_Branch.get(m));
                                                                }
                                                            }
                                                            Current_Branch=Current_Row;
                                                        }
                                                        Exist=true;
                                                    }
                                                    else if(new_C==j) 
                                                    {
                                                        // The matching nucleus is in the same column as the current one.
                                                        // Rows from new_R down receive the nucleus four slots after column new_C,
                                                        // rows above have their entry moved to the right by two spaces.
                                                        for(int replace_R=TREE.size()-1;replace_R>=new_R;replace_R--)
                                                        {
                                                            // Lower rows get the same insertion as in the
                                                            // left-hand case: the record sits four slots after
                                                            // column new_C.
                                                            ArrayList<double[]> Shift = new ArrayList<>();
                                                            for(int replace_C=0;replace_C<TREE.get(replace_R).size();replace_C++)
                                                            {
                                                                if(replace_C==new_C)
                                                                {
                                                                    Shift.add(TREE.get(replace_R).get(replace_C));
                                                                    Shift.add(null);
                                                                    Shift.add(null);
                                                                    Shift.add(null);
                                                                    Shift.add(Always_There);
                                                                }
                                                                else
                                                                {
                                                                    Shift.add(TREE.get(replace_R).get(replace_C));
                                                                }
                                                            }
                                                            TREE.set(replace_R, Shift);
                                                        }                                                    
                                                        // Upper rows have their new_C entry centred between
                                                        // two nulls on each side. For example, with new_C =
                                                        // 1 the row [a,b,c] becomes
                                                        // [a,null,null,b,null,null,c].
                                                        for(int replace_R=new_R-1;replace_R>=0;replace_R--)
                                                        {
                                                            ArrayList<double[]> Shift = new ArrayList<>();
                                                            for(int replace_C=0;replace_C<TREE.get(replace_R).size();replace_C++)
                                                            {
                                                                if(replace_C==new_C)
                                                                {
                                                                    Shift.add(null);
                                                                    Shift.add(null);
                                                                    Shift.add(TREE.get(replace_R).get(replace_C));
                                                                    Shift.add(null);
                                                                    Shift.add(null);
                                                                }
                                                                else
                                                                {
                                                                    Shift.add(TREE.get(replace_R).get(replace_C));
                                                                }
                                                            }
                                                            TREE.set(replace_R, Shift);
                                                        }
                                                        //We can now add the Nucleus to the current row;
                                                        int branch_size = Current_Branch.size();
                                                        for (int u=0;u<TREE.get(TREE.size() - 1).size()-branch_size;u++)
                                                        {
                                                            Current_Branch.add(null);
                                                        }
                                                        //We Can add the Inclusion value to the Tree without been scared of an IndexOutofBands.
                                                        int ind = 0;
                                                        // Finds the column of the record in the last row,
                                                        // which received Always_There itself during the
                                                        // insertion. The match uses fields 0, 1, 3 and 4; if
                                                        // no slot matches, ind stays 0.
                                                        for (int u =0 ; u< TREE.get(TREE.size()-1).size(); u++)
                                                        {
                                                            if(TREE.get(TREE.size()-1).get(u)!=null)
                                                            {
                                                                if(TREE.get(TREE.size()-1).get(u)[0]==Always_There[0]&&
                                                                   TREE.get(TREE.size()-1).get(u)[1]==Always_There[1]&&
                                                                   TREE.get(TREE.size()-1).get(u)[3]==Always_There[3]&&
                                                                   TREE.get(TREE.size()-1).get(u)[4]==Always_There[4])
                                                                {
                                                                    ind = u;
                                                                }
                                                            }
                                                        }
                                                        Current_Branch.set(ind, Always_There);
                                                        Exist=true;
                                                    }
                                                }
                                            // Leaves the column loop. The row loop's !Exist
                                            // condition then ends the scan of later rows.
                                            if(Exist)
                                            {                                            
                                                break;
                                            }
                                        }
                                    }   

                                    // No sibling was found, so the record is placed in the
                                    // parent's own column j.
                                    if(!Exist)
                                    {
                                        //If the above and the bellow nucleus do not match the left or the right, then we can add the nucleus to the branch to save it.


                                        if(j>Current_Branch.size()-1)
                                        {

                                            // Pads the branch so the record lands exactly at index
                                            // j, followed by one trailing null.
                                            int SIZE = Current_Branch.size();
                                            for(int l=0;l<j-SIZE;l++)
                                            {
                                                Current_Branch.add(null);
                                            } 
                                            Current_Branch.add(Always_There);
                                            Current_Branch.add(null);
                                        }
                                        else
                                        {
                                            
                                            // Slot j of the branch is already taken. Every tree
                                            // row then has its entry at j centred between two
                                            // nulls each side, and the branch gets three nulls and
                                            // the record after its own entry at j.
                                            if(Current_Branch.get(j)!=null)
                                            {
                                                for(int replace_R=TREE.size()-1;replace_R>=0;replace_R--)
                                                {
                                                    ArrayList<double[]> Shift = new ArrayList<>();
                                                    for(int replace_C=0;replace_C<TREE.get(replace_R).size();replace_C++)
                                                    {
                                                        if(replace_C==j)
                                                        {
                                                            Shift.add(null);
                                                            Shift.add(null);
                                                            Shift.add(TREE.get(replace_R).get(replace_C));
                                                            Shift.add(null);
                                                            Shift.add(null);
                                                        }
                                                        else
                                                        {
                                                            Shift.add(TREE.get(replace_R).get(replace_C));
                                                        }
                                                    }
                                                    TREE.set(replace_R, Shift);
                                                }
                                                // For example, with j = 1 the branch [p,q,r] becomes
                                                // [p,q,null,null,null,X,r], while each tree row
                                                // grows by four around column j.
                                                ArrayList<double[]> Current_Row = new ArrayList<>();
                                                for(int m=0;m<Current_Branch.size();m++)
                                                {
                                                    if(m==j)
                                                    {
                                                        Current_Row.add(Current_Branch.get(m));
                                                        Current_Row.add(null);
                                                        Current_Row.add(null);
                                                        Current_Row.add(null);
                                                        Current_Row.add(Always_There);
                                                    }
                                                    else
                                                    {
                                                        Current_Row.add(Current_Branch.get(m));
                                                    }
                                                }
                                                Current_Branch=Current_Row;
                                            }
                                            else
                                            {
                                            // The slot at j is free, so the record goes straight
                                            // into the parent's column without reshaping any row.
                                            Current_Branch.set(j, Always_There);
                                            }
                                        }
                                        Exist=true;
                                        // Leaves the column loop; the check after that loop then
                                        // leaves the row loop too.
                                        break;
                                    }
                                }
                                else 
                                {
                                    // The parent is in the last row: the record goes to column j
                                    // with the same padding rule as above.
                                    if(j>Current_Branch.size()-1)
                                    {
                                        
                                        int SIZE = Current_Branch.size();
                                        for(int l=0;l<j-SIZE;l++)
                                        {
                                            Current_Branch.add(null);
                                        } 
                                        Current_Branch.add(Always_There);
                                        Current_Branch.add(null);
                                    }
                                    else
                                    {
                                        if(j<Current_Branch.size())
                                        {
                                            
                                            if(Current_Branch.get(j)!=null)
                                            {
                                                //Replace the tree nucleus by a copy before the columns are shifted.
                                                double[] Nucleus_Divided = new double[TREE.get(i).get(j).length];
                                                for (int p=0;p<TREE.get(i).get(j).length;p++)
                                                {
                                                    Nucleus_Divided[p]=TREE.get(i).get(j)[p];    
                                                }
                                                
                                                TREE.get(i).set(j, Nucleus_Divided);
                                                // Centres each row's entry at column j between two
                                                // nulls on each side, exactly as in the
                                                // occupied-slot case above.
                                                for(int l=TREE.size()-1;l>=0;l--)
                                                {
                                                    ArrayList<double[]> Shift = new ArrayList<>();
                                                    for(int m=0;m<TREE.get(l).size();m++)
                                                    {
                                                        if(m==j)
                                                        {
                                                            Shift.add(null);
                                                            Shift.add(null);
                                                            Shift.add(TREE.get(l).get(m));
                                                            Shift.add(null);
                                                            Shift.add(null);
                                                        }
                                                        else
                                                        {
                                                            Shift.add(TREE.get(l).get(m));
                                                        }
                                                    }
                                                    TREE.set(l, Shift);
                                                }
                                                
                                                // The branch gets the record four slots after its
                                                // existing entry at j. Entries before and after j
                                                // keep their order, because both of those branches
                                                // copy unchanged.
                                                ArrayList<double[]> Current_Row = new ArrayList<>();
                                                for(int m=0;m<Current_Branch.size();m++)
                                                {
                                                    if(m<j)
                                                    {
                                                        Current_Row.add(Current_Branch.get(m));
                                                    }
                                                    else if(m==j)
                                                    {
                                                        Current_Row.add(Current_Branch.get(m));
                                                        Current_Row.add(null);
                                                        Current_Row.add(null);
                                                        Current_Row.add(null);
                                                        Current_Row.add(Always_There);
                                                    }
                                                    else
                                                    {
                                                        Current_Row.add(Current_Branch.get(m));
                                                    }
                                                }
                                                Current_Branch=Current_Row;
                                                
                                            }
                                            else
                                            {
                                            Current_Branch.set(j, Always_There);
                                            }
                                        }
                                        
                                    }
                                    // Placement under a parent in the last row always succeeds, so
                                    // Exist ends both scan loops.
                                    Exist=true;
                                }
                            }

                        }
                        if(Exist)
                        {
                            break;
                        }
                    }
                    if(Exist)
                    {
                        break;
                    }
            }
        }
        // No tree nucleus encloses the new one, so the record is appended in a fresh column at the
        // branch's right end.
        if(!Exist)
        {
            if(TREE.isEmpty())
            {                                    
                // An empty branch starts as [null, record, null], which puts the first record at
                // column 1, the first column the scan tests.
                if(Current_Branch.isEmpty())
                {
                    Current_Branch.add(null);
                    Current_Branch.add(Nucleus_Information);
                    Current_Branch.add(null);
                }
                else
                {
                    Current_Branch.add(Nucleus_Information);
                    Current_Branch.add(null);
                }
            }
            else
            {
                // Finds the widest tree row so the new record is placed past every existing
                // column.
                int Row_Length = 0;
                for (int i =0; i<TREE.size();i++)
                {
                    if(TREE.get(i).size()>Row_Length)
                    {
                        Row_Length=TREE.get(i).size();
                    }
                }
                // For example, a widest row of 5 and a branch of size 2 gives three nulls, the
                // record at index 5, then a null. A branch already longer than every row gives a
                // negative length and no padding.
                int length = Row_Length-Current_Branch.size();
                for(int i =0 ;i<length;i++)
                {
                    Current_Branch.add(null);
                }
                Current_Branch.add(Nucleus_Information);
                Current_Branch.add(null);
            }

        }
        // Clears only this object's references; the images the caller passed in are left as they
        // are.
        Segmented_Image=null;
        Filtered=null;
    }
    public ArrayList<ArrayList<double[]>> Get_Tree()
    {
        // Returns the same outer list given to the constructor, but some of its rows may have been
        // replaced by rebuilt lists.
        return TREE;
    }
    public ArrayList<double[]> Get_Branche()
    {
        // May be a different list from the one passed to the constructor, since several placements
        // rebuild the branch as a new list.
        return Current_Branch;
    }
}
