/*
 * Splits a grid of nodes into branches that run downward from row to row, and collects each branch
 * as its own grid of rows. The tree is held as rows of columns, where each cell is either null or
 * a node array, and each found branch is stored as an index of (row, column) pairs. A cell
 * directly below a branch node always continues the branch. A node elsewhere in the row continues
 * it only when its entries 7..9 equal the previous node's entries 0..2. Each extracted branch is
 * cut out of the tree and appended to History, so Extract must run before Get_Branches returns
 * anything.
 */
package GarleRen;

import java.util.ArrayList;

public class Extract_Branch_of_Tree_MSC {

    /**
     * One entry per extracted branch: a grid of rows holding the branch's nodes at their shifted
     * column, with null elsewhere.
     */
    ArrayList<ArrayList<ArrayList<double[]>>> History = new ArrayList<ArrayList<ArrayList<double[]>>>();
    ArrayList<ArrayList<double[]>> TREE = new ArrayList<ArrayList<double[]>>();

    /**
     * The caller's list itself is kept, not a copy, so the nulling and gap filling done by Extract
     * change the caller's tree as well.
     */
    public Extract_Branch_of_Tree_MSC(ArrayList<ArrayList<double[]>> Tree) {
        TREE = Tree;
    }

    /**
     * Every cell is tried as a branch start in row-major order. Cells already taken by an earlier
     * branch are null by then, so they start nothing.
     */
    public void Extract() {
        boolean Current_Colom_found = false;
        for (int row = 0; row < TREE.size(); row++) {
            for (int colom = 0; colom < TREE.get(row).size(); colom++) {
                // BRANCH is rebuilt for each cell and stays empty when the cell is null, which
                // skips the packing step below.
                ArrayList<ArrayList<double[]>> BRANCH = new ArrayList<ArrayList<double[]>>();
                if (TREE.get(row).get(colom) != null) {
                    ArrayList<double[]> OBJECT = new ArrayList<double[]>();
                    double[] Coord = new double[2];
                    // Coordinates are stored as doubles and cast back to int whenever a node is
                    // looked up.
                    Coord[0] = row;
                    Coord[1] = colom;
                    OBJECT.add(Coord);
                    BRANCH.add(OBJECT);
                    // Each later row extends from the last row added to BRANCH. A row that links
                    // nothing is not added, so the next row tries again from the same nodes and
                    // the branch can skip rows.
                    for (int C_row = row + 1; C_row < TREE.size(); C_row++) {
                        OBJECT = new ArrayList<double[]>();
                        // The last branch row cannot grow inside this loop, because OBJECT is
                        // appended only after all previous nodes are handled.
                        int Length = BRANCH.get(BRANCH.size() - 1).size();
                        for (int previous = 0; previous < Length; previous++) {
                            Current_Colom_found = false;
                            // This scan only acts at the column equal to the previous node's
                            // column. If that column is beyond the end of this row, the previous
                            // node links to nothing here.
                            for (int Next_colomn = 0; Next_colomn < TREE.get(C_row).size(); Next_colomn++) {
                                if (Next_colomn == BRANCH.get(BRANCH.size() - 1).get(previous)[1]) {
                                    if (TREE.get(C_row).get(Next_colomn) == null) {
                                        // search to the left for a node whose entries 7..9 match entries 0..2 of the previous node
                                        // A link needs entries 7..9 of the candidate to equal
                                        // entries 0..2 of the previous node exactly (double ==).
                                        // Only the nearest match on this side is taken.
                                        for (int i = Next_colomn - 1; i >= 0; i--) {
                                            if (TREE.get(C_row).get(i) != null) {
                                                // Example: a previous node with entries 0..2 of (10,
                                                // 20, 3) links to a candidate whose entries 7..9 are
                                                // (10, 20, 3).
                                                if (TREE.get(C_row).get(i)[7] == TREE.get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[0]).get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[1])[0]) {
                                                    if (TREE.get(C_row).get(i)[8] == TREE.get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[0]).get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[1])[1]) {
                                                        if (TREE.get(C_row).get(i)[9] == TREE.get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[0]).get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[1])[2]) {
                                                            double[] Coordinates = new double[2];
                                                            Coordinates[0] = C_row;
                                                            Coordinates[1] = i;
                                                            OBJECT.add(Coordinates);
                                                            Current_Colom_found = true;
                                                            break;
                                                        }
                                                    }

                                                }

                                            }

                                        }

                                        // same search to the right
                                        // This search runs even when the left one matched, so one
                                        // previous node can gain two nodes in the same row.
                                        for (int R_col = Next_colomn + 1; R_col < TREE.get(C_row).size(); R_col++) {
                                            if (TREE.get(C_row).get(R_col) != null) {
                                                if (TREE.get(C_row).get(R_col)[7] == TREE.get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[0]).get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[1])[0]) {
                                                    if (TREE.get(C_row).get(R_col)[8] == TREE.get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[0]).get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[1])[1]) {
                                                        if (TREE.get(C_row).get(R_col)[9] == TREE.get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[0]).get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[1])[2]) {
                                                            double[] Coordinates = new double[2];
                                                            Coordinates[0] = C_row;
                                                            Coordinates[1] = R_col;
                                                            OBJECT.add(Coordinates);
                                                            Current_Colom_found = true;
                                                            break;
                                                        }
                                                    }
                                                }

                                            }

                                        }

                                        // a matching node exists further down: bridge the gap with the node from the row above
                                        if (Current_Colom_found == false) {
                                            // This runs only when both sideways searches failed,
                                            // so this row has no match and the search in effect
                                            // looks for one in later rows, across their full
                                            // width. Only whether a match exists matters: the
                                            // found node is not recorded, and the empty slot
                                            // (C_row, Next_colomn) is added in its place.
                                            for (int N_row = C_row; N_row < TREE.size(); N_row++) {
                                                for (int N_col = 0; N_col < TREE.get(N_row).size(); N_col++) {
                                                    if (TREE.get(N_row).get(N_col) != null) {
                                                        if (TREE.get(N_row).get(N_col)[7] == TREE.get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[0]).get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[1])[0]) {
                                                            if (TREE.get(N_row).get(N_col)[8] == TREE.get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[0]).get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[1])[1]) {
                                                                if (TREE.get(N_row).get(N_col)[9] == TREE.get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[0]).get((int) BRANCH.get(BRANCH.size() - 1).get(previous)[1])[2]) {
                                                                    double[] Coordinates = new double[2];
                                                                    Coordinates[0] = C_row;
                                                                    Coordinates[1] = Next_colomn;
                                                                    OBJECT.add(Coordinates);
                                                                    // The slot is filled with the cell one row up in the
                                                                    // same column. The next row's scan at this column
                                                                    // then takes the direct branch at its non-null
                                                                    // check. The slot is nulled again when the branch is
                                                                    // removed.
                                                                    TREE.get(C_row).set(Next_colomn, TREE.get(C_row - 1).get(Next_colomn));
                                                                    Current_Colom_found = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // The first match in any row is enough, so the row
                                                // scan stops.
                                                if (Current_Colom_found == true) {
                                                    break;
                                                }
                                            }
                                        }

                                        // The column scan ends after the matching column is
                                        // handled, whether or not anything was linked.
                                        break;
                                    } else {
                                        // A node directly below always continues the branch, and
                                        // no sideways search is made for this previous node.
                                        double[] Coordinates = new double[2];
                                        Coordinates[0] = C_row;
                                        Coordinates[1] = Next_colomn;
                                        OBJECT.add(Coordinates);

                                        Current_Colom_found = true;
                                        break;
                                    }
                                } else {
                                    if (Current_Colom_found == true) {
                                        break;
                                    }
                                }
                            }
                        }
                        // Only rows with at least one link become branch rows, which keeps the
                        // last branch row non-empty.
                        if (OBJECT.isEmpty() == false) {
                            BRANCH.add(OBJECT);
                        }
                    }

                }

                // BRANCH holds at least the start cell here, because it is filled only when the
                // start cell is non-null.
                if (BRANCH.isEmpty() == false) {
                    double Cmax = 0;
                    double Rmax = 0;
                    // Cmin starts at 1e6, so any smaller column lowers it on the first comparison.
                    double Cmin = 1.e6;

                    for (int Row = BRANCH.size() - 1; Row > 0; Row--) {
                        for (int col = 0; col < BRANCH.get(Row).size(); col++) {
                            if (BRANCH.get(Row).get(col)[0] > Rmax) {
                                Rmax = BRANCH.get(Row).get(col)[0];
                                break;
                            }
                        }
                    }
                    for (int Row = BRANCH.size() - 1; Row >= 0; Row--) {
                        if (BRANCH.get(Row).size() > 0) {
                            for (int col = 0; col < BRANCH.get(Row).size(); col++) {
                                if (BRANCH.get(Row).get(col)[1] > Cmax) {
                                    Cmax = BRANCH.get(Row).get(col)[1];
                                }
                                if (BRANCH.get(Row).get(col)[1] < Cmin) {
                                    Cmin = BRANCH.get(Row).get(col)[1];
                                }

                            }
                        }
                    }

                    ArrayList<ArrayList<double[]>> Object_Extraction = new ArrayList<ArrayList<double[]>>();

                    for (int i = 0; i < BRANCH.size(); i++) {
                        ArrayList<double[]> Object_in_Row = new ArrayList<double[]>();
                        Object_in_Row.add(null);
                        // Rows are Cmax - Cmin + 1 cells wide: with branch columns 3 and 5 the
                        // width is 3, one initial cell plus two more.
                        for (int u = 0; u < Cmax - Cmin; u++) {
                            Object_in_Row.add(null);
                        }

                        for (int j = 0; j < BRANCH.get(i).size(); j++) {
                            // A node at column c goes to index c - Cmin. In the example above,
                            // column 5 lands at index 2 and column 3 at index 0.
                            Object_in_Row.set((int) ((int) BRANCH.get(i).get(j)[1] - Cmin), TREE.get((int) BRANCH.get(i).get(j)[0]).get((int) BRANCH.get(i).get(j)[1]));
                        }

                        Object_Extraction.add(Object_in_Row);
                    }

                    // remove the extracted branch from the tree
                    for (int i = 0; i < BRANCH.size(); i++) {
                        // Nulling the branch cells makes later start cells and link checks skip
                        // them. Because link checks need a non-null cell, each node is extracted
                        // at most once.
                        for (int j = 0; j < BRANCH.get(i).size(); j++) {
                            TREE.get((int) BRANCH.get(i).get(j)[0]).set((int) BRANCH.get(i).get(j)[1], null);
                        }
                    }

                    // Branch row numbers are not kept: rows that linked nothing were never added,
                    // so each packed grid is compacted vertically.
                    History.add(Object_Extraction);
                }

            }
        }
    }

    /**
     * The live list is returned, and it is empty until Extract has run.
     */
    public ArrayList<ArrayList<ArrayList<double[]>>> Get_Branches() {
        return History;
    }

}
