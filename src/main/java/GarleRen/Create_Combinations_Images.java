package GarleRen;

import Classification.WekaUtils;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.Calibration;
import ij.measure.ResultsTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import mcib3d.geom.Object3DVoxels;
import mcib3d.geom.Voxel3D;
import mcib3d.image3d.ImageInt;
import mcib3d.utils.ArrayUtil;

import weka.classifiers.trees.RandomForest;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Make all possible combination images with all clustered regions.
 * and apply Weka classification. the classification which produces the highest
 * probability to one label is choses as the most probable.
 */
public class Create_Combinations_Images {

    /**
     * Labelled image that is scanned voxel by voxel. Its non-zero values are the region labels
     * listed in All_Regions.
     */
    private ImageInt Current_segmented;

    private double Descr_Tolerance;
    
    private Calibration cal1;
    //params
    //the very matrix of the labels
    private ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> All_Regions = new ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>>();

    private ResultsTable Test_Table;
    private RandomForest RF;
    private String[] Header;
    private Instances Training_Instances;
    private ResultsTable Descriptors_Max_Min = new ResultsTable();
    private String[] PhaseNames;

    private ArrayList<ArrayList<Double>> Results = new ArrayList<ArrayList<Double>>();

    private ArrayList<Integer> Class = new ArrayList<Integer>();
    
    private ArrayList<ArrayList<Integer>> Met_regions = new ArrayList<ArrayList<Integer>>();

    private ArrayList<double[]> Probalility = new ArrayList<double[]>();

    private ArrayList<ArrayList<Voxel3D>> Valid_region = new ArrayList<ArrayList<Voxel3D>>();

    private int Threshold;

    private String[] Shape;
    private String[] Moment3D;
    private String[] Moment3D_Invariant;
    private String[] Phase = {"Phase"};
    private String[] Homogeneous_Invariant;
    private String[] Absolute_Header;
    String[] ALL_Features;
    ArrayList<String> Descriptors;
    ImagePlus Filtered;

    /**
     * volume_Max, volume_Min and the calibration of current_segmented do not survive construction.
     * cal1 is overwritten by the Cal1 argument.
     */
    public Create_Combinations_Images(ImageInt current_segmented, ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> all_Regions, ResultsTable test_Table,
            RandomForest rf, String[] header, Instances training_Instances, ResultsTable descriptors_Max_Min, String[] phaseNames, double volume_Max, double volume_Min,
            int threshold, double descr_Tolerance, String[] shape, String[] moment3D, String[] moment3D_Invariant, String[] homogeneous_Invariant, String[] absolute_Header, 
            ArrayList<String> descriptors, String[] aLL_Features,ImagePlus filtered,Calibration Cal1) {

        Current_segmented = current_segmented;
        cal1=Current_segmented.getCalibration();
        All_Regions = all_Regions;
        Test_Table = test_Table;
        RF = rf;
        Header = header;
        Training_Instances = training_Instances;
        Descriptors_Max_Min = descriptors_Max_Min;
        PhaseNames = phaseNames;
        Threshold = threshold;
        Descr_Tolerance = descr_Tolerance;
        Shape = shape;
        Moment3D = moment3D;
        Moment3D_Invariant = moment3D_Invariant;
        Homogeneous_Invariant = homogeneous_Invariant;
        Absolute_Header = absolute_Header;
        Descriptors = descriptors;
        ALL_Features = aLL_Features;
        Filtered = filtered;
        cal1=Cal1;

    }

