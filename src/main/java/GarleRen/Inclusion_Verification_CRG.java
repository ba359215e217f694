/*
 * Checks whether a group of voxels is already represented in a tree of object records. Verify
 * walks the rows from last to first and flags a match as soon as any non-null tree object
 * colocalizes with the constructor's group at 80 percent or more; Is_Exist then reports the
 * result.
 */
package GarleRen;

import java.util.ArrayList;

import mcib3d.geom.Object3DVoxels;

public class Inclusion_Verification_CRG
{
    
    public Inclusion_Verification_CRG(ArrayList<ArrayList<Object3DVoxel_Object_info>> TREE, Object3DVoxels Objects_in_group)
    {
        this.TREE = TREE;
        this.Objects_in_group=Objects_in_group;
    }

    Object3DVoxels Objects;
    private ArrayList<ArrayList<Object3DVoxel_Object_info>> TREE=new ArrayList<>();

    private Object3DVoxels Objects_in_group;
    private int Search_box_scale=4;

    /**
     * Holds the result of the most recent Verify call.
     */
    private boolean Exist=false;

    public void Verify(Object3DVoxels objects) {

        this.Objects = objects;
        // Reset on every call so each call's result is independent of earlier calls.
        Exist = false;
        if (!Exist) {

            for (int i = TREE.size() - 1; i >= 0; i--) {
                for (int j = 0; j < TREE.get(i).size(); j++) {

                    //The group already exists when a tree object colocalizes with it at 80% or more.
                    if (TREE.get(i).get(j) != null) 
                    {
                        Object3DVoxels Tree_Object = new Object3DVoxels(TREE.get(i).get(j).Get_Voxel3D());
                        // Exactly 80 already counts as a match.
                        if (Tree_Object.pcColoc(Objects_in_group) >= 80) 
                        {
                            Exist = true;
                        }
                    }
                    if (Exist) {
                        break;
                    }
                }
                if (Exist) {
                    break;
                }
            }
        }
    }
    
    
    public boolean Is_Exist()
    {
        return Exist;
    }
}
