/*
 * Collapses a layered history of per-step records into summary objects and keeps or drops them
 * using a contained label and a set of containing labels. For each outer entry of the history,
 * Extract follows each column down from its first non-null record until it reaches a null, and
 * merges that run into one record. The merged record takes its start point from the last record of
 * the run, its end point from the first, and its other fields from the best-scoring record of the
 * chosen group. When an entry yields more than one object, the objects are linked into
 * parent-child families wherever one object's end point meets another's start point. The labels
 * then decide which members of each family go to the output. Results build up in Extraced_Objects,
 * which get_Objects returns after Extract.
 */
package GarleRen;

import java.util.ArrayList;

public class Extract_Final_Objects_MSC {
    /**
     * Each outer entry is processed on its own. It holds rows, and each row holds one double[]
     * record or null per column. Extract overwrites each record it consumes with null.
     */
    ArrayList<ArrayList<ArrayList<double[]>>> Separation_History = new ArrayList<ArrayList<ArrayList<double[]>>>();
    /**
     * Collects results from every outer entry and from every Extract call; it is never cleared.
     */
    ArrayList<double[]> Extraced_Objects = new ArrayList<double[]>();
    /**
     * Index 0 holds the contained label and later indices hold the containing labels. Both are
     * compared against field 6 of the records.
     */
    ArrayList<Integer> Contained_Containing = new ArrayList<Integer>();


    /**
     * clone copies only the outer list, so the row lists are shared with the caller and the
     * nulling done by Extract also changes the caller's history. The label list is kept by
     * reference, and Extract fills it with zeros if it is empty.
     */
    public Extract_Final_Objects_MSC(ArrayList<ArrayList<ArrayList<double[]>>> separation_history, ArrayList<Integer> contained_Containing) {
        Separation_History = (ArrayList<ArrayList<ArrayList<double[]>>>) separation_history.clone();
        Contained_Containing = contained_Containing;
    }
    /*
    Contained_Containing
    0=contained label
    1.. = containing labels
     */


