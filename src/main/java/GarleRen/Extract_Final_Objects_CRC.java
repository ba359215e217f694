/*
 * Turns a nested separation history (groups, then rows, then column slots holding double[]
 * records) into final object records. Extract walks each group's columns and gathers each unbroken
 * run of non-null entries into a branch. It picks one representative record from the branch by
 * cluster size, summed class probability and the value at index 4, then stamps the branch's start
 * and end coordinates on a copy of it. When a group yields several records, they are linked into
 * parent–child sets by matching end to start coordinates and filtered by the label rule in
 * Contained_Containing. Extract must run before get_Objects returns anything.
 */
package GarleRen;

import ij.IJ;

import java.util.ArrayList;

public class Extract_Final_Objects_CRC {
	ArrayList<ArrayList<ArrayList<double[]>>> Separation_History = new ArrayList<ArrayList<ArrayList<double[]>>>();
	ArrayList<double[]> Extraced_Objects = new ArrayList<double[]>();
        ArrayList<Integer> Contained_Containing = new ArrayList<Integer>();
	/**
	 * clone copies only the outer list, so the inner row lists stay shared with the caller, and
	 * the entries Extract sets to null are cleared there too. contained_Containing is kept by
	 * reference: its element 0 is the label tested for a parent, and the rest are the labels that
	 * count as accepted children.
	 */
	public Extract_Final_Objects_CRC(ArrayList<ArrayList<ArrayList<double[]>>> separation_History,ArrayList<Integer> contained_Containing){
		Separation_History = (ArrayList<ArrayList<ArrayList<double[]>>>)separation_History.clone();
                Contained_Containing = contained_Containing;
	}

