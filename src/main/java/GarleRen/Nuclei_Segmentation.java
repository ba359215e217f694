/*
 * Trains a 200-tree random forest on a saved table of descriptors labelled by phase, then segments
 * the current hyperstack with it. run reads the dialog and opens the table. It keeps each
 * descriptor group whose columns the table fully holds, and copies those columns plus Phase into a
 * new table while recording each column's maximum and minimum. That table becomes Weka instances
 * for training. The forest, the instances, the header, the phase names, the max/min table and the
 * dialog settings then go to Top_down_Thresholding or Bottom_up_Thresholding, whose label image
 * and object table are shown.
 */
package GarleRen;

import Classification.WekaUtils;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

/**
 * Trains the random forest on a table of descriptors and segments the current hyperstack with
 * Top_down_Thresholding or Bottom_up_Thresholding.
 */
public class Nuclei_Segmentation implements PlugIn {

    // Descriptor columns of the training table, by group
    static final String[] Shape = {"MainElongation", "Sphericity", "Compactness", "MedianElongation", "RatioEllipsoid", "RatioBox"};
    static final String[] Moment3D = {"Moment1", "Moment2", "Moment3", "Moment4", "Moment5"};
    static final String[] Moment3D_Invariant = {"GeometricInvariant1", "GeometricInvariant2", "GeometricInvariant3", "GeometricInvariant4", "GeometricInvariant5", "GeometricInvariant6"};
    static final String[] Absolute_Header = {"Volume", "Area", "DistCenterSigma", "DistCenterMean"};
    static final String[] Homogeneous_Invariant = {"HomogeneousInvariant1", "HomogeneousInvariant2", "HomogeneousInvariant3", "HomogeneousInvariant4", "HomogeneousInvariant5"};
    /**
     * Display names of the five groups, parallel by index to the groups array built in run, so
     * reordering one without the other mislabels the chosen groups.
     */
    static final String[] ALL_Features = {"Shape", "Moments", "Geometric invariants", "Absolute", "Homogeneous invariants"};

