package GarleRen;

import java.util.ArrayList;

/**
 * Groups tree cells by column. Each branch is the first non-null cell of a column plus every
 * non-null cell below it in the same column.
 */
public class Extract_Branch_of_Tree_CRC {

    //This modul is made to get all distict Clusters in the CC_Tree

    ArrayList<ArrayList<Object3DVoxel_Object_info>> History = new ArrayList<ArrayList<Object3DVoxel_Object_info>>();
    ArrayList<ArrayList<Object3DVoxel_Object_info>> TREE = new ArrayList<ArrayList<Object3DVoxel_Object_info>>();

    public Extract_Branch_of_Tree_CRC(ArrayList<ArrayList<Object3DVoxel_Object_info>> Tree) {

        // Keeps the caller's list itself, so Extract nulls the caller's cells as it consumes them.
        TREE = Tree;

    }

    /**
     * Each cell ends up in exactly one branch. A second call adds nothing, because every cell is
     * already null.
     */
    public void Extract() {
        
        for (int row = 0; row < TREE.size(); row++) {
            for (int colom = 0; colom < TREE.get(row).size(); colom++) {
                ArrayList<Object3DVoxel_Object_info> BRANCH = new ArrayList<Object3DVoxel_Object_info>();
                if (TREE.get(row).get(colom) != null) {
                    //take the object categary in col
                    BRANCH.add(TREE.get(row).get(colom));
                    //Delete the adding object
                    TREE.get(row).set(colom, null);
                    //Look for the same occurenc in th other CCL
                    for (int C_row = row + 1; C_row < TREE.size(); C_row++) {
                        // Every row after row must have at least colom+1 entries, or get throws
                        // IndexOutOfBoundsException.
                        if (TREE.get(C_row).get(colom) != null) {
                            //take the object categary in col
                            BRANCH.add(TREE.get(C_row).get(colom));
                            //Delete the adding object
                            TREE.get(C_row).set(colom, null);
                        }
                    }
                }
                if (BRANCH.isEmpty() == false) {
                    History.add(BRANCH);
                }
            }
        }
    }

    public ArrayList<ArrayList<Object3DVoxel_Object_info>> Get_Branches() {
        
        return History;
    }
}