	public void Extract(){
		//For each group
		for(int i=0;i<Separation_History.size();i++){
			ArrayList<double[]> Current_Extraced_Objects = new ArrayList<double[]>();
			// Holds the columns already used to start a branch in this group; a later non-null
			// entry in such a column, lying below a null gap, is skipped and left in place.
			ArrayList<Integer> Visited_Colom = new ArrayList<Integer>();
			//For each row (for each slice)
			for(int j=0;j<Separation_History.get(i).size();j++){
				//For each seeds in current slice
				for(int k=0;k<Separation_History.get(i).get(j).size();k++){
					if(Separation_History.get(i).get(j).get(k) != null && (!Visited_Colom.contains(k))){	
						ArrayList<double[]> Branch = new ArrayList<double[]>();
						Visited_Colom.add(k);
						Branch.add(Separation_History.get(i).get(j).get(k));//add first one
						// Nulling consumed entries, here and in the walk below, keeps them from
						// starting another branch.
						Separation_History.get(i).get(j).set(k, null);

						//----------------------------------------Construct a branch(==Current one object) under one seed-----------------------------------------------------------------
						//Add all the leaves to Branch
						int C_row = j + 1;
						// Collects the unbroken run of non-null entries below in the same column;
						// the first null or the last row ends it.
						while(C_row < Separation_History.get(i).size() && Separation_History.get(i).get(C_row).get(k) != null){
							Branch.add(Separation_History.get(i).get(C_row).get(k));
							Separation_History.get(i).get(C_row).set(k, null);
							C_row++;
						}
						//----------------------------------------Start and end---------------------------------------------------------------------------------------------------------------------------------
						double[] XYZ_Start = new double[3];
						double[] XYZ_End = new double[3];
						// End coordinates come from the branch's first record (indices 7–9) and
						// start coordinates from its last (indices 0–2), read before deduplication
						// can drop records.
						XYZ_End[0] = Branch.get(0)[7];
						XYZ_End[1] = Branch.get(0)[8];
						XYZ_End[2] = Branch.get(0)[9];

						XYZ_Start[0] = Branch.get(Branch.size()-1)[0];
						XYZ_Start[1] = Branch.get(Branch.size()-1)[1];
						XYZ_Start[2] = Branch.get(Branch.size()-1)[2];
						//----------------------------------------Clear void seed-------------------------------------------------------------------------------------------------------------------------------
						//Delete same Seeds in a trunk
						for(int index=0;index<Branch.size();index++){
							// Keeps the earliest record for each value at index 4; scanning back
							// from the end means a removal never shifts a position that is still
							// to be checked.
							for(C_row=Branch.size()-1;C_row>index;C_row--){
								if(Branch.get(C_row)[4] == Branch.get(index)[4])Branch.remove(C_row);
							}
						}
						for(C_row = Branch.size()-1;C_row >= 0;C_row--){
						}
						ArrayList<ArrayList<double[]>> Cluster = new ArrayList<ArrayList<double[]>>();//cluster same object, which amount of leaves might provide a vote probility
						while(!Branch.isEmpty()){
							ArrayList<double[]> Group = new ArrayList<double[]>();
							Group.add(Branch.get(0));//Add the first leaf to cluster
							Branch.remove(0);
							//Add all leaves with same color channel into one group
							ArrayList<Integer> Group_W = new ArrayList<Integer>();
							// A group takes the head record plus the records right after it with
							// the same value at index 6. The scan stops at the first mismatch, so
							// equal labels split by another label form separate groups, e.g.
							// labels 2,2,3,2 give groups [2,2], [3], [2].
							for(C_row = 0;C_row < Branch.size() && (Group.get(0)[6] == Branch.get(C_row)[6]);C_row++){
								Group.add(Branch.get(C_row));
								Group_W.add(C_row);
							}
							//Remove group from Branch for next iteration
							for(C_row = Group_W.size()-1;C_row >= 0;C_row--)Branch.remove((int)Group_W.get(C_row));
							Cluster.add(Group);
						}
						//--Filter Clusters by ListSize--
						//Take the longest Cluster
						int Max = 0;
						// Only the clusters of the greatest size survive; e.g. sizes 3,1,3 leave
						// the two clusters of size 3.
						for(C_row = 0;C_row < Cluster.size();C_row++)if(Cluster.get(C_row).size() > Max)Max = Cluster.get(C_row).size();
						for(C_row = Cluster.size()-1;C_row >= 0;C_row--)if(Cluster.get(C_row).size() < Max)Cluster.remove(C_row);
						//Take the one with the highest summed probility between the same kind of objects

						//Voting
						if(Cluster.size() > 1){
							//Find the highest vote probility
							double Best_Prob = 0;
							for(C_row = 0;C_row < Cluster.size();C_row++){
								double count = 0;
								// Each record's probability is read at index 9 plus its label at
								// index 6, so a label of 2 reads index 11; the cluster's score is
								// the sum over its records.
								for(int h=0;h<Cluster.get(C_row).size();h++)count = count + Cluster.get(C_row).get(h)[(int)(9+Cluster.get(C_row).get(h)[6])];
								if(count > Best_Prob)Best_Prob = count;
							}
							//Delete the clusters without the highest vote
							for(C_row = Cluster.size()-1;C_row >= 0;C_row--){
								double count = 0;
								for(int h=0;h<Cluster.get(C_row).size();h++)count = count + Cluster.get(C_row).get(h)[(int)(9+Cluster.get(C_row).get(h)[6])];
								// Clusters that tie the best score all remain.
								if(count < Best_Prob){
									Cluster.remove(C_row);
								}
							}
						}	
						
						//Take the cluster whose first leaf has the smallest value at index 4
						ArrayList<double[]> Pro_Max = Cluster.get(0);
						for(C_row = 0;C_row < Cluster.size();C_row++){
							// Strict less-than keeps the earliest cluster on a tie.
							if(Cluster.get(C_row).get(0)[4] < Pro_Max.get(0)[4])Pro_Max = Cluster.get(C_row);
						}
						//Take the leaf with the highest probility in that cluster
						double[] Best_Pro = Pro_Max.get(0);	
						// Picks the record with the largest probability for its own label, keeping
						// the first one on ties.
						for(int f=0;f<Pro_Max.size();f++)if(Pro_Max.get(f)[(int)(9+Pro_Max.get(f)[6])] > Best_Pro[(int)(9+Pro_Max.get(f)[6])])Best_Pro = Pro_Max.get(f);
						//------------------------------------------Final Processing---------------------------------------------------------------------------------------------------------------

						double[] Info = new double[Best_Pro.length];
						Info[0] = XYZ_Start[0];
						Info[1] = XYZ_Start[1];
						Info[2] = XYZ_Start[2];
						Info[7] = XYZ_End[0];
						Info[8] = XYZ_End[1];
						Info[9] = XYZ_End[2];
						// Index 3 onward, except 7–9, comes from the chosen record, while indices
						// 0–2 and 7–9 carry the whole branch's span.
						for(int u=3;u<Best_Pro.length;u++)if(u!=7 && u!=8 && u!=9)Info[u] = Best_Pro[u];
						Current_Extraced_Objects.add(Info);
					}
				}
			}
			//-------------------------------------------Eliminate replicated objects------------------------------------------------------------------------------------------------------------------
			if(Current_Extraced_Objects.size() == 1){
				// A single object is output as is; with zero objects the else path builds no pairs
				// and outputs nothing.
				Extraced_Objects.add(Current_Extraced_Objects.get(0));
			}else{
				ArrayList<ArrayList<double[]>> Parrent_Children = new ArrayList<ArrayList<double[]>>();
				for(int C_row = 0;C_row < Current_Extraced_Objects.size()-1;C_row++){
					ArrayList<double[]> Current_group = new ArrayList<double[]>();
					for(int N_row = C_row + 1;N_row < Current_Extraced_Objects.size();N_row++){
						// A later object is a child of C_row when its end point (7–9) lies within
						// 0.1 of C_row's start point (0–2) on every axis. Each list holds the
						// parent at index 0, followed by its children in order.
						if((Math.abs(Current_Extraced_Objects.get(N_row)[7] - Current_Extraced_Objects.get(C_row)[0]) <= 0.1) && 
							  (Math.abs(Current_Extraced_Objects.get(N_row)[8] - Current_Extraced_Objects.get(C_row)[1]) <= 0.1) &&
							  (Math.abs(Current_Extraced_Objects.get(N_row)[9] - Current_Extraced_Objects.get(C_row)[2]) <= 0.1)){
							if(Current_group.isEmpty()){
								Current_group.add(Current_Extraced_Objects.get(C_row));
								Current_group.add(Current_Extraced_Objects.get(N_row));
							}else{
								Current_group.add(Current_Extraced_Objects.get(N_row));
							}
						}
					}
					//Add the current parent and children into the children group
					if(!Current_group.isEmpty())Parrent_Children.add(Current_group);
				}
				//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
				
				ArrayList<double[]> Dividable = new ArrayList<double[]>();
				ArrayList<double[]> Non_Dividable = new ArrayList<double[]>();
				ArrayList<Integer> Containing = new ArrayList<Integer>();
				// Element 0 is the parent label; the remaining elements are copied as the accepted
				// child labels.
				for(int m=1;m<Contained_Containing.size();m++)Containing.add(Contained_Containing.get(m));

				for(int u=0;u<Parrent_Children.size();u++){
				IJ.log("u : " + u);
					boolean Continue = false;
					// A parent already marked non-dividable, matched on indices 0, 1 and 3, passes
					// that mark to all its children, and the group is otherwise skipped.
					if(Non_Dividable.size() > 0){
						for(int n=0;n<Non_Dividable.size();n++){
							if((Parrent_Children.get(u).get(0)[0] == Non_Dividable.get(n)[0]) && (Parrent_Children.get(u).get(0)[1] == Non_Dividable.get(n)[1]) && (Parrent_Children.get(u).get(0)[3] == Non_Dividable.get(n)[3]) ){
								Continue = true;
								for(int p =1;p<Parrent_Children.get(u).size();p++)Non_Dividable.add(Parrent_Children.get(u).get(p));
								IJ.log("Non_Dividable.size() : " + Non_Dividable.size());
								break;
							}
						}
					}
					if(Continue){
						IJ.log("Continue : " + Continue);
					}else{
						IJ.log(" Parent : " + Parrent_Children.get(u).get(0)[6] + " , Contained_Containing.get(0) : " + Contained_Containing.get(0));
						// The Integer is unboxed and widened to double for this numeric
						// comparison.
						if(Parrent_Children.get(u).get(0)[6] == Contained_Containing.get(0)){
							IJ.log(" contained is true");

							//Find a vote 
							int vote = 0;
							for(int k=1;k<Parrent_Children.get(u).size();k++){
								if(Containing.contains((int)Parrent_Children.get(u).get(k)[6])){IJ.log("Child : " + Parrent_Children.get(u).get(k)[6]);vote++;}
							}
							//Add the cluster into dividable or not dividable
							if(vote >= Parrent_Children.get(u).size()-1){
								boolean exist = false;
								for(int j=0;j<Dividable.size();j++){
									// An entry counts as already present when indices 0, 1, 2 and
									// 5 are all equal, so a parent is not listed twice.
									if(Dividable.get(j)[0] == Parrent_Children.get(u).get(0)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(0)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(0)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(0)[5]){
										exist = true;
										break;
									}
								}
								if(!exist)Dividable.add(Parrent_Children.get(u).get(0));
								for(int k=1;k<Parrent_Children.get(u).size();k++)Non_Dividable.add(Parrent_Children.get(u).get(k));
								//for Obj1 Obj2,label1 / Obj1 Obj3, label1 / Obj1 Obj4, label1 : Obj(label1) contain 3 objects (2,3,4),3objects contain 1 object(1)
								//if the Obj1 contains fourth obj but cannot meta-contains obj2,3
							}else{
								// Otherwise the children replace the parent. Each child is added
								// if absent, and one copy of the parent is removed, searching from
								// the end down to index 0.
								for(int k=1;k<Parrent_Children.get(u).size();k++){
									boolean exist = false;
									for(int j=0;j<Dividable.size();j++){
										if(Dividable.get(j)[0] == Parrent_Children.get(u).get(k)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(k)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(k)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(k)[5]){
											exist = true;
											break;
										}
									}
									if(!exist)Dividable.add(Parrent_Children.get(u).get(k));
								}
								// Removes at most one entry matching the parent, the last one
								// found.
								for(int j=Dividable.size()-1;j>=0;j--){
									if(Dividable.get(j)[0] == Parrent_Children.get(u).get(0)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(0)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(0)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(0)[5]){
										Dividable.remove(j);
										break;
									}
								}
							}
						}else{
							// A parent without the contained label is replaced by its children and
							// marked non-dividable, so a later group whose parent matches it hands
							// the mark on to its own children.
							IJ.log(" contained is flase");
							for(int k=1;k<Parrent_Children.get(u).size();k++){
								boolean exist = false;
								for(int j=0;j<Dividable.size();j++){
									if(Dividable.get(j)[0] == Parrent_Children.get(u).get(k)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(k)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(k)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(k)[5]){
										exist = true;
										break;
									}
								}
								if(!exist){IJ.log("k : " + k + "X : " + Parrent_Children.get(u).get(k)[0]);Dividable.add(Parrent_Children.get(u).get(k));}
							}
							for(int j=Dividable.size()-1;j>=0;j--){
								if(Dividable.get(j)[0] == Parrent_Children.get(u).get(0)[0] && Dividable.get(j)[1] == Parrent_Children.get(u).get(0)[1] && Dividable.get(j)[2] == Parrent_Children.get(u).get(0)[2] && Dividable.get(j)[5] == Parrent_Children.get(u).get(0)[5]){
									IJ.log("j : " + j + "Parent remove : " + Dividable.get(j)[0]);
									Dividable.remove(j);
									break;
								}
							}
							Non_Dividable.add(Parrent_Children.get(u).get(0));
						}

						boolean take_children = true;
						double[] Parent = Parrent_Children.get(u).get(0);
						if(take_children){
							// Strips from this group and every earlier one each record whose start
							// point lies within 0.1 of this parent's start, which includes the
							// parent itself at index 0 of group u.
							for(int v=u;v>=0;v--){
								for(int w=0;w<Parrent_Children.get(v).size();w++){
									if((Math.abs(Parrent_Children.get(v).get(w)[0] - Parent[0]) <= 0.1) && (Math.abs(Parrent_Children.get(v).get(w)[1] - Parent[1]) <= 0.1) && (Math.abs(Parrent_Children.get(v).get(w)[2] - Parent[2]) <= 0.1)) Parrent_Children.get(v).remove(w);
								}
							}
						}
					}
				}
				// For a group with two or more objects, only objects that entered Dividable as a
				// kept parent or as a child are output.
				for(int t=0;t<Dividable.size();t++)Extraced_Objects.add(Dividable.get(t));
			}
		}
	}

	/**
	 * Returns the live list, not a copy; it stays empty until Extract has run.
	 */
	public ArrayList<double[]> get_Objects(){
		return Extraced_Objects;
	}

}