    /**
     * Builds one voxel list per label combination and classifies each list with RF. For each input
     * region it keeps the first level whose best combination is not rejected.
     */
    public void Create_Combinations() {

        //the images for all the possible labels
        ArrayList<ArrayList<ArrayList<ArrayList<Voxel3D>>>> Accumulated_Voxels = new ArrayList<ArrayList<ArrayList<ArrayList<Voxel3D>>>>();

        //The possible number of label labels
        //For each input region ,( the label are renumbered after geographic distance clustering)
        for (int i = 0; i < All_Regions.size(); i++) {
            // Accumulated_Voxels mirrors All_Regions index for index: [region i][level
            // j][combination l]. This lets the voxel lists and label lists be matched later by the
            // same indices.
            ArrayList<ArrayList<ArrayList<Voxel3D>>> Reg = new ArrayList<ArrayList<ArrayList<Voxel3D>>>();
            //For each level which correspond to a certain number of regions that describe a sample
            for (int j = 0; j < All_Regions.get(i).size(); j++) {
                ArrayList<ArrayList<Voxel3D>> Level = new ArrayList<ArrayList<Voxel3D>>();
                //for each possibility of combination
                for (int d = 0; d < All_Regions.get(i).get(j).size(); d++) {
                    ArrayList<Voxel3D> Combination = new ArrayList<Voxel3D>();
                    Level.add(Combination);
                }
                Reg.add(Level);
            }
            Accumulated_Voxels.add(Reg);
        }

        Date t1 = new Date();

        //Make the image staks for the combinations images
        //The program should run each input region through the calcualted possible combination images
        //To determine if the object belongs in that class,so we first need to creat those image of possible combinatio nuf the region
        for (int k = 0; k < Current_segmented.getImageStack().getSize(); k++) {
            // row runs over width (x) and Column over height (y), matching the Voxel3D(x, y, z)
            // order below.
            for (int row = 0; row < Current_segmented.getImageStack().getWidth(); row++) {
                for (int Column = 0; Column < Current_segmented.getImageStack().getHeight(); Column++) {
                    if ((int) Current_segmented.getImageStack().getVoxel(row, Column, k) != 0) {

                        // Cost is every labelled voxel times every combination. Large label sets
                        // make this scan the slowest step.
                        for (int i = 0; i < All_Regions.size(); i++) {
                            for (int j = 0; j < All_Regions.get(i).size(); j++) {
                                for (int l = 0; l < All_Regions.get(i).get(j).size(); l++) {
                                    if (All_Regions.get(i).get(j).get(l).contains((int) Current_segmented.getImageStack().getVoxel(row, Column, k))) {
                                        Voxel3D voxel = new Voxel3D(row, Column, k, Current_segmented.getImageStack().getVoxel(row, Column, k));
                                        Accumulated_Voxels.get(i).get(j).get(l).add(voxel);
                                        
                                    }
                                
                                    // Voxels of label 1 that touch a label of the combination in
                                    // their 3x3x3 neighbourhood are added as frontier. If 1 is
                                    // itself in the combination's list, such a voxel is added
                                    // twice.
                                    if (Current_segmented.getImageStack().getVoxel(row, Column, k) == 1) {
                                        ArrayUtil tab = Current_segmented.getNeighborhood3x3x3(row, Column, k);
                                        if (tab.hasOneValueInt(All_Regions.get(i).get(j).get(l))) {
                                            Voxel3D frontier = new Voxel3D(row, Column, k, Current_segmented.getImageStack().getVoxel(row, Column, k));
                                            Accumulated_Voxels.get(i).get(j).get(l).add(frontier);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        Date t2 = new Date();
        // Elapsed time is in whole seconds because of the integer division of milliseconds.
        System.out.println("\n making image staks  : " + (t2.getTime() - t1.getTime()) / 1000);

        //Each reconstructed image should be classified
        //for each level method returns the corrected regrouped regions and the corresponding class and probability
        for (int i = 0; i < Accumulated_Voxels.size(); i++) {//for all input regions
            IJ.log("All regions : " + i);
            

            //Once the correct classified  region is recognized it should be choos
            ArrayList<Voxel3D> best = new ArrayList<Voxel3D>();
            // Nothing is recorded for a region whose levels are all rejected. The four result
            // lists therefore hold one entry per accepted region, aligned with each other, not
            // with All_Regions.
            int CLASS = 0;
            double[] All_Probability = null;
            //each level starting from the dominant one
            for (int j = 0; j < Accumulated_Voxels.get(i).size(); j++) {

                IJ.log("level : " + j);

                ArrayList<ArrayList<Integer>> Winner_labels = new ArrayList<ArrayList<Integer>>();

                ArrayList<ArrayList<Voxel3D>> Unified_regions = new ArrayList<ArrayList<Voxel3D>>();
                //all the regions vs all the classes
                ArrayList<Integer> Classification_score = new ArrayList<Integer>();
                //all the regions vs max probability for each class
                ArrayList<Double> Probability_score = new ArrayList<Double>();
                //All regions vs all classes and probability array
                ArrayList<double[]> All_Probability_score = new ArrayList<double[]>();
                //for all possible combination of the input regions
                for (int l = 0; l < Accumulated_Voxels.get(i).get(j).size(); l++) {

                    //Get in a arry list all the labels allocated for a region to check which regions are not allowed.
                    ArrayList<Integer> region = new ArrayList<Integer>();
                    for (int u = 0; u < All_Regions.get(i).get(j).get(l).size(); u++) {
                        region.add(All_Regions.get(i).get(j).get(l).get(u));
                    }

                    Winner_labels.add(region);

                    //Get the object of the reconstructed regions
                    Object3DVoxels Objects = new Object3DVoxels(Accumulated_Voxels.get(i).get(j).get(l));
                    Objects.setCalibration(cal1);

                    Unified_regions.add(Accumulated_Voxels.get(i).get(j).get(l));

                    // Clears the previous combination's table before the fresh one from
                    // Make_Test_Sample replaces it.
                    Test_Table.reset();
                    //Take the new region labelled image and descriptors must be computed for this new object.
                    Test_Table = Make_Test_Sample(Objects);

                    //escape if the descriptors of the object are not heavily over minimum
                    boolean escape = false;
                    //check if the values of the new sample is over the Max_Min threshold of the descriptors
                    for (int k = 0; k < Header.length - 1; k++) {
                        // Rejects the combination when a descriptor falls below the last row of
                        // Descriptors_Max_Min reduced by Descr_Tolerance. For example, a reference
                        // of 10 with tolerance 0.2 gives a limit of 8, so 7.9 is rejected. The
                        // final header is the class column and is not checked.
                        if (Test_Table.getValue(Header[k], Test_Table.getCounter() - 1) < Descriptors_Max_Min.getValue(Header[k], Descriptors_Max_Min.getCounter() - 1)
                                - Descriptors_Max_Min.getValue(Header[k], Descriptors_Max_Min.getCounter() - 1) * Descr_Tolerance) {
                            escape = true;
                            IJ.log(" escaping");
                            break;
                        }
                    }
                    // A rejected combination scores class 0, probability 0.0 and a null
                    // distribution. This keeps the three score lists the same length as
                    // Winner_labels.
                    if (escape == true) {
                        Classification_score.add(0);
                        Probability_score.add(0.0);
                        All_Probability_score.add(null);
                    } else {

                        //Classifiy the object using Weka test instance
                        WekaUtils RT = new WekaUtils();
                        Instances Test_Instances = RT.ResultsTableToInstances(Test_Table, PhaseNames);
                        Instance Test_Instance = Test_Instances.firstInstance();
                        RF.setNumFeatures(2);
                        RF.setNumTrees(200);
                        
                        double[] Prob = null;
                        try {
                            Prob = RF.distributionForInstance(Test_Instance);
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                        
                        ArrayUtil AT = new ArrayUtil(Prob);
                       
                        double Probability = AT.getMaximum();
                        int Classes = AT.getMaximumIndex();
                        // Distribution index 0 becomes class 1, so 0 stays reserved for rejection.
                        Classes = Classes + 1;//increment because the i start from zero
                        
                        IJ.log("Probability : " + Probability + " , Class : " + Classes);
                        Classification_score.add(Classes);
                        Probability_score.add(Probability);
                        All_Probability_score.add(Prob);
                    }

                }

                //************************
                //look for the maximum probability in each level
                //************************
                double Prob = Collections.max(Probability_score);
                // indexOf returns the first match, so on equal probabilities the earliest
                // combination wins. Collections.max throws if a level holds no combination.
                int index = Probability_score.indexOf(Prob);
                int ClAss = Classification_score.get(index);

                //go on with the next level if the best combination was rejected
                if (ClAss <= 0) {//This is a rejection test where the object classified as not in the training datasets
                    continue;
                }
                //regrouped object
                ArrayList<Integer> WINER = new ArrayList<Integer>();
                for (int u = 0; u < Winner_labels.get(index).size(); u++) {
                    IJ.log("regrouped in CC : " + Winner_labels.get(index).get(u));
                    WINER.add(Winner_labels.get(index).get(u));

                }
                Met_regions.add(WINER);

                //the regrouped object (The best regrouping)
                best = Unified_regions.get(index);
                CLASS = Classification_score.get(index);
                All_Probability = All_Probability_score.get(index);

                //This is the regrouped object returned to the initial namespace  and merged groups have avriable size

                Class.add(CLASS);//The determined class
                Probalility.add(All_Probability);//the probabilities of each class
                Valid_region.add(best);//the valid regrouped object

                // Stops at the first accepted level, so earlier levels take precedence over later
                // ones.
                break;
                
            }
    

        }

        Date t3 = new Date();

        System.out.println("\n best classification time  : " + (t3.getTime() - t2.getTime()) / 1000);
    }

    //returns the class determined for each selected region.
    public ArrayList<Integer> Get_Winer_Class() {
        return Class;
    }

    //returns the selected region numbers.
    public ArrayList<ArrayList<Integer>> Get_grouped_regions() {
        return Met_regions;
    }

    //returns the probability of the selected region(The best region)
    public ArrayList<double[]> Get_Winer_Probability() {
        return Probalility;
    }

    //return the voxel3D list
    public ArrayList<ArrayList<Voxel3D>> Get_regrouped_regions() {
        return Valid_region;
    }

    /**
     * Returns a one-row table whose columns follow Header. Each descriptor group is filled only if
     * its feature name is in Descriptors, and NaN values are stored as 0.
     */
    public ResultsTable Make_Test_Sample(Object3DVoxels Objects) {

        Objects.setCalibration(cal1);
        ResultsTable Test_Table = new ResultsTable();
        
        //Write the headers
        for (int i = 0; i < Header.length; i++) {
            Test_Table.setHeading(i, Header[i]);
        }
        // addValue below writes into this single row, which is the last row.
        Test_Table.incrementCounter();

        //computes the descriptor too
        //Compute the shape descriptors
        if (Descriptors.contains(ALL_Features[0])){
            
        double MainElongation = Objects.getMainElongation();
        if (Double.isNaN(MainElongation)) {
            MainElongation = 0;
        }
        Test_Table.addValue(Shape[0], MainElongation);

        double Spericity = Objects.getSphericity();
        if (Double.isNaN(Spericity)) {
            Spericity = 0;
        }
        Test_Table.addValue(Shape[1], Spericity);

        double Compactness = Objects.getCompactness();
        if (Double.isNaN(Compactness)) {
            Compactness = 0;
        }
        Test_Table.addValue(Shape[2], Compactness);

        double MedianElongation = Objects.getMedianElongation();
        if (Double.isNaN(MedianElongation)) {
            MedianElongation = 0;
        }
        Test_Table.addValue(Shape[3], MedianElongation);

        double RatioEllipsoid = Objects.getRatioEllipsoid();
        if (Double.isNaN(RatioEllipsoid)) {
            RatioEllipsoid = 0;
        }
        Test_Table.addValue(Shape[4], RatioEllipsoid);

        double RatioBox = Objects.getRatioBox();
        if (Double.isNaN(RatioBox)) {
            RatioBox = 0;
        }
        Test_Table.addValue(Shape[5], RatioBox);
        }
        //Moments
         if (Descriptors.contains(ALL_Features[1])){
        double[] inv = Objects.getMoments3D();
        double I1 = inv[0];
        if (Double.isNaN(I1)) {
            I1 = 0;
        }
        Test_Table.addValue(Moment3D[0], I1);

        double I2 = inv[1];
        if (Double.isNaN(I2)) {
            I2 = 0;
        }
        Test_Table.addValue(Moment3D[1], I2);

        double I3 = inv[2];
        if (Double.isNaN(I3)) {
            I3 = 0;
        }
        Test_Table.addValue(Moment3D[2], I3);

        double I4 = inv[3];
        if (Double.isNaN(I4)) {
            I4 = 0;
        }
        Test_Table.addValue(Moment3D[3], I4);

        double I5 = inv[4];
        if (Double.isNaN(I5)) {
            I5 = 0;
        }
        Test_Table.addValue(Moment3D[4], I5);
         }
         if (Descriptors.contains(ALL_Features[2])){
        //Geometrical invariant
        double[] inv = Objects.getGeometricInvariants();
        double I1 = inv[0];
        if (Double.isNaN(I1)) {
            I1 = 0;
        }
        Test_Table.addValue(Moment3D_Invariant[0], I1);

        double I2 = inv[1];
        if (Double.isNaN(I2)) {
            I2 = 0;
        }
        Test_Table.addValue(Moment3D_Invariant[1], I2);

        double I3 = inv[2];
        if (Double.isNaN(I3)) {
            I3 = 0;
        }
        Test_Table.addValue(Moment3D_Invariant[2], I3);

        double I4 = inv[3];
        if (Double.isNaN(I4)) {
            I4 = 0;
        }
        Test_Table.addValue(Moment3D_Invariant[3], I4);

        double I5 = inv[4];
        if (Double.isNaN(I5)) {
            I5 = 0;
        }
        Test_Table.addValue(Moment3D_Invariant[4], I5);

        double I6 = inv[5];
        if (Double.isNaN(I6)) {
            I6 = 0;
        }
        Test_Table.addValue(Moment3D_Invariant[5], I6);
         }
         if (Descriptors.contains(ALL_Features[3])){
        //Absolute descriptors
        Test_Table.addValue(Absolute_Header[0], Objects.getVolumeUnit());
        Test_Table.addValue(Absolute_Header[1], Objects.getAreaUnit());
        Test_Table.addValue(Absolute_Header[2], Objects.getDistCenterSigma());
        Test_Table.addValue(Absolute_Header[3], Objects.getDistCenterMean());
        
         }
         if (Descriptors.contains(ALL_Features[4])){
        //Homogeneous invariant
        double[] HomInt= Objects.getHomogeneousInvariants();
        double I1 = HomInt[0];
        if (Double.isNaN(I1)) {
            I1 = 0;
        }
        Test_Table.addValue(Homogeneous_Invariant[0], I1);

        double I2 = HomInt[1];
        if (Double.isNaN(I2)) {
            I2 = 0;
        }
        Test_Table.addValue(Homogeneous_Invariant[1], I2);

        double I3 = HomInt[2];
        if (Double.isNaN(I3)) {
            I3 = 0;
        }
        Test_Table.addValue(Homogeneous_Invariant[2], I3);

        double I4 = HomInt[3];
        if (Double.isNaN(I4)) {
            I4 = 0;
        }
        Test_Table.addValue(Homogeneous_Invariant[3], I4);

        double I5 = HomInt[4];
        if (Double.isNaN(I5)) {
            I5 = 0;
        }
        Test_Table.addValue(Homogeneous_Invariant[4], I5);
        
         }

        // Any name from PhaseNames satisfies the nominal class attribute built by WekaUtils. The
        // first one is used because the class value plays no part in the prediction.
        Test_Table.addValue(Phase[0], PhaseNames[0]);
        return Test_Table;
    }

    /**
     * Returns the intensity-weighted centroid minus the geometric centroid, in voxel units. Loops
     * are half-open, so voxels at X_max, Y_max and Z_max are not visited.
     */
    private double[] Deviation_intensity_weighted_geomCentroids(ImagePlus Filtered, Object3DVoxels Objects) {
        // ROI of an Object of interest

        ImageInt IM = Objects.getLabelImage();
        int X_min = Objects.getXmin();
        int X_max = Objects.getXmax();
        int Y_min = Objects.getYmin();
        int Y_max = Objects.getYmax();
        int Z_min = Objects.getZmin();
        int Z_max = Objects.getZmax();

        //geometric centroids
        double X = 0;
        double Y = 0;
        double Z = 0;
        int N = 0;

        // Calculate the mean of the filtered image
        double Some = 0;

        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    // only in ROI
                    if (IM.getImageStack().getVoxel(i, j, k) != 0) {

                        Some = Some + Filtered.getStack().getVoxel(i, j, k);
                        N++;
                    }
                }
            }
        }

        // If no object voxel lies in range, N is 0 and every result becomes NaN.
        Some = Some / N;

        N = 0;

        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    // only in ROI
                    if (IM.getImageStack().getVoxel(i, j, k) != 0) {
                        X = X + i;
                        Y = Y + j;
                        Z = Z + k;

                        N++;
                    }
                }
            }
        }

        X = X / N;
        Y = Y / N;
        Z = Z / N;

        //intensity weighted centroids
        double Xi = 0;
        double Yi = 0;
        double Zi = 0;

        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    // only in ROI
                    if (IM.getImageStack().getVoxel(i, j, k) != 0) {

                        Xi = Xi + i * Filtered.getStack().getVoxel(i, j, k);
                        Yi = Yi + j * Filtered.getStack().getVoxel(i, j, k);
                        Zi = Zi + k * Filtered.getStack().getVoxel(i, j, k);
                    }
                }
            }
        }

        // Dividing by N times the mean intensity equals dividing by the summed intensity. For
        // example, voxels at x=0 and x=2 with intensities 1 and 3 give Xi=6/4=1.5 and X=1, so the
        // offset is 0.5.
        Xi = Xi / (N * Some);
        Yi = Yi / (N * Some);
        Zi = Zi / (N * Some);

        double[] data = {Xi - X, Yi - Y, Zi - Z};
        return data;
    }

    /**
     * Returns the mean and population standard deviation (divided by M, not M-1) of mask over
     * object voxels. For example, values 2 and 4 give mean 3 and std 1.
     */
    private double[] Mean_Standard_Deviation(ImagePlus mask, Object3DVoxels Objects) {

        ImageInt IM = Objects.getLabelImage();
        int X_min = Objects.getXmin();
        int X_max = Objects.getXmax();
        int Y_min = Objects.getYmin();
        int Y_max = Objects.getYmax();
        int Z_min = Objects.getZmin();
        int Z_max = Objects.getZmax();

        double Some = 0;
        int N = 0;

        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    // only in ROI
                    if (IM.getImageStack().getVoxel(i, j, k) != 0) {

                        Some = Some + mask.getStack().getVoxel(i, j, k);
                        N++;
                    }
                }
            }
        }

        Some = Some / N;
        double std = 0;
        int M = 0;

        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    // only in ROI
                    if (IM.getImageStack().getVoxel(i, j, k) != 0) {
                        std = std + Math.pow((mask.getStack().getVoxel(i, j, k) - Some), 2);
                        M++;
                    }
                }
            }
        }
        std = Math.sqrt(std / M);
        double[] data = {Some, std};

        return data;
    }

}
