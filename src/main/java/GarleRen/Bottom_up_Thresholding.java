/*
 * Segments a time-lapse 3D stack frame by frame and labels the objects it accepts. Segment shares
 * the frames from First_frame to Last_frame among the threads of a ThreadRunner, and each thread
 * calls runTime for one frame at a time. runTime filters the frame and thresholds it at rising
 * grey levels. At each level it keeps objects whose volume fits this frame's volume range and
 * whose random-forest class probability reaches 0.2, and it grows a tree of them through
 * Inclusion_Verification. Extract_Branch_of_Tree_MSC and Extract_Final_Objects_MSC reduce the tree
 * to final objects, which are redrawn as labels 1..n into Accumulated_stack and listed as rows of
 * Final_Objects. The shared tables, lists and the timer are written inside synchronized blocks,
 * and FINAL_IM and MASK exist only once Segment has returned.
 */
package GarleRen;

import Classification.WekaUtils;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.measure.ResultsTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import mcib3d.geom.Object3DVoxels;
import mcib3d.image3d.ImageHandler;
import mcib3d.image3d.ImageInt;
import mcib3d.image3d.ImageShort;
import mcib3d.image3d.processing.FastFilters3D;
import mcib3d.utils.ArrayUtil;

import weka.classifiers.trees.RandomForest;
import weka.core.Instance;
import weka.core.Instances;

/*
*   This class segment from the "least" to the "most"
*   It start by the largest objects  till a minimum threshold is reached.
*/
public class Bottom_up_Thresholding {

    //Normal Parameters
    ArrayList<double[]> current_time;
    ImagePlus imp1;       // the image to be segmented
    private int width, height, nChannels, nFrames;    // image width, height, current channel and current frame
    private int First_frame = 1;    // first frame to be treated
    private int Last_frame;         // last frame to be treated
    /**
     * Slices per frame, taken from getDimensions()[3]; frame t (1-based) occupies stack slices
     * (t-1)*n+1 to t*n of imp1.
     */
    private int Number_of_Slice_per_frame;
    private int Search_box_scale = 15; // scale factor of the search box around each extracted object
    private ImageShort Accumulated_stack; // segmented output of all treated frames
    /**
     * Fraction taken off the smallest expected volume: objects down to Volume_Min*(1-0.5), half of
     * it, are accepted, and the same reduced volume is converted to voxels for Segment_Stack.
     */
    private double Volume_Safty = 0.5;
    private ImageShort mask;
    /**
     * Column names of the per-object test table; all but the last are checked against the bounds
     * row of Descriptors_Max_Min before classification.
     */
    private String[] Header;
    private ResultsTable Final_Objects = new ResultsTable();
    /**
     * Only its last row is read: one lower bound per Header column, and a candidate below any of
     * them is skipped.
     */
    private ResultsTable Descriptors_Max_Min = new ResultsTable();
    /**
     * Column order of each row written to Final_Objects in runTime, one row per final object of a
     * frame.
     */
    private String[] Final_Objects_Header = {"Time", "Object", "Class", "Probability", "Volume", "X", "Y", "Z", "Threshold"};
    /**
     * Increment between successive thresholds in the scan; a larger value tries fewer levels per
     * frame.
     */
    private int Step;
    /**
     * Sum of the wall-clock milliseconds of all frames, added by each thread, so with several
     * threads it can exceed the elapsed time.
     */
    private long Total_time;
    private ImagePlus FINAL_IM; //Output-Segmented
    private Calibration cal1;
    private ImagePlus MASK;
    private String Filter = null;
    /**
     * Folder of the source file, or "0" when the image has no original file info.
     */
    private String Origion_info = "0";

    //Training parameters
    private Instances Training_Instances;
    private ArrayList<Integer> Best_combination = new ArrayList<>();
    private String[] PhaseNames;

    //Testing parameters
    private double[][] All_Volume;
    /**
     * Shared by all threads; runTime sets its options and asks it for class probabilities of each
     * candidate.
     */
    private RandomForest RF;
    private double Ignored_Volume = 0.04;
    private ArrayList<ArrayList<double[]>> All_Descriptors = new ArrayList<>();
    /**
     * One list per finished frame, appended in finishing order: the first entry is {frame, frame
     * count}, followed by one {label, class} pair per final object.
     */
    private ArrayList<ArrayList<Integer[]>> Classification = new ArrayList<>();
    /**
     * Passed unchanged to Extract_Final_Objects_MSC when the final objects of a frame are chosen.
     */
    private ArrayList<Integer> Contained_Containing = new ArrayList<>();
    // Shape Descriptors Header
    String Shape[];
    /**
     * These name arrays give the columns Make_Test_Sample writes; the indices used there need six
     * shape, five moment, six geometric invariant, four absolute and five homogeneous names.
     */
    String Moment3D[];
    String Moment3D_Invariant[];
    String Phase[] = {"Phase"};
    String Homogeneous_Invariant[];
    String Absolute_Header[];
    /**
     * Enabled descriptor groups; Make_Test_Sample computes group i only when this list contains
     * ALL_Features[i], for i from 0 to 4.
     */
    ArrayList<String> Descriptors;
    String ALL_Features[];
    /**
     * 0 means the low threshold is the filtered frame's minimum plus one; any other value is used
     * as given.
     */
    int LThreshold = 0;
    /**
     * 0 means the high threshold is the filtered frame's maximum; any other value is used as
     * given.
     */
    int HThreshold = 0;

