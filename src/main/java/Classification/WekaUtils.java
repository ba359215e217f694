/*
 * Converts an ImageJ ResultsTable into Weka Instances whose last attribute is a nominal class
 * built from the given phase names. Every heading except the last becomes a numeric attribute
 * filled by column position, and each instance takes its class from the table's "Phase" column.
 * The second method builds a two-instance set that repeats table row 0.
 */
package Classification;

import ij.measure.ResultsTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

public class WekaUtils {
    

	public Instances ResultsTableToInstances(ResultsTable rt,String[] phaseNames)
        {

        String[] headers = rt.getHeadings();
	int nbcol = headers.length;
        //Attribute list generation
        List phases = new ArrayList<String>(Arrays.asList(phaseNames));
        Attribute phaseAttribute = new Attribute("Name",phases);
        int nbrow=rt.getCounter();
        ArrayList vect = new ArrayList(nbcol);
        // The last heading is skipped because its slot goes to the class attribute; for example,
        // headings {A, B, Phase} give numeric attributes A and B plus the class Name.
        for (int i = 0; i<nbcol-1; i++)
        vect.add(new Attribute(headers[i]));
        vect.add(phaseAttribute);
        Instances dataset = new Instances("Test",vect, nbrow );
        // Marks the appended phase attribute as the class that a classifier predicts.
        dataset.setClass(phaseAttribute);

        // Create the instance
        for (int r=0; r<nbrow; r++){
                DenseInstance inst=new DenseInstance(nbcol);
                // Values are read by column index, so table column i must line up with heading i.
                for (int i = 0; i<nbcol-1; i++)
                        inst.setValue(i,rt.getValueAsDouble(i, r) );
                // The class value is looked up by name in the "Phase" column and must be one of
                // phaseNames.
                inst.setValue(phaseAttribute,rt.getStringValue("Phase",r));                
               dataset.add(inst);
	}  
        return dataset;
    }
        
        
        

        public Instances ResultsTableToInstance(ResultsTable rt,String[] phaseNames)
        {
        String[] headers = rt.getHeadings();
	int nbcol = headers.length;
        //Attribute list generation
        List phases = new ArrayList<String>(Arrays.asList(phaseNames));
        Attribute phaseAttribute = new Attribute("Name",phases);
        // Both instances are filled from table row 0, so the set holds two identical instances.
        int nbrow=2;
        ArrayList vect = new ArrayList(nbcol);
        for (int i = 0; i<nbcol-1; i++)
        vect.add(new Attribute(headers[i]));
        vect.add(phaseAttribute);
        Instances dataset = new Instances("TEST",vect, nbrow );
        dataset.setClass(phaseAttribute);

        // Create the instance
        for (int r=0; r<nbrow; r++){
                DenseInstance inst=new DenseInstance(nbcol);
                for (int i = 0; i<nbcol-1; i++)
                        inst.setValue(i,rt.getValueAsDouble(i, 0) );
                inst.setValue(phaseAttribute,rt.getStringValue("Phase",0));                
               dataset.add(inst);
	}  
        return dataset;
    }
       
    }