    public void Extract() {
        // Current_Extraced_Objects and Visited_Colom are rebuilt for each outer entry, so families
        // and columns never span two entries.
        for (int i = 0; i < Separation_History.size(); i++) {
            // tempraly created to check contained and containing
            ArrayList<double[]> Current_Extraced_Objects = new ArrayList<double[]>();


            // Holds the columns that have already started a branch in this entry. Each column
            // therefore gives at most one branch per entry, and records further down the same
            // column, below a null gap, are never collected.
            ArrayList<Integer> Visited_Colom = new ArrayList<Integer>();
            for (int j = 0; j < Separation_History.get(i).size(); j++) {


                for (int k = 0; k < Separation_History.get(i).get(j).size(); k++) {
                    if (Separation_History.get(i).get(j).get(k) != null && !Visited_Colom.contains(k)) {
                        ArrayList<double[]> Branch = new ArrayList<double[]>();
                        Visited_Colom.add(k);
                        Branch.add(Separation_History.get(i).get(j).get(k));
                        Separation_History.get(i).get(j).set(k, null);

                        //Extarct Branch
                        for (int C_row = j + 1; C_row < Separation_History.get(i).size(); C_row++) {
                            // The branch follows the same column row by row and stops at the first
                            // null, so it is one unbroken run that starts at row j.
                            if (Separation_History.get(i).get(C_row).get(k) != null) {
                                Branch.add(Separation_History.get(i).get(C_row).get(k));
                                Separation_History.get(i).get(C_row).set(k, null);
                            } else {
                                break;
                            }

                        }

                        // Both points are taken before the branch is thinned below, so they come
                        // from the full run: the end point from fields 7-9 of the first record and
                        // the start point from fields 0-2 of the last.
                        double[] XYZ_Start = new double[3];
                        double[] XYZ_End = new double[3];
                        XYZ_End[0] = Branch.get(0)[7];
                        XYZ_End[1] = Branch.get(0)[8];
                        XYZ_End[2] = Branch.get(0)[9];

                        XYZ_Start[0] = Branch.get(Branch.size() - 1)[0];
                        XYZ_Start[1] = Branch.get(Branch.size() - 1)[1];
                        XYZ_Start[2] = Branch.get(Branch.size() - 1)[2];


                        // drop rows repeating an earlier label
                        for (int index = 0; index < Branch.size(); index++) {
                            // The scan runs from the end so that removals do not shift rows still
                            // waiting to be checked, and the first record with a given field-4
                            // value survives. Field-4 values 3,5,3,5 shrink to 3,5, and after this
                            // pass field 4 is unique within the branch.
                            for (int C_row = Branch.size() - 1; C_row > index; C_row--) {
                                if (Branch.get(C_row)[4] == Branch.get(index)[4]) {
                                    Branch.remove(C_row);
                                }
                            }

                        }

                        for (int C_row = Branch.size() - 1; C_row >= 0; C_row--) {
                        }


                        //seperate Clusert
                        ArrayList<ArrayList<double[]>> Cluster = new ArrayList<ArrayList<double[]>>();

                        // Groups records by equal field 6 in order of first appearance. Each seed
                        // is followed by its matches, taken from the back. Field-6 values 2,1,2,2
                        // give the groups {rows 0,3,2} and {row 1}.
                        while (!Branch.isEmpty()) {
                            ArrayList<double[]> Group = new ArrayList<double[]>();
                            Group.add(Branch.get(0));
                            Branch.remove(0);

                            for (int C_row = Branch.size() - 1; C_row >= 0; C_row--) {
                                if (Group.get(0)[6] == Branch.get(C_row)[6]) {
                                    Group.add(Branch.get(C_row));
                                    Branch.remove(C_row);
                                }
                            }
                            Cluster.add(Group);
                        }

                        //remove cluster that are less than tehMax Number of rows in
                        int Max = 0;
                        // Every group holds at least its seed, so Max is at least 1 and at least
                        // one group survives the pruning. This keeps Cluster.get(0) valid. Group
                        // sizes 3,1,3 leave the two groups of size 3.
                        for (int C_row = 0; C_row < Cluster.size(); C_row++) {
                            if (Cluster.get(C_row).size() > Max) {
                                Max = Cluster.get(C_row).size();
                            }
                        }
                        for (int C_row = Cluster.size() - 1; C_row >= 0; C_row--) {
                            if (Cluster.get(C_row).size() < Max) {
                                Cluster.remove(C_row);
                            }

                        }

                        // among the largest clusters, select the one with the smallest label
                        ArrayList<double[]> Pro_Max = Cluster.get(0);
                        // The group whose first record has the smallest field 4 wins. Ties cannot
                        // occur, because field 4 is unique within the branch after the thinning.
                        for (int C_row = 0; C_row < Cluster.size(); C_row++) {
                            if (Cluster.get(C_row).get(0)[4] < Pro_Max.get(0)[4]) {
                                Pro_Max = Cluster.get(C_row);
                            }

                        }


                        double[] Best_Pro = Pro_Max.get(0);
                        for (int f = 0; f < Pro_Max.size(); f++) {

                            // All records in a group share field 6, so every comparison reads the
                            // same index, 9 plus field 6. When field 6 is 2, that is index 11, and
                            // each record must be at least that long. The test is strict, so the
                            // earliest record wins ties.
                            if (Pro_Max.get(f)[(int) (9 + Pro_Max.get(f)[6])] > Best_Pro[(int) (9 + Pro_Max.get(f)[6])])
                                Best_Pro = Pro_Max.get(f);
                        }

                        //fill info
                        double[] Info = new double[Best_Pro.length];
                        // The result copies the winning record except for its points, which span
                        // the whole run: the start from the branch's last record and the end from
                        // its first.
                        Info[0] = XYZ_Start[0];
                        Info[1] = XYZ_Start[1];
                        Info[2] = XYZ_Start[2];

                        Info[7] = XYZ_End[0];
                        Info[8] = XYZ_End[1];
                        Info[9] = XYZ_End[2];
                        for (int u = 3; u < Best_Pro.length; u++)
                            if (u != 7 && u != 8 && u != 9)
                                Info[u] = Best_Pro[u];

                        //extraces
                        Current_Extraced_Objects.add(Info);
                    }

                }
            }


            //Store extracetd labels with contained and containing labels
            if (Current_Extraced_Objects.size() == 1) {
                //no Containing and Contained if extracted object is just one
                Extraced_Objects.add(Current_Extraced_Objects.get(0));
            } else {
                // Also reached when no object was extracted. In that case no family is built and
                // nothing is stored, but an empty label list is still filled below.
                ArrayList<ArrayList<double[]>> Parrent_Children = new ArrayList<ArrayList<double[]>>();
                // Each object except the last is tried as a parent, and only later objects are
                // searched. An object becomes a child when its end point lies within 0.1 of the
                // parent's start point on every axis, e.g. end (1.05, 2.0, 2.92) against start
                // (1.0, 2.0, 3.0).
                for (int C_row = 0; C_row < Current_Extraced_Objects.size() - 1; C_row++) {


                    ArrayList<double[]> Current_group = new ArrayList<double[]>();

                    //get group of childern
                    for (int N_row = C_row + 1; N_row < Current_Extraced_Objects.size(); N_row++) {

                        if (Math.abs(Current_Extraced_Objects.get(N_row)[7] - Current_Extraced_Objects.get(C_row)[0]) <= 0.1 && Math.abs(Current_Extraced_Objects.get(N_row)[8] - Current_Extraced_Objects.get(C_row)[1]) <= 0.1 && Math.abs(Current_Extraced_Objects.get(N_row)[9] - Current_Extraced_Objects.get(C_row)[2]) <= 0.1) {
                            // The parent is added only once, before its first child, so each
                            // family list holds the parent at index 0 followed by its children.
                            if (Current_group.isEmpty() == true) {
                                Current_group.add(Current_Extraced_Objects.get(C_row));
                                Current_group.add(Current_Extraced_Objects.get(N_row));
                            } else {
                                Current_group.add(Current_Extraced_Objects.get(N_row));
                            }


                        }
                    }

                    //fill the Parent_Children
                    if (!Current_group.isEmpty()) {
                        Parrent_Children.add(Current_group);
                    }

                }


                // With no labels supplied, the caller's list becomes 0,0,0, which makes 0 both the
                // contained label and the only containing label.
                if (Contained_Containing.isEmpty()) {
                    Contained_Containing.add(0);
                    Contained_Containing.add(0);
                    Contained_Containing.add(0);
                }
                // Dividable holds the objects that will be output. Non_Dividable holds records
                // that mark families to pass over; they are matched on fields 0, 1 and 3.
                ArrayList<double[]> Dividable = new ArrayList<double[]>();
                ArrayList<double[]> Non_Dividable = new ArrayList<double[]>();


                //we analys each indicadent families
                ArrayList<Integer> Containing = new ArrayList<Integer>();

                // we dont need the first one, since it is contained label
                for (int m = 1; m < Contained_Containing.size(); m++)
                    Containing.add(Contained_Containing.get(m));

                //for each familu

                for (int u = 0; u < Parrent_Children.size(); u++) {
                    boolean Continue = false;
                    if (Non_Dividable.size() > 0)
                        for (int n = 0; n < Non_Dividable.size(); n++) {
                            // A family is passed over when its parent matches a non-dividable
                            // record exactly on fields 0, 1 and 3. Its children are then marked
                            // too, so the mark spreads to any later family headed by one of them.
                            // The continue also skips the member removal at the end of the loop.
                            if (Parrent_Children.get(u).get(0)[0] == Non_Dividable.get(n)[0] && Parrent_Children.get(u).get(0)[1] == Non_Dividable.get(n)[1] && Parrent_Children.get(u).get(0)[3] == Non_Dividable.get(n)[3]) {
                                Continue = true;
                                for (int p = 1; p < Parrent_Children.get(u).size(); p++)
                                    Non_Dividable.add(Parrent_Children.get(u).get(p));
                                break;
                            }
                        }

                    if (Continue == true)
                        continue;


                    // The Integer label is unboxed for the comparison, so a label of 2 matches a
                    // field-6 value of 2.0.
                    if (Parrent_Children.get(u).get(0)[6] == Contained_Containing.get(0)) {
                        //check if tehir is in containing
                        int vote = 0;
                        for (int k = 1; k < Parrent_Children.get(u).size(); k++) {
                            if (Containing.contains((int) Parrent_Children.get(u).get(k)[6]))
                                ++vote;
                        }


                        // The vote reaches the child count only when every child's field 6 is a
                        // containing label. In that case the parent is kept and its children are
                        // marked non-dividable; for example, a contained parent whose two children
                        // both carry containing labels is kept.
                        if (vote >= (Parrent_Children.get(u).size() - 1)) {
                            //Containing: Just add parnt if dose not exist
                            //for Child -> All should added
                            boolean exist = false;
                            // Duplicates are detected by exact equality on fields 0, 1, 2 and 5,
                            // with no tolerance.
                            for (int j = 0; j < Dividable.size(); j++) {
                                if (Dividable.get(j)[0] == Parrent_Children.get(u).get(0)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(0)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(0)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(0)[5]) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (exist == false)
                                Dividable.add(Parrent_Children.get(u).get(0));
                            for (int k = 1; k < Parrent_Children.get(u).size(); k++)
                                //make children non dividable
                                Non_Dividable.add(Parrent_Children.get(u).get(k));
                        } else {
                            //add all childs to dividable

                            for (int k = 1; k < Parrent_Children.get(u).size(); k++) {


                                boolean exist = false;
                                for (int j = 0; j < Dividable.size(); j++) {
                                    if (Dividable.get(j)[0] == Parrent_Children.get(u).get(k)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(k)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(k)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(k)[5]) {
                                        exist = true;
                                        break;
                                    }
                                }
                                if (exist == false)
                                    Dividable.add(Parrent_Children.get(u).get(k));
                            }
                            //Is there a chanc parnt is in list? may be it is in
                            //we removbe it from list
                            for (int j = Dividable.size() - 1; j >= 0; j--)
                                if (Dividable.get(j)[0] == Parrent_Children.get(u).get(0)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(0)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(0)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(0)[5]) {
                                    // At most one copy can match, since additions to Dividable are
                                    // deduplicated on the same four fields.
                                    Dividable.remove(j);
                                    break;
                                }
                        }
                    } else {
                        //add all childs to dividable
                        for (int k = 1; k < Parrent_Children.get(u).size(); k++) {


                            boolean exist = false;
                            for (int j = 0; j < Dividable.size(); j++) {
                                if (Dividable.get(j)[0] == Parrent_Children.get(u).get(k)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(k)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(k)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(k)[5]) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (exist == false)
                                Dividable.add(Parrent_Children.get(u).get(k));
                        }

                        for (int j = Dividable.size() - 1; j >= 0; j--)
                            if (Dividable.get(j)[0] == Parrent_Children.get(u).get(0)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(0)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(0)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(0)[5]) {
                                Dividable.remove(j);
                                break;
                            }
                        //add parent to non deviable
                        Non_Dividable.add(Parrent_Children.get(u).get(0));

                    }

                    boolean take_children = true;
                    //remove any other child that start from this parnet even if it is in list of families.
                    double[] Parent = Parrent_Children.get(u).get(0);

                    if (take_children == true) {

                        // Walks the families from the current one back to the first and removes
                        // members whose start point lies within 0.1 of this parent's start on
                        // every axis. This includes the parent entry itself.
                        for (int v = u; v >= 0; v--) {
                            for (int w = 0; w < Parrent_Children.get(v).size(); w++) {
                                if (Math.abs(Parrent_Children.get(v).get(w)[0] - Parent[0]) <= 0.1 && Math.abs(Parrent_Children.get(v).get(w)[1] - Parent[1]) <= 0.1 && Math.abs(Parrent_Children.get(v).get(w)[2] - Parent[2]) <= 0.1) {
                                    Parrent_Children.get(v).remove(w);
                                }
                            }

                        }
                    }

                }


                //store in final list
                for (int t = 0; t < Dividable.size(); t++)
                    Extraced_Objects.add(Dividable.get(t));

            }

        }
    }

    /**
     * Returns the live result list, not a copy. It is empty until Extract runs and grows with each
     * call.
     */
    public ArrayList<double[]> get_Objects() {
        return Extraced_Objects;
    }


}