    //Constructor 
    public Bottom_up_Thresholding(String filter, double[][] Volume, int step, int first, int last, RandomForest rf, Instances training_instances, String[] header, String[] phasename, ResultsTable descriptors_Max_Min, ArrayList<Integer> contained_Containing, int lThreshold, int hThreshold, String[] shape, String[] moment3D, String[] moment3D_Invariant, String[] homogeneous_Invariant, String[] absolute_Header, ArrayList<String> descriptors, String[] aLL_Features) {

        // Only stores references: the arrays, lists and tables are shared with the caller, and no
        // image work happens until Segment is called.
        Contained_Containing = contained_Containing;
        // Each row holds one expected volume in calibrated units: column 0 applies to the first
        // frame of the image and column 1 to the last, blended linearly in runTime.
        All_Volume = Volume;
        Step = step;
        Filter = filter;
        First_frame = first;
        Last_frame = last;
        Header = header;
        RF = rf;
        Training_Instances = training_instances;
        PhaseNames = phasename;
        Descriptors_Max_Min = descriptors_Max_Min;
        Shape = shape;
        Moment3D = moment3D;
        Moment3D_Invariant = moment3D_Invariant;
        Homogeneous_Invariant = homogeneous_Invariant;
        Absolute_Header = absolute_Header;
        Descriptors = descriptors;
        ALL_Features = aLL_Features;
        LThreshold = lThreshold;
        HThreshold = hThreshold;
    }

