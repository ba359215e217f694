/*
 * Reduces a separation history of groups, rows and column slots to one record per column, reading
 * only every fourth column. Each group's rows are scanned from last to first; a non-null entry
 * opens an object, and each non-null entry above it in that column, across gaps, replaces it, so
 * the topmost one is kept.
 */
package GarleRen;

import java.util.ArrayList;

public class Extract_Final_Objects_FirstOne {
	ArrayList<ArrayList<ArrayList<double[]>>> Separation_History = new ArrayList<ArrayList<ArrayList<double[]>>>();
	ArrayList<double[]> Extraced_Objects = new ArrayList<double[]>();
	public Extract_Final_Objects_FirstOne(ArrayList<ArrayList<ArrayList<double[]>>> separation_History){
		Separation_History = (ArrayList<ArrayList<ArrayList<double[]>>>)separation_History.clone();
	}

	public void Extract(){
		for(int i=0;i<Separation_History.size();i++){
			for(int j=Separation_History.get(i).size()-1;j>=0;j--){
				double[] Object = null;
				for(int k=0;k<Separation_History.get(i).get(j).size();k=k+4){
					if(Separation_History.get(i).get(j).get(k) != null){	
						Object = Separation_History.get(i).get(j).get(k);
						Extraced_Objects.add(Object);
						
						Separation_History.get(i).get(j).set(k, null);
						// Entries above are cleared as they are read, so earlier rows never reopen
						// this column.
						for(int colom=j-1;colom>=0;colom--){
							if(Separation_History.get(i).get(colom).get(k) != null){
								Object = Separation_History.get(i).get(colom).get(k);
								Separation_History.get(i).get(colom).set(k, null);
								Extraced_Objects.set(Extraced_Objects.size()-1,Object);
							}
						}
					}
				}
			}
		}
	}

	public ArrayList<double[]> get_Objects(){
		return Extraced_Objects;
	}

}