    public void run(String arg) {
        ImagePlus imp = IJ.getImage();
        // Volume fields are labelled in cubic calibration units, for example micron^3 for a stack
        // calibrated in microns.
        String unit = imp.getCalibration().getUnit() + "^3";
        GenericDialog gd = new GenericDialog("Nuclei Segmentation");
        gd.addChoice("Method", new String[]{"Top-down", "Bottom-up"}, "Top-down");
        gd.addChoice("Filter", new String[]{"None", "Median", "Adaptive", "Mean"}, "None");
        gd.addStringField("Training_table", "", 30);
        gd.addNumericField("Step", 1, 0);
        gd.addNumericField("First_frame", 1, 0);
        gd.addNumericField("Last_frame", imp.getNFrames(), 0);
        gd.addNumericField("Low_threshold", 0, 0);
        gd.addNumericField("High_threshold", 0, 0);
        gd.addNumericField("Smallest_volume_first_frame", 100, 2, 8, unit);
        gd.addNumericField("Smallest_volume_last_frame", 100, 2, 8, unit);
        gd.addNumericField("Largest_volume_first_frame", 1000, 2, 8, unit);
        gd.addNumericField("Largest_volume_last_frame", 1000, 2, 8, unit);
        gd.addStringField("Contained_containing_classes", "");
        gd.showDialog();
        if (gd.wasCanceled()) {
            return;
        }
        // The getNext calls follow the order in which the fields were added, since GenericDialog
        // hands values back in that order.
        String method = gd.getNextChoice();
        String filter = gd.getNextChoice();
        String path = gd.getNextString();
        // The numeric fields are cast to int, so a fractional step, frame or threshold is
        // truncated.
        int step = (int) gd.getNextNumber();
        int first = (int) gd.getNextNumber();
        int last = (int) gd.getNextNumber();
        int low = (int) gd.getNextNumber();
        int high = (int) gd.getNextNumber();
        // Row 0 holds the smallest volumes and row 1 the largest; column 0 is for the first frame
        // and column 1 for the last.
        double[][] All_Volume = new double[2][2];
        All_Volume[0][0] = gd.getNextNumber();
        All_Volume[0][1] = gd.getNextNumber();
        All_Volume[1][0] = gd.getNextNumber();
        All_Volume[1][1] = gd.getNextNumber();
        ArrayList<Integer> Contained_Containing = new ArrayList<>();
        // Comma-separated class numbers with blank entries skipped: "1, 3," gives [1, 3] and an
        // empty field an empty list; a non-integer entry throws NumberFormatException.
        for (String c : gd.getNextString().split(",")) {
            if (!c.trim().isEmpty()) {
                Contained_Containing.add(Integer.valueOf(c.trim()));
            }
        }

        ResultsTable table;
        try {
            table = ResultsTable.open(path);
        } catch (IOException ex) {
            table = null;
        }
        // A file that cannot be read and a table without Phase end the same way, with an error
        // naming the path.
        if (table == null || table.getColumnIndex("Phase") == ResultsTable.COLUMN_NOT_FOUND) {
            IJ.error("Nuclei Segmentation", "The training table " + path + " cannot be read or has no Phase column.");
            return;
        }

        // The chosen groups are those whose columns the table holds.
        String[][] groups = {Shape, Moment3D, Moment3D_Invariant, Absolute_Header, Homogeneous_Invariant};
        ArrayList<String> Descriptors = new ArrayList<>();
        ArrayList<String> columns = new ArrayList<>();
        // A group is kept only when every one of its columns is present: a table with Volume and
        // Area but no DistCenterSigma drops the whole Absolute group. Header keeps the groups'
        // order and ends with Phase.
        for (int g = 0; g < groups.length; g++) {
            boolean held = true;
            for (String c : groups[g]) {
                held &= table.getColumnIndex(c) != ResultsTable.COLUMN_NOT_FOUND;
            }
            if (held) {
                Descriptors.add(ALL_Features[g]);
                columns.addAll(Arrays.asList(groups[g]));
            }
        }
        columns.add("Phase");
        String[] Header = columns.toArray(new String[0]);

        // The training table laid out in Header order, its phase names, and the maximum and
        // minimum row of its descriptors.
        ArrayList<String> phases = new ArrayList<>();
        ResultsTable training = new ResultsTable();
        ResultsTable Descriptors_Max_Min = new ResultsTable();
        // Row 0 will hold each column's maximum and row 1 its minimum, so both rows exist before
        // the loop writes into them.
        Descriptors_Max_Min.incrementCounter();
        Descriptors_Max_Min.incrementCounter();
        for (int r = 0; r < table.getCounter(); r++) {
            training.incrementCounter();
            for (int c = 0; c < Header.length - 1; c++) {
                double value = table.getValue(Header[c], r);
                training.addValue(Header[c], value);
                // The first row seeds both extremes, as there is no earlier value to compare;
                // later rows widen them, e.g. Volume values 120, 95, 140 give max 140 and min 95.
                Descriptors_Max_Min.setValue(Header[c], 0, r == 0 ? value : Math.max(value, Descriptors_Max_Min.getValue(Header[c], 0)));
                Descriptors_Max_Min.setValue(Header[c], 1, r == 0 ? value : Math.min(value, Descriptors_Max_Min.getValue(Header[c], 1)));
            }
            String phase = table.getStringValue("Phase", r);
            training.addValue("Phase", phase);
            // Phases are kept in order of first appearance, and that order fixes each phase's
            // class index: Nucleus, Debris, Nucleus gives Nucleus 0 and Debris 1.
            if (!phases.contains(phase)) {
                phases.add(phase);
            }
        }
        String[] PhaseNames = phases.toArray(new String[0]);
        Instances Training_Instances = new WekaUtils().ResultsTableToInstances(training, PhaseNames);
        RandomForest RF = new RandomForest();
        // Each split of the 200 trees chooses among two randomly picked attributes.
        RF.setNumFeatures(2);
        RF.setNumTrees(200);
        // Any exception from training is reported with its message and ends the run before
        // segmenting.
        try {
            RF.buildClassifier(Training_Instances);
        } catch (Exception ex) {
            IJ.error("Nuclei Segmentation", "The random forest cannot be trained: " + ex.getMessage());
            return;
        }

        // Any method other than Top-down runs the bottom-up segmentation. Both constructors take
        // the group arrays with Homogeneous_Invariant before Absolute_Header, unlike the order of
        // groups above.
        if ("Top-down".equals(method)) {
            Top_down_Thresholding TD = new Top_down_Thresholding(filter, All_Volume, step, first, last, RF, Training_Instances, Header, PhaseNames, Descriptors_Max_Min, Contained_Containing, low, high, Shape, Moment3D, Moment3D_Invariant, Homogeneous_Invariant, Absolute_Header, Descriptors, ALL_Features);
            TD.Segment(imp);
            TD.get_Segmented().show();
            TD.get_Class().show("Final objects");
            IJ.log("Top-down segmentation time (ms): " + TD.get_time());
        } else {
            Bottom_up_Thresholding BU = new Bottom_up_Thresholding(filter, All_Volume, step, first, last, RF, Training_Instances, Header, PhaseNames, Descriptors_Max_Min, Contained_Containing, low, high, Shape, Moment3D, Moment3D_Invariant, Homogeneous_Invariant, Absolute_Header, Descriptors, ALL_Features);
            BU.Segment(imp);
            BU.get_Segmented().show();
            BU.get_Class().show("Final objects");
            IJ.log("Bottom-up segmentation time (ms): " + BU.get_time());
        }
    }
}
