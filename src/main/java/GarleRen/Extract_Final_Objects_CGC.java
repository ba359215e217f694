/*
 * Reduces each branch of a separation history to one representative object. The branch's non-null
 * entries are grouped into runs of the same class. Only the groups with the largest summed count
 * survive, and ties are then broken by the largest summed best probability. From the last
 * surviving group, the object with the highest probability for its class is picked. Its
 * coordinates are stretched to span the whole branch, and it is collected for get_Objects.
 */
package GarleRen;

import ij.IJ;

import java.util.ArrayList;

public class Extract_Final_Objects_CGC {
	ArrayList<ArrayList<Object3DVoxel_Object_info>> Separation_History = new ArrayList<ArrayList<Object3DVoxel_Object_info>>();
    ArrayList<Object3DVoxel_Object_info> Extraced_Objects = new ArrayList<Object3DVoxel_Object_info>();

	public Extract_Final_Objects_CGC(ArrayList<ArrayList<Object3DVoxel_Object_info>> separation_history) {
		// ArrayList.clone is shallow: the outer list is copied, but the branch lists and objects
		// stay shared with the caller.
		Separation_History = (ArrayList<ArrayList<Object3DVoxel_Object_info>>) separation_history.clone();
	}
	public void Extract() {
		
		for(int i =0; i<Separation_History.size();i++ )
		{
			ArrayList<Object3DVoxel_Object_info> Branch = new ArrayList<Object3DVoxel_Object_info>();

			for(int j =0; j< Separation_History.get(i).size(); j++)
			{
				// Nulls are padding in the branch grid and are dropped.
				if(Separation_History.get(i).get(j)!=null)
				{
					Branch.add(Separation_History.get(i).get(j));
				}
			}
			
			// The branch spans from the last object's position to the first object's parent
			// position. A branch with no non-null entries makes get(0) throw.
			double[] XYZ_Start = new double[3];
			double[] XYZ_End = new double[3];
			
			//Starter in Branch

			XYZ_End[0] = Branch.get(0).Get_Parent_X();
			XYZ_End[1] = Branch.get(0).Get_Parent_Y();
			XYZ_End[2] = Branch.get(0).Get_Parent_Z();
			
			XYZ_Start[0] = Branch.get(Branch.size()-1).Get_X();
			XYZ_Start[1] = Branch.get(Branch.size()-1).Get_Y();
			XYZ_Start[2] = Branch.get(Branch.size()-1).Get_Z();
			
			ArrayList<ArrayList<Object3DVoxel_Object_info>> Cluster = new ArrayList<ArrayList<Object3DVoxel_Object_info>>();
			
			// group consecutive objects of the same class
			while(Branch.isEmpty()==false)
			{
				ArrayList<Object3DVoxel_Object_info> Group = new ArrayList<Object3DVoxel_Object_info>();
				Group.add(Branch.get(0));
				Branch.remove(0);
				ArrayList<Integer> Group_W = new ArrayList<Integer>();
				// Only the run directly after the first member joins the group, and it stops at
				// the first different class. A class that recurs after another class therefore
				// forms a separate group.
				for(int C_row=0; C_row<Branch.size(); C_row++)
				{
					if(Group.get(0).Get_Class()==Branch.get(C_row).Get_Class())
					{
						Group.add(Branch.get(C_row));
						Group_W.add(C_row);
					}
					else
					{
						break;
					}
				}
				// The indices are removed from the highest down, so the earlier indices stay
				// valid.
				for(int C_row=Group_W.size()-1; C_row>=0; C_row--)
				{
					Branch.remove((int)Group_W.get(C_row));
				}
				Cluster.add(Group);
			}
			
			// Example: groups with summed counts 4, 7 and 7 give Max 7, and both groups with 7 are
			// kept.
			int Max = 0;
			
			for(int C_row=0; C_row<Cluster.size(); C_row++)
			{
				int count =0;
				for(int i1 =0; i1<Cluster.get(C_row).size(); i1++)
				{
					count = count + Cluster.get(C_row).get(i1).Get_Count();
				}

				if(count>Max)
				{
					Max = count;
				}
			}	
			IJ.log("Max : "+String.valueOf(Max));
			for(int C_row=Cluster.size()-1; C_row>=0; C_row--)
			{
				int count =0;
				for(int i1 =0; i1<Cluster.get(C_row).size(); i1++)
				{
					count = count + Cluster.get(C_row).get(i1).Get_Count();
				}	
				if(count<Max)
				{
					Cluster.remove(C_row);
				}
			}
			
			if(Cluster.size()>1)
			{
				double Best_Prob=0;
				
				for(int C_row=0; C_row<Cluster.size(); C_row++)
				{
					double count =0;
					for(int i1 =0; i1<Cluster.get(C_row).size(); i1++)
					{
						count = count + Cluster.get(C_row).get(i1).Get_Best_Propability();
					}

					if(count>Best_Prob)
					{
						Best_Prob = count;
					}
				}	
				
				for(int C_row=Cluster.size()-1; C_row>=0; C_row--)
				{
					double count =0;
					for(int i1 =0; i1<Cluster.get(C_row).size(); i1++)
					{
						count = count + Cluster.get(C_row).get(i1).Get_Best_Propability();
					}	
					if(count<Best_Prob)
					{
						Cluster.remove(C_row);
					}
				}
			}
			
			// If groups still tie on probability, the last one in branch order is taken.
			ArrayList<Object3DVoxel_Object_info> Pro_Max = Cluster.get(Cluster.size()-1);
			Object3DVoxel_Object_info Best_Pro = Pro_Max.get(0);
			for(int f =0; f<Pro_Max.size(); f++)
			{
				// Probabilities are indexed by class minus one, so classes are numbered from 1.
				// All members of a group share a class, so using member 0's class matches each
				// candidate.
				if(Pro_Max.get(f).Get_Probability()[Pro_Max.get(0).Get_Class()-1]>Best_Pro.Get_Probability()[Best_Pro.Get_Class()-1])
				{
					Best_Pro = Pro_Max.get(f);
				}
			}
			// The chosen object is changed in place, and it is also shared with the caller's
			// history lists.
			Best_Pro.Set_X(XYZ_Start[0]);
			Best_Pro.Set_Y(XYZ_Start[1]);
			Best_Pro.Set_Z(XYZ_Start[2]);
			Best_Pro.Set_Parent_X(XYZ_End[0]);
			Best_Pro.Set_Parent_Y(XYZ_End[1]);
			Best_Pro.Set_Parent_Z(XYZ_End[2]);
			Extraced_Objects.add(Best_Pro);
		}
	}
	/**
	 * This stays empty until Extract has run.
	 */
	public ArrayList<Object3DVoxel_Object_info> get_Objects() {
		return Extraced_Objects;
	}
}