    // Segments every frame, the frames being shared between threads
    public void Segment(ImagePlus imp2) {
        // Free and total heap sizes are printed to standard output at several stages to follow
        // memory use.
        System.out.print("\n memo:0 " + Runtime.getRuntime().freeMemory() + "  out of " + (Runtime.getRuntime().totalMemory()) + " \n");

        // Headings are set for every column except the last, Threshold; that column appears when
        // runTime first adds a value under its name.
        for (int i = 0; i < this.Final_Objects_Header.length - 1; i++) {
            Final_Objects.setHeading(i, Final_Objects_Header[i]);
        }
        Final_Objects.showRowNumbers(false);

        // An image made in memory has no file, and keeps the folder "0".
        if (imp2.getOriginalFileInfo() != null) {
            Origion_info = imp2.getOriginalFileInfo().directory;
        }
        // image parameters
        imp1 = imp2;
        width = imp1.getWidth();
        height = imp1.getHeight();
        // getChannel and getFrame return the image's current position, not the channel and frame
        // counts.
        nChannels = imp1.getChannel();
        nFrames = imp1.getFrame();
        // Index 3 of getDimensions is the slice count of one frame; slices of all frames lie
        // consecutively in the stack.
        Number_of_Slice_per_frame = imp1.getDimensions()[3];
        // Holds only the treated frames: (Last_frame-First_frame+1) frames of
        // Number_of_Slice_per_frame slices each, with First_frame starting at slice 0.
        Accumulated_stack = new ImageShort("", width, height, ((Last_frame - First_frame + 1) * Number_of_Slice_per_frame));

        mask = new ImageShort("", width, height, ((Last_frame - First_frame + 1) * Number_of_Slice_per_frame));

        // The calibration sets the filter radii, the conversion of volumes to voxels and the scale
        // of both output images.
        cal1 = imp1.getCalibration();

        // executing threads over the frame indices
        ThreadRunner tr = new ThreadRunner(First_frame - 1, Last_frame, 0);

        // creating the threads: 
        System.out.print("\n memo:1 " + Runtime.getRuntime().freeMemory() + "  out of " + (Runtime.getRuntime().totalMemory()) + " \n");
        // Every thread runs the same loop over one shared atomic counter, starting at
        // First_frame-1 and ending before Last_frame, so each frame index is taken by exactly one
        // thread.
        for (int i = 0; i < tr.threads.length; i++) {
            tr.threads[i] = new Thread((new Runnable() { // each thread takes the next free frame until none remain
                @Override
                public void run() {
                    for (int l = tr.ai.getAndIncrement(); l < tr.end; l = tr.ai.getAndIncrement()) {
                        try {
                            System.out.print("\n memo2: " + Runtime.getRuntime().freeMemory() + " \n");
                            // runTime adds one to the 0-based index, so index l is frame l+1; an
                            // exception in one frame is logged and the thread goes on with the
                            // next index.
                            runTime(l);
                            IJ.log(" Time-point: " + (l + 1) + " started");
                        } catch (Exception ex) {
                            Logger.getLogger(Bottom_up_Thresholding.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }));
        }
        // Returns only when every thread has ended, so all frames are in Accumulated_stack before
        // it is wrapped into FINAL_IM.
        tr.startAndJoin();
        FINAL_IM = new ImagePlus("Bottom_Up_from_" + String.valueOf(First_frame) + "_to_" + String.valueOf(Last_frame), Accumulated_stack.getImageStack());
        FINAL_IM.setCalibration(cal1);
        // Declares the stack as the source's channels and slices times the number of treated
        // frames, so it opens as a hyperstack.
        FINAL_IM.setDimensions(imp1.getNChannels(), imp1.getNSlices(), Last_frame - First_frame + 1);
        FINAL_IM.setOpenAsHyperStack(true);

        // Built from mask with the same dimensions and calibration as FINAL_IM.
        MASK = new ImagePlus("Mask", mask.getImageStack());
        MASK.setCalibration(cal1);
        MASK.setDimensions(imp1.getNChannels(), imp1.getNSlices(), Last_frame - First_frame + 1);
        MASK.setOpenAsHyperStack(true);
    }

    // Segments one frame by scanning increasing thresholds
    private void runTime(int times) throws Exception {
        IJ.showStatus("times :" + times);
        System.out.print("\n memo3: " + Runtime.getRuntime().freeMemory() + "  out of " + (Runtime.getRuntime().totalMemory()) + " \n");
        // Start time of this frame; the difference to tb at the end is added to Total_time.
        Date ta = new Date();
        // Replaced below by the table Make_Test_Sample returns for each candidate.
        ResultsTable Test_Table = new ResultsTable();

        for (int i = 0; i < Header.length; i++) {
            Test_Table.setHeading(i, Header[i]);
        }

        times = times + 1; // because the function "runTime" is started from 0 for the purpose of threads. 
        // Expected volumes of this frame; Collections.max and min below throw if the list ends up
        // empty, which happens when every blended value is exactly 0.
        ArrayList<Double> Interpolated_Volume = new ArrayList<>();
        //Interpolate the volume linearly over the frames
        if (imp1.getDimensions()[4] > 1) {
            for (int i = 0; i < All_Volume.length; i++) {
                // Linear blend between the two stored volumes, with getDimensions()[4] as the
                // frame count F and times 1-based. For F=5 the weight on All_Volume[i][0] is
                // (5-times)/4: 1 at frame 1, 0.5 at frame 3 and 0 at frame 5 (pure
                // All_Volume[i][1]). Results of exactly 0 are dropped from the list.
                double Volume = All_Volume[i][1] + ((All_Volume[i][0] - All_Volume[i][1]) * (imp1.getDimensions()[4] - times) / (imp1.getDimensions()[4] - 1));
                if (Volume != 0) {
                    Interpolated_Volume.add(Volume);
                }
            }
        } else {
            // A single-frame image takes column 1 unchanged, zeros included, since the blend above
            // divides by the frame count minus one.
            for (int i = 0; i < All_Volume.length; i++) {
                Interpolated_Volume.add(All_Volume[i][1]);
            }
        }

        System.out.print("\n memo4: " + Runtime.getRuntime().freeMemory() + "  out of " + (Runtime.getRuntime().totalMemory()) + " \n");

        double highThreshold = 0, lowThreshold = 0, Volume_Max = 0, Volume_Min = 0;
        int Rxy = 0, Rz = 0;

        current_time = new ArrayList<double[]>();

        // The largest and smallest volumes bound the size window of accepted objects for the whole
        // frame.
        Volume_Max = Collections.max(Interpolated_Volume);
        Volume_Min = Collections.min(Interpolated_Volume);

        // Radius from volume as the cube root of V/(3π/4): for Volume_Min 1000 that is the cube
        // root of 424.4, about 7.51 calibrated units.
        double Nucleus_R_Min = Math.pow(Volume_Min / (3. * Math.PI / 4.), 0.33333);
        // With radius 7.51, pixelWidth 0.5 and pixelDepth 2, Rxy = 15-1 = 14 and Rz = 3; the
        // clamps below then bring Rxy down to 12.
        Rxy = (int) (Nucleus_R_Min / cal1.pixelWidth) - 1;
        Rz = (int) (Nucleus_R_Min / cal1.pixelDepth);

        // Filter radii are held to 3..12 pixels in x and y and 2..4 slices in z whatever the
        // calibration gives.
        if (Rxy <= 3) {
            Rxy = 3;
        }
        if (Rz <= 2) {
            Rz = 2;
        }
        if (Rz > 4) {
            Rz = 4;
        }
        if (Rxy > 12) {
            Rxy = 12;
        }

        System.out.print("\n memo:5 " + Runtime.getRuntime().freeMemory() + "  out of " + (Runtime.getRuntime().totalMemory()) + " \n");
        // 1-based slice range of this frame: frame 3 of 20-slice frames reads slices 41 to 60.
        int Start = 1 + ((times - 1) * Number_of_Slice_per_frame);
        int End = times * Number_of_Slice_per_frame;

        // Create a stack.
        ImageStack stack = new ImageStack(width, height);
        int slice;
        
            for (slice = Start; (slice <= End); slice++) {
               stack.addSlice(imp1.getStack().getProcessor(slice));
           }
      
        

        // The frame is wrapped as an integer image handler so the 3D filters and segmentation can
        // work on it.
        ImageHandler filtered_Stack = ImageInt.wrap(stack);
        
        //Filter the images before processing
        if (Filter != "None") {

            // Filter codes 1, 10 and 0 are passed to FastFilters3D for the median, adaptive and
            // mean filters, each with radii Rxy, Rxy, Rz; any other Filter value leaves the frame
            // unfiltered.
            if ("Median".equals(Filter)) {
                filtered_Stack = FastFilters3D.filterImage(filtered_Stack, 1, Rxy, Rxy, Rz, 0, false);
            }
            if ("Adaptive".equals(Filter)) {
                filtered_Stack = FastFilters3D.filterImage(filtered_Stack, 10, Rxy, Rxy, Rz, 0, false);
            }
            if ("Mean".equals(Filter)) {
                filtered_Stack = FastFilters3D.filterImage(filtered_Stack, 0, Rxy, Rxy, Rz, 0, false);
            }
        }
        System.out.print("\n memo:6 " + Runtime.getRuntime().freeMemory() + "  out of " + (Runtime.getRuntime().totalMemory()) + " \n");
        // Drops the reference to the unfiltered slices; only filtered_Stack is used from here on.
        stack = null;
        
        //--------------------Segmentation----------------------------
        //----Finding out the lower and higher thresholds
            if(LThreshold==0){
                // Starts one grey level above the filtered minimum unless a fixed low threshold
                // was given.
                lowThreshold = filtered_Stack.getMin() + 1;
            }else{
                lowThreshold =LThreshold;
            }
            
        if(HThreshold==0){
                  highThreshold = filtered_Stack.getMax();
        }else{
                  highThreshold = HThreshold;
            }
        
       

        // One row per threshold at which Current_Branch holds more than one entry; after every
        // threshold all rows are padded with nulls to the longest row.
        ArrayList<ArrayList<double[]>> TREE = new ArrayList<ArrayList<double[]>>();
        // Handed to Inclusion_Verification with TREE; rows from Current_Branch_nonclassed are
        // added under the same more-than-one rule.
        ArrayList<ArrayList<double[]>> Unclassed_TREE = new ArrayList<ArrayList<double[]>>();
        // <editor-fold defaultstate="collapsed" desc="Tree">
        for (int Threshold = (int) lowThreshold; Threshold <= highThreshold; Threshold += Step) {
            // The status bar shows the frame and the threshold being tried.
            IJ.showStatus("\n time:    " + times + " Threshold:    " + Threshold + " \n");
            System.out.print("\n memo: " + Threshold + " : " + Runtime.getRuntime().freeMemory() + "  out of " + (Runtime.getRuntime().totalMemory()) + " \n");

            //----------The code below attmpt to avoid processing all Threshold while a large empty set exist between which can be jumped-------------------------

            if (ImageInt.wrap(filtered_Stack.getImagePlus()).hasOneValueInt(Threshold)) {

                //-----Garbage collector
                IJ.freeMemory();
                // Thresholds passing the hasOneValueInt check above are segmented; memory is
                // released first, since each level builds a new labelled stack.
                System.gc();

                // The second argument is Volume_Min converted to voxels and halved: 1000 /
                // (0.5·0.5·2) = 2000 voxels, times 0.5 gives 1000; the labelled result is read
                // back after segment.
                Segment_Stack STT = new Segment_Stack(filtered_Stack, (int) ((Volume_Min / (cal1.pixelWidth * cal1.pixelWidth * cal1.pixelDepth)) * (1 - Volume_Safty)), (int) highThreshold, Threshold);
                STT.segment();

                ImageHandler Segmented_Image = ImageHandler.wrap(STT.Get_Labelled_Stack());

                Segmented_Image.setCalibration(cal1);
                // The largest label is taken as the object count, and the loops below visit labels
                // from Max down to 1.
                double Max = Segmented_Image.getMax();

                ArrayList<double[]> Current_Branch = new ArrayList<double[]>();
                ArrayList<double[]> Current_Branch_nonclassed = new ArrayList<double[]>();

                /* Stop when no object could be segmented anymore */
                if (Max == 0) {
                    // A threshold that yields no label ends the scan for this frame, not only this
                    // level.
                    break;
                }
                /* Check if any object will have good volume */
                boolean Stop = true;

                // From the middle of the range on, for example low 11 and high 211 gives 111, the
                // scan stops unless at least one object still reaches half of Volume_Min.
                if (Threshold >= (lowThreshold + ((highThreshold - lowThreshold) / 2))) {
                    for (int obj = (int) Max; obj >= 1; obj--) {
                        Object3DVoxels Objects = new Object3DVoxels(Segmented_Image, obj);
                        double Volume = Objects.getVolumeUnit();
                        if (Volume > Volume_Min - (Volume_Min * Volume_Safty)) {
                            Stop = false;
                            break;
                        }
                    }
                    if (Stop) {
                        break;
                    }
                }
                /*Search by object*/
                for (int obj = (int) Max; obj >= 1; obj--) {
                    // Each label becomes an object whose volume is in calibrated units, comparable
                    // with the interpolated volumes.
                    Object3DVoxels Objects = new Object3DVoxels(Segmented_Image, obj);
                    double Volume = Objects.getVolumeUnit();

                    /* Defining the class */
                    int Class = 0;

                    /* Test the class*/
                    boolean Goodvolume = false;
                    boolean Classed = false;
                    double[] Prob = null;

                    // Volume window: at most Volume_Max and at least Volume_Min·(1-Volume_Safty);
                    // objects outside it get no class and are not passed to
                    // Inclusion_Verification.
                    if (Volume <= Volume_Max && Volume >= Volume_Min - (Volume_Min * Volume_Safty)) {

                        Goodvolume = true;
                        // Descriptors are computed on a duplicate of the filtered frame; the
                        // returned table holds exactly one row, the last one read below.
                        Test_Table = Make_Test_Sample(Segmented_Image.getImagePlus(), obj, filtered_Stack.getImagePlus().duplicate(), times);

                        boolean escape = false;
                        // Each Header column except the last is compared with the bounds row; a
                        // single value under its bound skips this object with continue.
                        for (int i = 0; i < Header.length - 1; i++) {
                            if (Test_Table.getValue(Header[i], Test_Table.getCounter() - 1) < Descriptors_Max_Min.getValue(Header[i], Descriptors_Max_Min.getCounter() - 1)) {
                                escape = true;
                                break;
                            }
                        }
                        if (escape) {
                            continue;
                        }
                        /*  Test sample instance   */
                        WekaUtils RT = new WekaUtils();
                        // The one-row table becomes an Instances set with PhaseNames as the phase
                        // values, and its first instance is classified.
                        Instances Test_Instances = RT.ResultsTableToInstances(Test_Table, PhaseNames);
                        Instance Test_Instance = Test_Instances.firstInstance(); //the instance to classify

                        // <editor-fold defaultstate="collapsed" desc="Old_Classification">
                        RF.setNumFeatures(2);
                        RF.setNumTrees(200);
                            /* Determine the class and probabilities of resulting objects */
                        Prob = RF.distributionForInstance(Test_Instance);

                        ArrayUtil AT = new ArrayUtil(Prob);
                        // The highest probability and its index decide the class of this object.
                        double Probability = AT.getMaximum();
                        Class = AT.getMaximumIndex();

                        // The best class is kept only when its probability is at least 0.2; kept
                        // classes are numbered from 1, so index 0 becomes class 1 and 0 means no
                        // class.
                        if (Probability < 0.2) {
                            Class = 0;
                        } else {
                            Class = Class + 1;
                            Classed = true;
                        }
                        // </editor-fold>   

                    }
                        /* Check if the object will be segmented or not */

                    if (Goodvolume == true && Classed == true) {

                        // Inclusion_Verification gets the current tree and branch together with
                        // the threshold, class and probabilities, and may replace both; they are
                        // read back right after Verify.
                        Inclusion_Verification IV = new Inclusion_Verification(filtered_Stack.getImagePlus().duplicate(), obj, Segmented_Image.getImagePlus(), TREE, Current_Branch, cal1, Threshold, Class, Prob, Unclassed_TREE);

                        IV.Verify(Objects);
                        TREE = IV.Get_Tree();
                        Current_Branch = IV.Get_Branche();

                    }

                }
                /*Put all objects of the corresponding branch */

                if (Current_Branch.size() > 1) {
                    // A branch with one entry or none is not added to the tree.
                    TREE.add(Current_Branch);

                }

                if (Current_Branch_nonclassed.size() > 1) {
                    Unclassed_TREE.add(Current_Branch_nonclassed);
                }

                /* Pad the rows of the tree to the same length */
                int Row_Length = 0;
                // Padding keeps TREE rectangular: with rows of 2, 5 and 3 entries, the first row
                // gets 3 nulls and the third 2.
                for (int i = 0; i < TREE.size(); i++) {
                    if (TREE.get(i).size() > Row_Length) {
                        Row_Length = TREE.get(i).size();
                    }
                }
                for (int i = 0; i < TREE.size(); i++) {
                    for (int j = TREE.get(i).size(); j < Row_Length; j++) {
                        TREE.get(i).add(null);
                    }
                }

                    /* Pad the rows of the nonclassed tree to the same length */
                int Row_Length_non = 0;
                // Same padding for the unclassified tree, using its own longest row.
                for (int i = 0; i < Unclassed_TREE.size(); i++) {
                    if (Unclassed_TREE.get(i).size() > Row_Length_non) {
                        Row_Length_non = Unclassed_TREE.get(i).size();
                    }
                }
                for (int i = 0; i < Unclassed_TREE.size(); i++) {
                    for (int j = Unclassed_TREE.get(i).size(); j < Row_Length_non; j++) {
                        Unclassed_TREE.get(i).add(null);
                    }
                }

                // Releases the labelled image of this level before the next threshold.
                Segmented_Image = null;
            }
        }
        //</editor-fold>
        
        Extract_Branch_of_Tree_MSC EBT = new Extract_Branch_of_Tree_MSC(TREE);
        // The padded tree is split into branches of separation history, from which
        // Extract_Final_Objects_MSC selects the objects kept for this frame.
        EBT.Extract();
        ArrayList<ArrayList<ArrayList<double[]>>> Separation_History = EBT.Get_Branches();

        Extract_Final_Objects_MSC EFO = new Extract_Final_Objects_MSC(Separation_History, Contained_Containing);
        EFO.Extract();
        // Each record is a double[] read below as: 0-2 x, y, z position; 4 threshold; 5 volume; 6
        // class; 9+class the probability of that class.
        ArrayList<double[]> Extraced_Objects = EFO.get_Objects();

        /*Segmented Image*/
        //---------Recompiling the Objects with the appropriate index-------
        ImageShort Exact = new ImageShort(" Exact ", width, height, Number_of_Slice_per_frame);

        // Sets every voxel of the new frame image to 0, using 0-based x, y and slice indices.
        for (int i = 0; i < Exact.getImagePlus().getWidth(); i++) {
            for (int j = 0; j < Exact.getImagePlus().getHeight(); j++) {
                for (int k = 0; k < Exact.getImagePlus().getStack().getSize(); k++) {
                    Exact.getImagePlus().getStack().setVoxel(i, j, k, 0);
                }
            }
        }

        // First entry {frame, frame count}, then one {label, class} pair per final object.
        ArrayList<Integer[]> Current_Classification = new ArrayList<>();
        Integer[] INDEX = new Integer[2];
        INDEX[0] = times;
        INDEX[1] = imp1.getDimensions()[4];
        Current_Classification.add(INDEX);

        for (int Obj = 0; Obj < Extraced_Objects.size(); Obj++) {
            Integer[] CLASS = new Integer[2];
            // Objects are relabelled 1..n in the order Extract_Final_Objects_MSC returned them.
            CLASS[0] = Obj+1;
            CLASS[1] = (int) Extraced_Objects.get(Obj)[6];

            Current_Classification.add(CLASS);

            // Segments a duplicate of the filtered frame again at the object's stored threshold,
            // with size 0 passed as the voxel limit, to recover the object's voxels.
            Segment_Stack STT = new Segment_Stack(filtered_Stack.duplicate(), 0, (int) highThreshold, (int) Extraced_Objects.get(Obj)[4]);
            STT.segment();
            ImageStack Labelled_stack = STT.Get_Labelled_Stack();

            // The label found at the stored position is taken as the object's colour in this
            // labelling; 0 means the position lies outside every object.
            double color = Labelled_stack.getVoxel((int) Extraced_Objects.get(Obj)[0], (int) Extraced_Objects.get(Obj)[1], (int) Extraced_Objects.get(Obj)[2]);
            // Radius from the stored volume, computed as at the start of runTime; it sizes the
            // search box.
            double R = Math.pow(Extraced_Objects.get(Obj)[5] / (3. * Math.PI / 4.), 0.33333);

            // The search box is the length in pixels times Search_box_scale (15). For example, 10 /
            // 0.5 = 20 px gives a 300 px box, ±150 px around the position, clipped to the image
            // below.
            double Width = (R / cal1.pixelWidth) * Search_box_scale;
            double Height = (R / cal1.pixelWidth) * Search_box_scale;
            double Depth = (R / cal1.pixelDepth) * Search_box_scale;

            // The box starts as the whole stack, and each side is moved in only where the stored
            // position minus or plus the half-size stays inside the image.
            int X_min = 0;
            int X_max = Labelled_stack.getWidth();
            int Y_min = 0;
            int Y_max = Labelled_stack.getHeight();
            int Z_min = 0;
            int Z_max = Labelled_stack.getSize();

            if ((Extraced_Objects.get(Obj)[0] - (Width / 2)) > 0) {
                X_min = (int) (Extraced_Objects.get(Obj)[0] - (Width / 2));
            }
            if ((Extraced_Objects.get(Obj)[0] + (Width / 2)) < Labelled_stack.getWidth()) {
                X_max = (int) (Extraced_Objects.get(Obj)[0] + (Width / 2));
            }
            if ((Extraced_Objects.get(Obj)[1] - (Height / 2)) > 0) {
                Y_min = (int) (Extraced_Objects.get(Obj)[1] - (Height / 2));
            }
            if ((Extraced_Objects.get(Obj)[1] + (Height / 2)) < Labelled_stack.getHeight()) {
                Y_max = (int) (Extraced_Objects.get(Obj)[1] + (Height / 2));
            }
            if ((Extraced_Objects.get(Obj)[2] - (Depth / 2)) > 0) {
                Z_min = (int) (Extraced_Objects.get(Obj)[2] - (Depth / 2));
                // A Z_min that truncates to 0, for example position 3.4 with half-depth 3.0 giving
                // (int)0.4 = 0, is raised to 1.
                if (Z_min == 0) {
                    Z_min = Z_min + 1;
                }
            }
            if ((Extraced_Objects.get(Obj)[2] + (Depth / 2)) < Labelled_stack.getSize()) {
                Z_max = (int) (Extraced_Objects.get(Obj)[2] + (Depth / 2));
            }
            // the stored position lies outside the object: search a labelled voxel nearby
            if (color == 0) {
                boolean Stop = false;
                // The first search adds offsets in +x, +y, +z from the stored position. The
                // second, below, subtracts them. Both stay inside the box.
                for (int i = 0; i < X_max - (int) Extraced_Objects.get(Obj)[0]; i++) {
                    for (int j = 0; j < Y_max - (int) Extraced_Objects.get(Obj)[1]; j++) {
                        for (int k = 0; k < Z_max - (int) Extraced_Objects.get(Obj)[2]; k++) {
                            if (Labelled_stack.getVoxel((int) Extraced_Objects.get(Obj)[0] + i, (int) Extraced_Objects.get(Obj)[1] + j, (int) Extraced_Objects.get(Obj)[2] + k) != 0) {

                                color = Labelled_stack.getVoxel((int) Extraced_Objects.get(Obj)[0] + i, (int) Extraced_Objects.get(Obj)[1] + j, (int) Extraced_Objects.get(Obj)[2] + k);
                                Stop = true;
                                break;
                            }
                        }
                        if (Stop) {
                            break;
                        }
                    }
                    if (Stop) {
                        break;
                    }
                }

                // Runs only when the forward search found nothing; here offsets reach down to the
                // box minimum inclusive.
                if (color == 0) {
                    for (int i = 0; i <= (int) Extraced_Objects.get(Obj)[0] - X_min; i++) {
                        for (int j = 0; j <= (int) Extraced_Objects.get(Obj)[1] - Y_min; j++) {
                            for (int k = 0; k <= (int) Extraced_Objects.get(Obj)[2] - Z_min; k++) {
                                if (Labelled_stack.getVoxel((int) Extraced_Objects.get(Obj)[0] - i, (int) Extraced_Objects.get(Obj)[1] - j, (int) Extraced_Objects.get(Obj)[2] - k) != 0) {

                                    color = Labelled_stack.getVoxel((int) Extraced_Objects.get(Obj)[0] - i, (int) Extraced_Objects.get(Obj)[1] - j, (int) Extraced_Objects.get(Obj)[2] - k);
                                    Stop = true;
                                    break;
                                }
                            }
                            if (Stop) {
                                break;
                            }
                        }
                        if (Stop) {
                            break;
                        }
                    }
                }
            }

            // Only voxels inside the box are copied, so parts of the same label lying outside the
            // box are not written.
            for (int i = X_min; i < X_max; i++) {
                for (int j = Y_min; j < Y_max; j++) {
                    for (int k = Z_min; k < Z_max; k++) {
                        double Volx = Labelled_stack.getVoxel(i, j, k);
                        // Labels are compared with a tolerance because getVoxel returns floating
                        // values. Every voxel in the box carrying that label is written as Obj +
                        // 1; when no label was found, nothing is.
                        if (color != 0 && Math.abs(Volx - color) <= 0.01) {
                            Exact.getImagePlus().getStack().setVoxel(i, j, k, Obj + 1);

                        }
                    }
                }
            }
            // Frames end in several threads: each row is written whole.
            synchronized (Final_Objects) {
                Final_Objects.incrementCounter();
                // Column 3 reads the probability at index 9 + class: class 2 reads index 11.
                Final_Objects.addValue(Final_Objects_Header[0], times);
                Final_Objects.addValue(Final_Objects_Header[1], Obj+1);

                Final_Objects.addValue(Final_Objects_Header[2], Extraced_Objects.get(Obj)[6]);

                Final_Objects.addValue(Final_Objects_Header[3], Extraced_Objects.get(Obj)[(int) (9 + (Extraced_Objects.get(Obj)[6]))]);
                Final_Objects.addValue(Final_Objects_Header[4], Extraced_Objects.get(Obj)[5]);
                Final_Objects.addValue(Final_Objects_Header[5], Extraced_Objects.get(Obj)[0]);
                Final_Objects.addValue(Final_Objects_Header[6], Extraced_Objects.get(Obj)[1]);

                Final_Objects.addValue(Final_Objects_Header[7], Extraced_Objects.get(Obj)[2]);
                Final_Objects.addValue(Final_Objects_Header[8], Extraced_Objects.get(Obj)[4]);
            }

        }
        // Lists are appended as frames finish, so their order can differ from frame order; each
        // list's first entry names its frame.
        synchronized (Classification) {
            Classification.add(Current_Classification);
        }

        Exact.setCalibration(cal1);
        // Frame times goes to slice offset (times-First_frame)·slices: with First_frame 2, frame 4
        // and 20 slices it starts at slice 40.
        Accumulated_stack.insert(Exact, 0, 0, (times - First_frame) * Number_of_Slice_per_frame, false);

        IJ.freeMemory();

        Date tb = new Date();
        // Guarded by this object because several frames may finish at the same time.
        synchronized (this) {
            Total_time += tb.getTime() - ta.getTime();
        }

        filtered_Stack = null;
        Exact = null;
    }

    //--------------------------------------------------------------------------------------------
    /**
     * Returns the thresholds values as an array of int so that each intervals of
     * the histogram contains the same number of voxels
     *
     * @param img
     * @param nbVox the number of voxels in each interval
     * @return an array of int representing the thresholds values, the first
     * is h0, unused entries are -1
     */
    private int[] constantVoxelsHistogram(ImageHandler img, int nbVox) {

        IJ.log("Analysing histogram ...");
        // The cast needs 16-bit voxel data, and values are sorted as signed shorts.
        short[] pix = (short[]) (img.getArray1D());
        Arrays.sort(pix);
        IJ.log("Finished");
        // At most sizeXYZ/nbVox thresholds fit; entries not reached stay -1.
        int[] res = new int[img.sizeXYZ / nbVox];
        Arrays.fill(res, -1);
        int count = 0;
        int val = pix[0];
        res[count] = val;
        // Each step jumps nbVox values ahead, then past every repeat of the value there, so a run
        // of equal values is never split: nbVox 3 over 1 1 2 2 2 2 5 7 gives thresholds 1 and 5.
        int id1 = nbVox;
        // nbVox must be smaller than the voxel count, otherwise this index is out of range.
        val = pix[id1];
        while (id1 < pix.length) {
            while (id1 < pix.length && pix[id1] == val) {
                id1++;
            }
            if (id1 < pix.length) {
                count++;
                res[count] = pix[id1];
                id1 += nbVox;
                if (id1 < pix.length) {
                    val = pix[id1];
                }
            }
        }
        return res;
    }

    //--------------------------------------------------------------------------------------------
    public ResultsTable Make_Test_Sample(ImagePlus Labelled_image, int obj, ImagePlus Filtered, int times) {

        // Builds a one-row table for label obj of the labelled image with the columns of Header,
        // which runTime turns into a Weka instance.
        ResultsTable Test_Table = new ResultsTable();
        for (int i = 0; i < Header.length; i++) {
            Test_Table.setHeading(i, Header[i]);
        }
        Test_Table.incrementCounter();
        // Get the object in the segmented image
        Object3DVoxels Objects = new Object3DVoxels(Labelled_image, obj);
        //-------------------Shape_Descriptors-----------------------------
        // <editor-fold defaultstate="collapsed" desc="Shape_Descriptors">
        if (Descriptors.contains(ALL_Features[0])) {
            // Each descriptor that comes out NaN is stored as 0, so every value of the row is a
            // number for the classifier.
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
            double RatioEllipsoid =Objects.getRatioEllipsoid();
            if (Double.isNaN(RatioEllipsoid)){
                RatioEllipsoid = 0;
            }
            Test_Table.addValue(Shape[4], RatioEllipsoid);
            double RatioBox = Objects.getRatioBox();
            if (Double.isNaN(RatioBox)){
                RatioBox = 0;
            }
            Test_Table.addValue(Shape[5], RatioBox);
        }
        // </editor-fold>

        //-------------------Moments_3D-----------------------------
        // <editor-fold defaultstate="collapsed" desc="Moments_3D">
        if (Descriptors.contains(ALL_Features[1])) {
            // The five 3D moments fill Moment3D columns 0 to 4, each NaN replaced by 0.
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
        // </editor-fold>

        //-------------------Gemetric_Invariants_3D-----------------------------
        // <editor-fold defaultstate="collapsed" desc="Gemetric_Invariants_3D">
        if (Descriptors.contains(ALL_Features[2])) {
            // The six geometric invariants fill Moment3D_Invariant columns 0 to 5, each NaN
            // replaced by 0.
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
        // </editor-fold>

        //-------------------Absolut_Properties-----------------------------  
        // <editor-fold defaultstate="collapsed" desc="Absolut_Properties">
        if (Descriptors.contains(ALL_Features[3])) {
            // Volume, area and the spread and mean of centre distances are written as computed, in
            // calibrated units, without the NaN check.
            Test_Table.addValue(Absolute_Header[0], Objects.getVolumeUnit());
            Test_Table.addValue(Absolute_Header[1], Objects.getAreaUnit());
            Test_Table.addValue(Absolute_Header[2], Objects.getDistCenterSigma());
            Test_Table.addValue(Absolute_Header[3], Objects.getDistCenterMean());
        }
        // </editor-fold>

        //-------------------Homogeneous_Invariants-----------------------------
        // <editor-fold defaultstate="collapsed" desc="Homogeneous_Invariants">
        if (Descriptors.contains(ALL_Features[4])) {
            // The five homogeneous invariants fill Homogeneous_Invariant columns 0 to 4, each NaN
            // replaced by 0.
            double[] HomInt = Objects.getHomogeneousInvariants();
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
        // </editor-fold>

        //-------------------Phase--------------------------  
        Test_Table.addValue(Phase[0], PhaseNames[0]);

        // The Phase column always holds the first phase name as a text value.
        return Test_Table;
    }

    //--------------------------------------------------------------------------------------------
    private double[] Mean_Standard_Deviation(ImagePlus mask, int object, Object3DVoxels Objects) {

        // Mean and population standard deviation of mask's intensities over voxels labelled
        // object, scanned inside the object's bounding box; with no such voxel both results are
        // NaN.
        ImageInt IM = Objects.getLabelImage();
        int X_min = Objects.getXmin();
        int X_max = Objects.getXmax();
        int Y_min = Objects.getYmin();
        int Y_max = Objects.getYmax();
        int Z_min = Objects.getZmin();
        int Z_max = Objects.getZmax();
        //--------------------------------------------------------------------------------------------

        double Some = 0, std = 0;
        //---------Mean_Intensity--------
        int N = 0;
        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {

                        Some = Some + mask.getStack().getVoxel(i, j, k);
                        N++;
                    }
                }
            }
        }
        Some = Some / N;

        int M = 0;
        //---------Std_of_Intensity--------
        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {
                        std = (std + (Math.pow((mask.getStack().getVoxel(i, j, k) - Some), 2)));
                        M++;
                    }
                }
            }
        }
        // Divides by the count M, not M-1: intensities 2 and 4 give mean 3 and deviation 1.
        std = Math.sqrt(std / M);
        double[] data = {Some, std};
        return data;
    }

    //--------------------------------------------------------------------------------------------
    private double[] Deviation_intensity_weighted_geomCentroids(ImagePlus Filtered, int object, Object3DVoxels Objects) {

        // Returns the intensity-weighted centroid minus the geometric centroid, in voxel units,
        // over voxels labelled object inside the bounding box.
        ImageInt IM = Objects.getLabelImage();
        int X_min = Objects.getXmin();
        int X_max = Objects.getXmax();
        int Y_min = Objects.getYmin();
        int Y_max = Objects.getYmax();
        int Z_min = Objects.getZmin();
        int Z_max = Objects.getZmax();
        //--------------------------------------------------------------------------------------------
        double X = 0, Y = 0, Z = 0;
        int N = 0; // Total number of pixels in the object
        double Some = 0;
        //---------Mean_Intensity--------
        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {
                        Some = Some + Filtered.getStack().getVoxel(i, j, k);
                        N++;
                    }
                }
            }
        }
        // The mean intensity is kept: dividing the weighted sums by N·Some below equals dividing
        // by the total intensity.
        Some = Some / N;
        // N is reset because the centroid loop counts the same voxels again.
        N = 0;
        //---------geometric_center-----
        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {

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

        double Xi = 0, Yi = 0, Zi = 0;

        //---------weighted_center---	
        for (int i = X_min; i < X_max; i++) {
            for (int j = Y_min; j < Y_max; j++) {
                for (int k = Z_min; k < Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {
                        Xi = Xi + ((i * Filtered.getStack().getVoxel(i, j, k)));
                        Yi = Yi + ((j * Filtered.getStack().getVoxel(i, j, k)));
                        Zi = Zi + ((k * Filtered.getStack().getVoxel(i, j, k)));
                    }
                }
            }
        }
        // For voxels at x 0 and 2 with intensities 1 and 3: X = 1, Xi = 6/4 = 1.5, so the x offset
        // is 0.5.
        Xi = Xi / (N * Some);
        Yi = Yi / (N * Some);
        Zi = Zi / (N * Some);

        double[] data = {Xi - X, Yi - Y, Zi - Z};
        return data;

    }

    /**
     * Milliseconds summed over all frames and threads; complete only after Segment has returned.
     */
    public long get_time() {
        return Total_time;
    }

    /**
     * Null until Segment has finished, then the labelled treated frames as a hyperstack.
     */
    public ImagePlus get_Segmented() {
        return FINAL_IM;
    }
    
    /**
     * One row per final object of every frame, in the order the frames finished.
     */
    public ResultsTable get_Class(){
        return Final_Objects;
    }
}
