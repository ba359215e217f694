/*
 * Segments each time frame of an ImageJ hyperstack by lowering a grey-level threshold step by step
 * and classifying the regions found at each step. Segment hands frame indices to worker threads,
 * and each worker runs runTime for one frame. runTime filters the frame and seeds a 3D watershed
 * from local maxima. At each lower threshold it groups touching labels into clusters, scores their
 * volume-feasible subsets and single labels with the random forest, and records accepted objects
 * in a per-frame tree. That tree is reduced to final objects, which are drawn into the shared
 * Accumulated_stack and written as rows of the shared Final_Objects table.
 */
package GarleRen;

import Classification.WekaUtils;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.measure.ResultsTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import mcib3d.geom.Object3DVoxels;
import mcib3d.geom.Voxel3D;
import mcib3d.image3d.ImageHandler;
import mcib3d.image3d.ImageInt;
import mcib3d.image3d.ImageShort;
import mcib3d.image3d.processing.FastFilters3D;
import mcib3d.image3d.regionGrowing.RegionGrowing;
import mcib3d.utils.ArrayUtil;

import org.paukov.combinatorics.Factory;
import org.paukov.combinatorics.Generator;
import org.paukov.combinatorics.ICombinatoricsVector;

import weka.classifiers.trees.RandomForest;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Holds the run settings given to the constructor, plus the output stack and table that every
 * frame's thread writes into; call Segment before get_Segmented, get_Class or get_time.
 */
public class Top_down_Thresholding {

    /**
     * Input hyperstack, set by Segment; runTime reads its dimensions and calibration.
     */
    private ImagePlus imp1;
    /**
     * 1-based first frame; Segment's worker indices start at First_frame - 1, and runTime adds 1
     * back.
     */
    private int First_frame = 1;
    /**
     * 1-based last frame, inclusive; the output holds Last_frame - First_frame + 1 frames.
     */
    private int Last_frame;
    /**
     * Slices in one frame, taken from getDimensions()[3]; it sets the slice range of each frame in
     * stack1 and its offset in Accumulated_stack.
     */
    private int Number_of_Slice_per_frame;
    /**
     * Output labels for all processed frames, stacked frame after frame; each thread writes only
     * its own block of slices.
     */
    private ImageShort Accumulated_stack;
    /**
     * Amount the threshold drops between passes; it must be positive or the threshold loop in
     * runTime never ends.
     */
    private int Step;
    /**
     * Sum of each frame's run time in milliseconds; frames run in parallel, so the sum can exceed
     * elapsed wall time.
     */
    private long Total_time = 0;
    private ImagePlus FINAL_IM;
    private Calibration cal1;
    private ImagePlus MASK;
    /**
     * Fraction by which the minimum volume is lowered before combinations are tested; 0.00 leaves
     * the minimum unchanged.
     */
    private double Volume_Tolerance = 0.00;
    /**
     * Fraction below each descriptor floor that a single label may still reach, e.g. 0.1 with
     * floor 0.4 accepts down to 0.36.
     */
    private double Descr_Tolerance = 0.00;
    private String Filter = null;
    /**
     * Output columns, in order; runTime fills all nine for each final object.
     */
    private String[] Final_Objects_Header = new String[]{"Time", "Object", "Class", "Probability", "Volume", "X", "Y", "Z", "Threshold"};
    private ArrayList<ArrayList<double[]>> Descriptors_result = new ArrayList<>();
    private ArrayList<Integer> Contained_Containing = new ArrayList<>();
    /**
     * One row per volume bound with two columns: column 0 is used at the first frame and column 1
     * at the last, interpolated in between.
     */
    private double[][] All_Volume;
    private ArrayList<ArrayList<Double>> Descriptors_Max_Min_and_Volume_of_All_Phase = new ArrayList<>();
    /**
     * Folder of the source file.
     */
    private String Origion_info = "0";
    private String[] Header;
    private Instances Training_Instances;
    /**
     * Descriptor table whose last row supplies a floor value for each descriptor named in Header.
     */
    private ResultsTable Descriptors_Max_Min = new ResultsTable();
    private String[] PhaseNames;
    private RandomForest RF;
    /**
     * Shared result table; runTime writes its rows inside synchronized blocks because frames
     * finish on different threads.
     */
    private ResultsTable Final_Objects = new ResultsTable();
    private ImageStack stack1;
    /**
     * Grey-level bounds of the threshold sweep; 0 for either means runTime derives it from each
     * filtered frame.
     */
    private int lowThreshold = 0;
    private int highThreshold = 0;
    private ArrayList<Integer> Show_Images = new ArrayList<>();
    /**
     * Column names of the descriptor groups that Make_Test_Sample writes, one array per group.
     */
    String[] Shape;
    String[] Moment3D;
    String[] Moment3D_Invariant;
    String[] Phase = new String[]{"Phase"};
    String[] Homogeneous_Invariant;
    String[] Absolute_Header;
    ArrayList<String> Descriptors;
    String[] ALL_Features;
    /**
     * Values copied into Show_Images by the constructor.
     */
    private int[] Images = new int[]{1200, 900, 850};

    /**
     * Stores the given arrays, lists, tables and classifier as references; later changes to them
     * by the caller are seen here.
     */
    public Top_down_Thresholding(String filter, double[][] Volume, int step, int first, int last, RandomForest rf, Instances training_instances, String[] header, String[] phasename, ResultsTable descriptors_Max_Min, ArrayList<Integer> contained_Containing,int LowThreshold,int HighThreshold,String[] shape,String[] moment3D,String[] moment3D_Invariant,String[] homogeneous_Invariant,String[] absolute_Header,ArrayList<String> descriptors,String[] aLL_Features) {
        this.All_Volume = Volume;
        this.Step = step;
        this.Filter = filter;
        this.First_frame = first;
        this.Last_frame = last;
        this.Header = header;
        this.RF = rf;
        this.Training_Instances = training_instances;
        this.PhaseNames = phasename;
        this.Descriptors_Max_Min = descriptors_Max_Min;
        this.Contained_Containing = contained_Containing;
        this.lowThreshold=LowThreshold;
        this.highThreshold=HighThreshold;
        for (int u = 0; u < Images.length; u++) {
            this.Show_Images.add(Images[u]);
        }
        this.Shape=shape;
        this.Moment3D=moment3D;
        this.Moment3D_Invariant=moment3D_Invariant;
        this.Homogeneous_Invariant=homogeneous_Invariant;
        this.Absolute_Header=absolute_Header;
        this.Descriptors=descriptors;
        this.ALL_Features=aLL_Features;
    }

    public void Segment(ImagePlus imp2) {
        // The loop stops one entry short, so the last column, Threshold, is created when runTime's
        // addValue first names it.
        for (int i = 0; i < Final_Objects_Header.length - 1; i++) {
            Final_Objects.setHeading(i, Final_Objects_Header[i]); //setHeading is a function from ResultsTable class.

        }
        // An image made in memory has no file, and keeps the folder "0".
        if (imp2.getOriginalFileInfo() != null) {
            this.Origion_info = imp2.getOriginalFileInfo().directory;
        }
        imp1 = imp2;
        // ImageJ returns width, height, channels, slices and frames from getDimensions, so index 3
        // is the slice count of one frame.
        this.Number_of_Slice_per_frame = imp1.getDimensions()[3];

        //sets up a 16-bit image holding all processed frames
        this.Accumulated_stack = new ImageShort("", imp1.getWidth(), imp1.getHeight(), (this.Last_frame - this.First_frame + 1) * this.Number_of_Slice_per_frame);

        // Read by every worker thread; runTime only reads it and copies it onto the images it
        // creates.
        this.cal1 = imp1.getCalibration();

        //keeps the whole stack of imp1 for slice extraction per frame.
        this.stack1 = imp1.getStack();

        ThreadRunner tr = new ThreadRunner(First_frame - 1, Last_frame, 0);//Initializes a thread runner for indices from First_frame - 1 to Last_frame.
        for (int i = 0; i < tr.threads.length; i++) {
            tr.threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each worker takes the next index from the shared counter, so every 0-based
                    // frame index below tr.end is run once, by one thread. An exception in a frame
                    // is logged and the worker moves on, so that frame's block in
                    // Accumulated_stack keeps its initial values.
                    for (int idx = tr.ai.getAndIncrement(); idx < tr.end; idx = tr.ai.getAndIncrement()) {
                        try {
                            runTime(idx);
                        } catch (Exception ex) {
                            Logger.getLogger(Top_down_Thresholding.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            });
        }
        //Start and join for threads.
        tr.startAndJoin();

        // Built only after startAndJoin returns, so every frame's block has been inserted.
        this.FINAL_IM = new ImagePlus("Top_Down_ from_" + String.valueOf(First_frame) + "_to_" + String.valueOf(Last_frame), Accumulated_stack.getImageStack());
        this.FINAL_IM.setCalibration(cal1);
        // The frame count passed is the number of processed frames, matching the number of blocks
        // in Accumulated_stack.
        this.FINAL_IM.setDimensions(imp1.getNChannels(), (imp1.getNSlices()), Last_frame - First_frame + 1);
        this.FINAL_IM.setOpenAsHyperStack(true);

        
    }

    /**
     * Segments one frame. It interpolates the volume bounds, filters the frame, finds
     * local-maximum seeds and starts a watershed. It then sweeps the threshold downward, testing
     * merged clusters and single labels at each step against volume, descriptors and the
     * classifier. Finally it extracts the surviving objects, draws them and records them in the
     * shared outputs. The argument is a 0-based frame index.
     */
    public void runTime(int times) throws Exception {

        // Start time; the elapsed time is added to Total_time at the end.
        Date ta = new Date();

        // Passed to Create_Combinations_Images with Header's columns; the single-label pass
        // replaces it with a fresh table from Make_Test_Sample.
        ResultsTable Test_Table = new ResultsTable();
        for (int i = 0; i < Header.length; i++) {
            Test_Table.setHeading(i, Header[i]);
        }

        // From here times is the 1-based frame number used for slice ranges, interpolation, output
        // rows and the insert offset.
        times = times + 1;

        ArrayList<Double> Interpolated_Volume = new ArrayList<>();
        // getDimensions()[4] is the frame count; with a single frame there is nothing to
        // interpolate, and column 1 is taken as it stands.
        if (imp1.getDimensions()[4] > 1) {
            for (int i = 0; i < All_Volume.length; i++) {
                // Interpolates each volume bound linearly over the frames, with the division done
                // in double. Example: 5 frames, times 2, column 0 = 1000, column 1 = 2000 gives
                // 2000 + (1000 - 2000) * (5-2)/4 = 1250; frame 1 takes column 0 and frame 5 column
                // 1. Zero results are dropped, so a bound that interpolates to 0 takes no part in
                // the min and max.
                double Volume = All_Volume[i][1] + (All_Volume[i][0] - All_Volume[i][1]) * (imp1.getDimensions()[4] - times) / (imp1.getDimensions()[4] - 1);
                IJ.log(" All_Volume[i][0] : " + All_Volume[i][0] + " All_Volume[i][1] : " + All_Volume[i][1] + " VolumE : " + Volume);
                if (Volume != 0) {
                    Interpolated_Volume.add(Volume);
                }
            }
        } else {
            for (int i = 0; i < All_Volume.length; i++) {
                Interpolated_Volume.add(All_Volume[i][1]);
            }
        }

        double Volume_Max = 0, Volume_Min = 0;
        // If every interpolated bound is 0 the list is empty, Collections.max throws
        // NoSuchElementException, and the worker's catch logs it and skips this frame.
        Volume_Max = Collections.max(Interpolated_Volume);
        Volume_Min = Collections.min(Interpolated_Volume);

        IJ.log("\n Volume_Min: " + Volume_Min + " , Volume_Max: " + Volume_Max + " \n");

        // Example: Volume_Min 1000 gives 1000 / 2.356 = 424.4, whose cube root is about 7.5
        // calibrated units.
        double Nucleus_R_Min = (Math.pow((Volume_Min / (3. * Math.PI / 4.)), 0.33333));//Radius of the smallest nucleus
        // Example: radius 7.5 with pixelWidth 0.5 gives 15 - 1 = 14 pixels; with pixelDepth 2, Rz
        // is 3.
        int Rxy = (int) (Nucleus_R_Min / cal1.pixelWidth) - 1;//Median X Y window radius, assumes width and height to be equal
        int Rz = (int) (Nucleus_R_Min / cal1.pixelDepth);
        int Rxy_Loc_Max;
        int Rz_Loc_Max;

        //just to have a minimum value of Rz and Rxy and avoid errors
        if (Rxy <= 3) {
            Rxy = 3;
        }
        if (Rz <= 2) {
            Rz = 2;
        }
        // Upper caps; with the floors above, Rxy ends in 3..12 and Rz in 2..4, e.g. 14 becomes 12.
        if(Rz>4){Rz = 4;}
        if(Rxy>12){Rxy = 12;}

        
        IJ.log("times : " + times + " , Rxy :" + Rxy + " , Rz :" + Rz);
        // The filters and local-maximum radii below use these values, 2 in x, y and z.
        Rxy=2;
        Rz=2;
        
        
        // 1-based slice range of this frame in stack1, e.g. 30 slices per frame and times 3 give
        // slices 61 to 90.
        int Beg = 1 + ((times - 1) * this.Number_of_Slice_per_frame);
        int Fin = times * this.Number_of_Slice_per_frame;
        ImageStack STACK = new ImageStack(imp1.getWidth(), imp1.getHeight());
        for (int slice = Beg; slice <= Fin; slice++) {
            STACK.addSlice(stack1.getProcessor(slice));

        }
        //makes a stack using the slices of the current frame.
        ImagePlus dd = new ImagePlus("original" + String.valueOf(times), STACK);// creates an image with the frame's STACK
        ImagePlus EE = (ImagePlus) dd.clone();//editable image
        ImageHandler filtered_Stack = ImageHandler.wrap(EE);

        // Codes 1, 10 and 0 are passed to FastFilters3D for the median, adaptive and mean names;
        // any other Filter value leaves filtered_Stack as the wrapped copy.
        if (Filter != "None") {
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
        ImageStack filtered = filtered_Stack.getImageStack();
        ImagePlus Filtered = new ImagePlus("filtered_" + String.valueOf(times), filtered);
        Filtered.setCalibration(cal1);

        // Seeds are computed on a duplicate, so the local-maximum filter leaves Filtered
        // untouched; the watershed and descriptors read Filtered.
        ImageHandler Seed_max_local = ImageInt.wrap(Filtered.duplicate());

        //////////////////////////Local Filtering the stack.////////////////////////////////////////
        double factor=0.001;// factor to set the range for local minmax wanted
        // Example: 2 * 0.001 casts to 0, so the floors below set a 4 by 4 by 3 window for the
        // local-maximum filter, code 4.
        Rxy_Loc_Max=(int)(Rxy*factor);
        Rz_Loc_Max=(int)(Rz*factor);
        if(Rxy_Loc_Max<=4){Rxy_Loc_Max=4;}
        if(Rz_Loc_Max<3){Rz_Loc_Max=3;}
        IJ.log(" Rxy_Loc_Max :" + Rxy_Loc_Max + " , Rz_Loc_Max :" + Rz_Loc_Max);
        //because we want only the maximum values
        Seed_max_local = FastFilters3D.filterImage(Seed_max_local, 4, Rxy_Loc_Max, Rxy_Loc_Max, Rz_Loc_Max, 0, false);

        IJ.log(" Local filtering done ");

        // A value of 0 means derive the bound from the filtered frame: one above its minimum, so
        // the minimum grey level itself is never processed, or its maximum. Each frame derives its
        // own.
        int lowThreshold = this.lowThreshold, highThreshold = this.highThreshold;
        if (lowThreshold == 0) {
            lowThreshold = (int) filtered_Stack.getMin() + 1;
        }
        if (highThreshold == 0) {
            highThreshold = (int)filtered_Stack.getMax();
        }
        IJ.log("highThreshold : " + highThreshold);
        IJ.log("low : " + lowThreshold);

        /////////////////////////////////////////////////////////////////////////////////////////////

        //Region growing using Local_Max as seeds on Filtered Image. 
        ImagePlus Local_Max = new ImagePlus("Segment", Seed_max_local.getImageStack());
        Local_Max.setCalibration(cal1);
        // The filtered frame supplies intensities and the local-maximum image supplies seeds; one
        // RegionGrowing object carries the watershed state through every threshold of this frame.
        RegionGrowing REGION_GROWING = new RegionGrowing(Filtered.getImageStack(), Local_Max.getImageStack(), 0, 1);
        REGION_GROWING.computeAssociations(true);
        REGION_GROWING.computeVolumes(true);
        // First pass at the top threshold; each later pass continues from this state at a lower
        // threshold instead of starting over.
        ImageInt water1 = REGION_GROWING.getWatershedImage3D(highThreshold).duplicate();
        ImageHandler max_local = ImageHandler.wrap(water1.getImagePlus());
        // Highest label after the first pass; each accepted combination takes the next number
        // above it, and that number is recorded in OBJECT.
        double region_label_max = max_local.getMax();
        water1.setTitle("Threshold " + String.valueOf(highThreshold));
        
        ////////////////Applying Volume Tolerance
        Volume_Min = Volume_Min - (Volume_Tolerance * Volume_Min);

        // One row per threshold that produced objects; rows are padded with nulls to equal length
        // and reduced after each pass.
        ArrayList<ArrayList<Object3DVoxel_Object_info>> TREE = new ArrayList<>();
        // Labels excluded at every later threshold of this frame: oversized ones, those merged into
        // a combination and the accepted combinations. Labels are numbered per frame, so each frame
        // keeps its own lists.
        ArrayList<Integer> Big_nuclei = new ArrayList<>(), Merged_regions = new ArrayList<>(), OBJECT = new ArrayList<>();

        // Example: high 200, Step 10, low 51 visits 190, 180, …, 60; the top threshold itself was
        // used for the first watershed pass.
        for (int Threshold = (highThreshold - Step); Threshold >= lowThreshold; Threshold = Threshold - Step) {
            Date t0_ = new Date();
            IJ.log("Processing Threshold : " + Threshold + "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            System.out.println("Processing Threshold : " + Threshold + " XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

            ArrayList<Object3DVoxel_Object_info> Current_Branch = new ArrayList<>();
            // Thresholds for which hasOneValueInt reports false are skipped entirely: no watershed
            // step, no tests and no tree update.
            if (ImageInt.wrap(Filtered).hasOneValueInt(Threshold)) {

                ArrayList<ArrayList<String>> Separate_Regions = new ArrayList<>();

                // Advances the shared region growing to this threshold; its label volumes and
                // associations, read below, describe this state.
                ImageInt Current_Stack = REGION_GROWING.continueWatershed3D(Threshold).duplicate();
                Date t1 = new Date();
                System.out.println("continue watershed : "+ (t1.getTime() - t0_.getTime())/1000);
                Current_Stack.setCalibration(cal1);

                IJ.freeMemory();
                System.gc();
                Date t2 = new Date();
                // Indexed by label; each entry times the voxel volume is a calibrated volume, e.g.
                // 500 voxels of 0.5 × 0.5 × 2 give 250.
                ArrayList<Double> All_label_Volumes = REGION_GROWING.getVolumeLabels();

                //Do not process big objects in further thresholds.
                for (int i = 0; i < All_label_Volumes.size(); i++) {
                    // A label can be added again at later thresholds, since only membership in
                    // Big_nuclei is ever tested.
                    if (((All_label_Volumes.get(i) * cal1.pixelDepth * cal1.pixelHeight * cal1.pixelWidth) > Volume_Max)) {
                        IJ.log("All_labels_Volumes.get(i)" + All_label_Volumes.get(i));
                        Big_nuclei.add(i);
                    }
                }
                Date t1_6 = new Date();
                System.out.println("search for big objects : "+ (t1_6.getTime() - t1.getTime())/1000);
                
                System.out.println("freeup memory : "+ (t2.getTime() - t1.getTime())/1000);

                // Each entry names touching labels joined by "_", e.g. "3_7"; the list is cloned
                // so the removals below leave the region growing's own list alone.
                ArrayList<String> Association = (ArrayList<String>) REGION_GROWING.getAssociationsAsString().clone();

                // Walks backwards so remove(i) never shifts an entry not yet visited; an
                // association is dropped if any of its labels is an accepted object, oversized or
                // already merged.
                for (int i = Association.size() - 1; i >= 0; i--) {
                    String[] Associ = Association.get(i).split("_");

                    for (int j = 0; j < Associ.length; j++) {
                        if (OBJECT.contains(Integer.valueOf(Associ[j])) || Big_nuclei.contains((Integer.valueOf(Associ[j]))) || Merged_regions.contains(Integer.valueOf(Associ[j]))) {
                            Association.remove(i);
                            break;
                        }
                    }
                }

                // Splits the associations into clusters of touching labels. Each cluster starts
                // from the first remaining entry. Any entry sharing a label is pulled in, and the
                // scan restarts after each pull. When a full scan down to index 0 adds nothing,
                // the cluster is closed. Example: "1_2", "2_5", "8_9" give clusters {1_2, 2_5} and
                // {8_9}.
                while (Association.isEmpty() == false) {

                    boolean Continue = true;
                    ArrayList<Integer> Region = new ArrayList<>();
                    ArrayList<String> Group = new ArrayList<>();

                    String[] Associ = Association.get(0).split("_");
                    for (int m = 0; m < Associ.length; m++) {
                        if (Region.contains(Integer.valueOf(Associ[m])) == false) {
                            Region.add(Integer.valueOf(Associ[m]));
                        }

                    }
                    Group.add(Association.get(0));
                    Association.remove(0);

                    while (Continue == true) {

                        if (Association.isEmpty()) {
                            Separate_Regions.add(Group);
                            break;
                        }

                        for (int i = Association.size() - 1; i >= 0; i--) {

                            int exist = 0;
                            Associ = Association.get(i).split("_");

                            for (String S : Associ) {
                                if (Region.contains(Integer.valueOf(S))) {
                                    Region.add(Integer.valueOf(S));
                                    exist++;
                                }
                            }
                            if (exist > 0) {
                                for (String S : Associ) {
                                    Region.add(Integer.valueOf(S));
                                }
                                Group.add(Association.get(i));
                                Association.remove(i);
                                break;
                            }
                            if (exist == 0) {
                                if (i == 0) {
                                    Continue = false;
                                    Separate_Regions.add(Group);
                                }
                            }

                        }

                    }

                }

                Date t15 = new Date();
                System.out.println("region grouping : "+ (t15.getTime() - t1_6.getTime())/1000);
                
                ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> All_Regions_All_Combinations = new ArrayList<>();

                // For each cluster, gathers its distinct labels that are not oversized, then
                // builds the subsets whose summed volume lies strictly between the bounds and
                // which stay connected.
                for (int i = Separate_Regions.size() - 1; i >= 0; i--) {

                    ArrayList<String> Group = (ArrayList<String>) Separate_Regions.get(i).clone();
                    ArrayList<Integer> Individual_Region = new ArrayList<>();

                    for (int j = 0; j < Group.size(); j++) {
                        String[] Associ = Group.get(j).split("_");

                        for (String S : Associ) {
                            if ((!Individual_Region.contains(Integer.valueOf(S))) && (!Big_nuclei.contains(Integer.valueOf(S)))) {
                                Individual_Region.add(Integer.valueOf(S));
                            }
                        }
                    }

                    System.out.print(" \n Individual_Region \n");
                    for (int j = 0; j < Individual_Region.size(); j++) {
                        System.out.print(" " + Individual_Region.get(j));
                    }
                    //Now excluding objects with volume < than the  minimum.
                    double Volume_sum = 0;
                    for (int n = Individual_Region.size() - 1; n >= 0; n--) {
                        double volume = All_label_Volumes.get(Individual_Region.get(n)) * cal1.pixelDepth * cal1.pixelHeight * cal1.pixelWidth;
                        Volume_sum = Volume_sum + volume;

                    }
                    System.out.print(" \n Total volume : " + Volume_sum + " \n");
                    Date t16 = new Date();
                    System.out.println("\n exclusion by volume : "+ (t16.getTime() - t15.getTime())/1000);

                    // Volumes are non-negative, so no subset of a cluster below the minimum can
                    // reach it; the whole cluster is skipped.
                    if (Volume_sum < Volume_Min) {
                        continue;
                    }
                    System.out.print(" \n Individual_Region after removing objects \n");
                    for (int j = 0; j < Individual_Region.size(); j++) {
                        System.out.print(" " + Individual_Region.get(j));
                    }
                    // Subset sizes run from the label count down to at least 2, e.g. 7 labels try
                    // sizes 7 to 3 and 4 labels try 4 to 2.
                    int u = 4;//at most this many objects are left out of a combination
                    int smallest_combination = Individual_Region.size() - u;
                    if ((smallest_combination < 2)) {
                        smallest_combination = 2;
                    }

                    String[] Comb = new String[Individual_Region.size()];
                    for (int n = 0; n < Individual_Region.size(); n++) {
                        Comb[n] = String.valueOf(Individual_Region.get(n));
                    }

                    ArrayList<ArrayList<ArrayList<Integer>>> Level = new ArrayList<>();
                    
                    // A single label has nothing to merge; the single-label pass further down
                    // tests it on its own.
                    if (Comb.length == 1) {//Exclude regions with only one element
                        continue;
                    } else if (Comb.length == 2) {

                        // Two labels give only one subset, the pair, kept when its volume is
                        // strictly inside the bounds.
                        ArrayList<ArrayList<Integer>> Combinations = new ArrayList<>();
                        ArrayList<Integer> set = new ArrayList<>();
                        for (int h = 0; h < Comb.length; h++) {
                            set.add(Integer.valueOf(Comb[h]));
                        }
                        double VOLUME = 0;
                        for (int d = 0; d < set.size(); d++) {
                            double volume = All_label_Volumes.get(set.get(d)) * cal1.pixelDepth * cal1.pixelHeight * cal1.pixelWidth;
                            VOLUME = VOLUME + volume;
                        }
                        if (VOLUME > Volume_Min && VOLUME < Volume_Max) {
                            Combinations.add(set);
                            Level.add(Combinations);
                        }

                    } else {

                        Date t45 = new Date();
                        ICombinatoricsVector<String> initialVector = Factory.createVector(Comb);

                        // Largest sizes first, so Level holds one list per size that has at least
                        // one in-range subset, in decreasing size; counts grow fast, e.g. 10
                        // labels give 210 subsets of size 6.
                        for (int n = Comb.length; n >= smallest_combination; n--) {
                            ArrayList<ArrayList<Integer>> Combinations = new ArrayList<>();

                            Generator<String> gen = Factory.createSimpleCombinationGenerator(initialVector, n);
                            for (ICombinatoricsVector<String> combination : gen) {

                                ArrayList<Integer> set = new ArrayList<>();
                                for (int j = 0; j < combination.getSize(); j++) {
                                    set.add(Integer.valueOf(combination.getValue(j)));
                                }
                                double VOLUME = 0;
                                for (int d = 0; d < set.size(); d++) {
                                    double volume = All_label_Volumes.get(set.get(d)) * cal1.pixelDepth * cal1.pixelHeight * cal1.pixelWidth;
                                    VOLUME = VOLUME + volume;
                                }

                                if (VOLUME > Volume_Min && VOLUME < Volume_Max) {
                                    Combinations.add(set);
                                }
                            }
                            if (!Combinations.isEmpty()) {
                                Level.add(Combinations);
                            }
                        }
                        Date t46 = new Date();
                        System.out.println("\n Combination creation  : "+ (t46.getTime() - t45.getTime())/1000 + " Level.size() :" + Level.size());

                    }

                    // Drops subsets that are not connected within the cluster: subsets of three or
                    // more labels go through Combination_Exist, and a pair is kept only if both
                    // labels appear in one association string.
                    ArrayList<String> Group_ = (ArrayList<String>) Separate_Regions.get(i).clone();
                    for (int n = (Level.size() - 1); n >= 0; n--) {
                        for (int d = (Level.get(n).size() - 1); d >= 0; d--) {
                            if (Level.get(n).get(d).size() > 2) {
                                ArrayList<String> non_include = new ArrayList<>();
                                for (int m = 0; m < Level.get(n).get(d).size(); m++) {
                                    non_include.add(String.valueOf(Level.get(n).get(d).get(m)));
                                }

                                if (Combination_Exist(Group_, non_include) == false) {
                                    Level.get(n).remove(d);
                                }

                            } else {

                                boolean retain = false;
                                for (int j = 0; j < Group_.size(); j++) {
                                    String[] Associ = Group_.get(j).split("_");
                                    ArrayList<Integer> Asso = new ArrayList<>();
                                    for (String S : Associ) {
                                        Asso.add(Integer.valueOf(S));
                                    }
                                    if (Asso.contains(Level.get(n).get(d).get(0)) && Asso.contains(Level.get(n).get(d).get(1))) {
                                        retain = true;
                                    }

                                }
                                if (retain == false) {
                                    Level.get(n).remove(d);
                                }

                            }

                            // A size list becomes empty only when its index-0 subset is removed,
                            // which is the inner loop's last step, so removing it here ends that
                            // loop.
                            if (Level.get(n).isEmpty()) {
                                Level.remove(n);
                            }

                        }
                    }
                    if (!Level.isEmpty()) {
                        All_Regions_All_Combinations.add(Level);
                    }
                    Date t17 = new Date();
                    System.out.println("\n exclusion of non exist combinations  : "+ (t17.getTime() - t16.getTime())/1000);                   
                }
                Date t3 = new Date();
                System.out.println("\n Create combinations and remove by volume : " + (t3.getTime() - t15.getTime())/1000);


                Date t4 = new Date();
                if (!All_Regions_All_Combinations.isEmpty()) {

                    // Its result lists are read below at the same index i, so the winning class,
                    // probabilities, regrouped voxels and grouped labels are treated as parallel
                    // lists.
                    Create_Combinations_Images CC = new Create_Combinations_Images(Current_Stack, All_Regions_All_Combinations, Test_Table, RF, Header, Training_Instances, Descriptors_Max_Min, PhaseNames, Volume_Max, Volume_Min, Threshold, Descr_Tolerance,Shape,Moment3D,Moment3D_Invariant,Homogeneous_Invariant,Absolute_Header,Descriptors,ALL_Features,Filtered,cal1);
                    CC.Create_Combinations();

                    ArrayList<ArrayList<Integer>> Met_regions = CC.Get_grouped_regions();
                    // Every label in a returned group is marked merged and its volume set to 0, so
                    // the single-label pass below skips it and later thresholds drop associations
                    // naming it.
                    for (int d = 0; d < Met_regions.size(); d++) {
                        for (int k = 0; k < Met_regions.get(d).size(); k++) {
                            Merged_regions.add(Met_regions.get(d).get(k));
                            All_label_Volumes.set(Met_regions.get(d).get(k), 0.0);
                        }
                    }

                    ArrayList<double[]> Probability_score = CC.Get_Winer_Probability();
                    ArrayList<Integer> Classification_score = CC.Get_Winer_Class();
                    ArrayList<ArrayList<Voxel3D>> Valid_region = CC.Get_regrouped_regions();

                    for (int i = 0; i < Classification_score.size(); i++) {

                        // Class 0 is treated as rejection; classes are 1-based, so the winning
                        // probability sits at index Class - 1.
                        if (Classification_score.get(i) != 0) {
                            int Class = Classification_score.get(i);
                            double Probability = Probability_score.get(i)[Class - 1];
                            region_label_max = region_label_max + 1;
                            
                            Object3DVoxels Objects_in_group = new Object3DVoxels(Valid_region.get(i));
                            Objects_in_group.setCalibration(cal1);
                            
                            // The verifier receives TREE and the current branch and hands back
                            // updated versions, which replace the local references.
                            Inclusion_Verification_and_Write_CRG_Voxel3D IV = new Inclusion_Verification_and_Write_CRG_Voxel3D(TREE, Current_Branch, cal1, Threshold, Class, Probability_score.get(i), Valid_region.get(i), Probability);
                            IV.Verify(Objects_in_group);
                            TREE = IV.Get_Tree();
                            Current_Branch = IV.Get_Branche();
                            
                            //// Merge the regrouped regions in the label image of the RegionGrowing object.
                            int[] Born_Object = new int[Met_regions.get(i).size()];
                            for (int d = 0; d < Met_regions.get(i).size(); d++) {
                                Born_Object[d] = Met_regions.get(i).get(d);
                            }
                            // mergeLabels receives the subset's original labels and those of its
                            // voxels whose value is 1.0.
                            ArrayList<Voxel3D> Border = new ArrayList<>();
                            for (int t = 0; t < Valid_region.get(i).size(); t++) {
                                if (Valid_region.get(i).get(t).getValue() == 1.0) {
                                    Border.add(Valid_region.get(i).get(t));
                                }
                            }
                            REGION_GROWING.mergeLabels(Born_Object, Border);
                            if (!OBJECT.contains((int)region_label_max)) {
                                OBJECT.add((int) region_label_max);
                            }
                        }
                    }
                    
                }
                Date t5 = new Date();
                System.out.println("testing all combinations : " + (t5.getTime() - t4.getTime())/1000);

                // Single-label pass: each label that is not oversized or zeroed, with volume
                // inside the bounds (inclusive here), is measured, checked against descriptor
                // floors, classified and offered to the tree.
                for (int p = 0; p < All_label_Volumes.size(); p++) {

                    double volume = All_label_Volumes.get(p) * cal1.pixelDepth * cal1.pixelHeight * cal1.pixelWidth;

                    if ((Big_nuclei.contains(p)) || All_label_Volumes.get(p) == 0) {
                        continue;
                    }
                    if ((volume <= Volume_Max) & (volume >= Volume_Min)) {
                        Object3DVoxels Objects_in_group = new Object3DVoxels(Current_Stack, p);
                        Objects_in_group.setCalibration(cal1);

                        System.out.println(" good region : " + p + " has volume " + All_label_Volumes.get(p));

                        //Check Descriptors 
                        Test_Table.reset();
                        // Make_Test_Sample returns a new one-row table, so the reset above only
                        // clears the previous table.
                        Test_Table = Make_Test_Sample(Current_Stack.getImageStack(), p, Filtered);

                        /////////////////////////////Check if a given descriptor is weird///////////////////////////////////////////////////////////////
                        boolean escape = false;
                        // The last Header column is not tested; a sample below floor × (1 −
                        // Descr_Tolerance) for any other descriptor is skipped.
                        for (int k = 0; k < Header.length - 1; k++) {
                            if (Test_Table.getValue(Header[k], 0) < (Descriptors_Max_Min.getValue(Header[k], Descriptors_Max_Min.getCounter() - 1) - (Descriptors_Max_Min.getValue(Header[k], Descriptors_Max_Min.getCounter() - 1) * Descr_Tolerance))) {
                                escape = true;
                                break;
                            }
                        }
                        if (escape) {
                            System.out.println("Escaped");
                            continue;
                        }
                        System.out.println(" good region : " + p + " volume ok ");

                        WekaUtils RT = new WekaUtils();
                        Instances Test_Instances = RT.ResultsTableToInstances(Test_Table, PhaseNames);
                        Instance Test_Instance = Test_Instances.firstInstance();

                        RF.setNumFeatures(2);
                        RF.setNumTrees(200);
                        double[] Prob = null;
                        try {
                            Prob = RF.distributionForInstance(Test_Instance);
                        } catch (Exception ex) {
                            throw ex;
                        }
                        // Example: distribution [0.2, 0.7, 0.1] gives probability 0.7 and, after
                        // the +1, class 2, matching the 1-based classes of the combination path.
                        ArrayUtil AT = new ArrayUtil(Prob);
                        double Probability = AT.getMaximum();
                        int Class = AT.getMaximumIndex();
                        Class = Class + 1;
                        System.out.println(" good region : " + p + " Class : " + Class);
                        
                        
                        Inclusion_Verification_and_Write_CRG_Voxel3D IV = new Inclusion_Verification_and_Write_CRG_Voxel3D(TREE, Current_Branch, cal1, Threshold, Class, Prob, Objects_in_group.getVoxels(), Probability);
                        IV.Verify(Objects_in_group);
                        TREE = IV.Get_Tree();
                        Current_Branch = IV.Get_Branche();


                    }
                    // Oversized labels found here are excluded at later thresholds as well.
                    if (volume > Volume_Max) {
                        Big_nuclei.add(p);
                    }
                    System.out.println(" good region : " + p + "  passed");
                }
                Date t6 = new Date();
                System.out.println(" test All_labels  : " + (t6.getTime() - t5.getTime())/1000);

                // This threshold's accepted objects become a new row of TREE, provided there were
                // any.
                if (Current_Branch.size() > 0) {
                    TREE.add(Current_Branch);
                }

                //Adjustment of TREE arrayList
                int Row_Length = 0;
                // Pads every row with nulls to the longest row's length, e.g. rows of 3 and 1
                // entries leave the second with 2 nulls.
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

                // Rows holding only nulls are removed before Tree_Uniclass_reduction rewrites
                // TREE, and TREE carries over to the next threshold.
                if (TREE.size() > 0) {
                    for (int i = TREE.size() - 1; i >= 0; i--) {
                        boolean All_null = true;
                        for (int j = 0; j < TREE.get(i).size(); j++) {
                            if (TREE.get(i).get(j) != null) {
                                All_null = false;
                                break;
                            }
                        }
                        if (All_null) {
                            TREE.remove(i);
                        }
                    }

                    Tree_Uniclass_reduction TUR = new Tree_Uniclass_reduction(TREE);
                    TUR.Reduce();
                    TREE = TUR.Get_Tree();
                }
                
                
            }
            
        }
        IJ.log("\n End of Thresholding ");
        // Runs once after the whole sweep: branches are taken from the final TREE, and the final
        // objects from those branches.
        Extract_Branch_of_Tree_CRC EBT = new Extract_Branch_of_Tree_CRC(TREE);
        EBT.Extract();
        ArrayList<ArrayList<Object3DVoxel_Object_info>> Separation_History = EBT.Get_Branches();

        Extract_Final_Objects_CGC EFO = new Extract_Final_Objects_CGC(Separation_History);
        EFO.Extract();
        ArrayList<Object3DVoxel_Object_info> Extraced_Objects = EFO.get_Objects();

        // Width, height and slice count of this frame; each object is drawn with label Obj + 1, so
        // labels restart at 1 in every frame.
        ImageHandler Exact = new ImageShort("Result ", Seed_max_local.getImagePlus().getDimensions()[0], Seed_max_local.getImagePlus().getDimensions()[1], Seed_max_local.getImagePlus().getDimensions()[3]);
        for (int Obj = 0; Obj < Extraced_Objects.size(); Obj++) {
            Object3DVoxels Objects = new Object3DVoxels(Extraced_Objects.get(Obj).Get_Voxel3D());
            Exact.draw(Objects, Obj + 1);
            // Frames end in several threads: each row is written whole.
            synchronized (Final_Objects) {
                Final_Objects.incrementCounter();
                Final_Objects.addValue(Final_Objects_Header[0], times);
                Final_Objects.addValue(Final_Objects_Header[1], Obj + 1);
                Final_Objects.addValue(Final_Objects_Header[2], Extraced_Objects.get(Obj).Get_Class());
                // Probability column holds the object's probability for its own class, index
                // Get_Class() - 1.
                Final_Objects.addValue(Final_Objects_Header[3], Extraced_Objects.get(Obj).Get_Probability()[Extraced_Objects.get(Obj).Get_Class() - 1]);
                Final_Objects.addValue(Final_Objects_Header[4], Extraced_Objects.get(Obj).Get_Volume());
                Final_Objects.addValue(Final_Objects_Header[5], Extraced_Objects.get(Obj).Get_X());
                Final_Objects.addValue(Final_Objects_Header[6], Extraced_Objects.get(Obj).Get_Y());
                Final_Objects.addValue(Final_Objects_Header[7], Extraced_Objects.get(Obj).Get_Z());
                Final_Objects.addValue(Final_Objects_Header[8], Extraced_Objects.get(Obj).Get_Threshold());
            }

        }

        Exact.setCalibration(cal1);

        // Offset in slices of this frame's block, e.g. First_frame 3, times 5 and 30 slices give
        // 60; frames write disjoint ranges.
        Accumulated_stack.insert(Exact, 0, 0, (times - First_frame) * this.Number_of_Slice_per_frame, false);
        
        IJ.freeMemory();
        Date tb = new Date();
        // Locked on this because several frames finish on different threads and add to the same
        // total.
        synchronized (this) {
            this.Total_time = this.Total_time + (tb.getTime() - ta.getTime());
        }
    }

    /**
     * Returns the shared table itself; it is complete only after Segment returns.
     */
    public ResultsTable get_Class() {

        return Final_Objects;

    }

    /**
     * Builds a one-row table of descriptors for label obj in Stack. Each of the five descriptor
     * groups, in ALL_Features order, is written only when Descriptors names it. NaN values from
     * shape, moment and invariant groups are written as 0, and the phase column is set last.
     */
    private ResultsTable Make_Test_Sample(ImageStack Stack, int obj, ImagePlus Filtered) {

        ResultsTable Test_Table = new ResultsTable();
        for (int i = 0; i < Header.length; i++) {
            Test_Table.setHeading(i, Header[i]);
        }
        // Creates the single row that every addValue below writes to.
        Test_Table.incrementCounter();
        Object3DVoxels Objects = new Object3DVoxels(Stack, obj);
        Objects.setCalibration(cal1);

        if(Descriptors.contains(ALL_Features[0])){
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
        
         if(Descriptors.contains(ALL_Features[1])){
            double[] Moment = Objects.getMoments3D();

            double I1 = Moment[0];
            if (Double.isNaN(I1)) {
                I1 = 0;
            }
            Test_Table.addValue(Moment3D[0], I1);

            double I2 = Moment[1];
            if (Double.isNaN(I2)) {
                I2 = 0;
            }
            Test_Table.addValue(Moment3D[1], I2);

            double I3 = Moment[2];
            if (Double.isNaN(I3)) {
                I3 = 0;
            }
            Test_Table.addValue(Moment3D[2], I3);

            double I4 = Moment[3];
            if (Double.isNaN(I4)) {
                I4 = 0;
            }
            Test_Table.addValue(Moment3D[3], I4);

            double I5 = Moment[4];
            if (Double.isNaN(I5)) {
                I5 = 0;
            }
            Test_Table.addValue(Moment3D[4], I5);

        }
        
        if(Descriptors.contains(ALL_Features[2])){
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

        if(Descriptors.contains(ALL_Features[3])){
            Test_Table.addValue(Absolute_Header[0], Objects.getVolumeUnit());
            Test_Table.addValue(Absolute_Header[1], Objects.getAreaUnit());
            Test_Table.addValue(Absolute_Header[2], Objects.getDistCenterSigma());
            Test_Table.addValue(Absolute_Header[3], Objects.getDistCenterMean());
        }
        
        if(Descriptors.contains(ALL_Features[4])){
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
        
         // Every sample carries the first phase name as a string value in the phase column.
         Test_Table.addValue(Phase[0], PhaseNames[0]);
        return Test_Table;
    }

    /**
     * Sum over frames in milliseconds; read it after Segment returns.
     */
    public long get_time() {
        return this.Total_time;
    }

    /**
     * Null until Segment has finished building the output hyperstack.
     */
    public ImagePlus get_Segmented() {
        return this.FINAL_IM;
    }

    /**
     * Logs candidate subsets nested as cluster, size level, subset and labels.
     */
    private void show_regions(ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> Regions) {
        for (int i = 0; i < Regions.size(); i++) {
            IJ.log("\n Region : " + i);

            for (int j = 0; j < Regions.get(i).size(); j++) {
                IJ.log("\n Level : " + j);
                for (int k = 0; k < Regions.get(i).get(j).size(); k++) {
                    IJ.log("\n Combinartion : " + k + "\n");
                    for (int d = 0; d < Regions.get(i).get(j).get(k).size(); d++) {
                        IJ.log(" " + Regions.get(i).get(j).get(k).get(d));
                    }
                }
            }

        }

    }

    public ArrayList<ArrayList<double[]>> get_All_Label() {
        return this.Descriptors_result;

    }

    /**
     * Tests whether the labels in non_include form one connected piece through the group's
     * associations. Each association keeps only labels in the set, and emptied ones are dropped.
     * The first survivor seeds the reached labels, and any association sharing a reached label is
     * absorbed. A pass that absorbs nothing while some remain returns false. Example: set {1,2,5}
     * and "1_2", "2_3", "3_5" reduce to [1,2], [2], [5], and 5 is never reached.
     */
    private boolean Combination_Exist(ArrayList<String> Group, ArrayList<String> non_include) {
        boolean Exist = true;
        ArrayList<ArrayList<String>> Group1 = new ArrayList<>();
        for (int i = 0; i < Group.size(); i++) {
            ArrayList<String> connection = new ArrayList<>();
            String[] Associ = Group.get(i).split("_");
            for (int j = 0; j < Associ.length; j++) {
                connection.add(Associ[j]);

            }
            Group1.add(connection);

        }

        // Callers pass subsets built from the group's own labels, so at least one association
        // survives here, which the get(0) below needs.
        for (int i = Group1.size() - 1; i >= 0; i--) {
            for (int j = Group1.get(i).size() - 1; j >= 0; j--) {
                if (non_include.contains(Group1.get(i).get(j)) == false) {
                    Group1.get(i).remove(j);
                }
            }

            if (Group1.get(i).isEmpty()) {
                Group1.remove(i);
            }
        }

        for (int i = 0; i < Group1.size(); i++) {

            if (Group1.get(i).isEmpty()) {
                Group1.remove(i);
            }

        }

        // The first association's labels seed Replace, the set of labels reached so far.
        String ele = Group1.get(0).get(0);
        ArrayList<String> Replace = new ArrayList<>();
        Replace.add(ele);
        for (int j = 1; j < Group1.get(0).size(); j++) {
            if (Group1.get(0).get(j) == null ? ele != null : !Group1.get(0).get(j).equals(ele)) {
                Replace.add(Group1.get(0).get(j));
                Group1.get(0).set(j, ele);
            }
        }

        Group1.remove(0);

        // Each pass walks backwards so removals keep indices valid, and it repeats while at least
        // one association was absorbed.
        while (Group1.isEmpty() == false) {
            boolean To_modified = false;
            for (int i = Group1.size() - 1; i >= 0; i--) {
                boolean modified = false;
                for (int j = 0; j < Group1.get(i).size(); j++) {

                    if (Replace.contains(Group1.get(i).get(j))) {
                        modified = true;
                        break;
                    }

                }
                if (modified) {

                    for (int j = 0; j < Group1.get(i).size(); j++) {
                        if (Replace.contains(Group1.get(i).get(j)) == false) {
                            Replace.add(Group1.get(i).get(j));
                        }
                    }

                    To_modified = true;
                    Group1.remove(i);
                }

            }
            if (To_modified == false && Group1.isEmpty() == false) {
                Exist = false;
                break;
            }
        }
        return Exist;
    }

    /**
     * Mean and population standard deviation of mask intensities over voxels labelled object,
     * scanned within the object's bounding box. Example: values 2, 4, 6 give mean 4 and deviation
     * √(8/3) ≈ 1.63.
     */
    private double[] Mean_Standard_Deviation(ImagePlus mask, int object, Object3DVoxels Objects) {
        ImageInt IM = Objects.getLabelImage();
        int X_min = Objects.getXmin();
        int X_max = Objects.getXmax();
        int Y_min = Objects.getYmin();
        int Y_max = Objects.getYmax();
        int Z_min = Objects.getZmin();
        int Z_max = Objects.getZmax();

        double Some = 0;
        int N = 0;
        for (int i = X_min; i <= X_max; i++) {
            for (int j = Y_min; j <= Y_max; j++) {
                for (int k = Z_min; k <= Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {
                        Some = Some + mask.getStack().getVoxel(i, j, k);
                        N = N + 1;
                    }
                }

            }
        }
        // No matching voxel makes N zero, and the mean and deviation come out NaN.
        Some = Some / N;

        double std = 0;
        int M = 0;
        for (int i = X_min; i <= X_max; i++) {
            for (int j = Y_min; j <= Y_max; j++) {
                for (int k = Z_min; k <= Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {
                        std = std + Math.pow((mask.getStack().getVoxel(i, j, k) - Some), 2);
                        M = M + 1;
                    }
                }

            }
        }

        std = Math.sqrt(std / (M));
        double[] data = new double[]{Some, std};

        return data;
    }

    /**
     * Offset of the intensity-weighted centroid from the geometric centroid of voxels labelled
     * object, in voxel units. Example: x = 0 with intensity 1 and x = 2 with intensity 3 give
     * geometric 1 and weighted 6 / 4 = 1.5, so offset 0.5.
     */
    private double[] Deviation_intensity_weighted_geomCentroids(ImagePlus Filtered, int object, Object3DVoxels Objects) {
        ImageInt IM = Objects.getLabelImage();
        int X_min = Objects.getXmin();
        int X_max = Objects.getXmax();
        int Y_min = Objects.getYmin();
        int Y_max = Objects.getYmax();
        int Z_min = Objects.getZmin();
        int Z_max = Objects.getZmax();

        double X = 0;
        double Y = 0;
        double Z = 0;
        int N = 0;
        double Some = 0;
        for (int i = X_min; i <= X_max; i++) {
            for (int j = Y_min; j <= Y_max; j++) {
                for (int k = Z_min; k <= Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {
                        Some = Some + Filtered.getStack().getVoxel(i, j, k);
                        N = N + 1;
                    }
                }

            }
        }
        Some = Some / N;

        N = 0;
        for (int i = X_min; i <= X_max; i++) {
            for (int j = Y_min; j <= Y_max; j++) {
                for (int k = Z_min; k <= Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {
                        X = X + i;
                        Y = Y + j;
                        Z = Z + k;
                        N = N + 1;
                    }
                }

            }
        }
        X = X / N;
        Y = Y / N;
        Z = Z / N;

        double Xi = 0;
        double Yi = 0;
        double Zi = 0;
        int M = 0;
        for (int i = X_min; i <= X_max; i++) {
            for (int j = Y_min; j <= Y_max; j++) {
                for (int k = Z_min; k <= Z_max; k++) {
                    if (IM.getImageStack().getVoxel(i, j, k) == object) {
                        Xi = Xi + i * Filtered.getStack().getVoxel(i, j, k);
                        Yi = Yi + j * Filtered.getStack().getVoxel(i, j, k);
                        Zi = Zi + k * Filtered.getStack().getVoxel(i, j, k);
                        M = M + 1;
                    }
                }

            }
        }
        // N times the mean intensity equals the summed intensity, so each quotient is the
        // intensity-weighted average coordinate.
        Xi = Xi / (N * Some);
        Yi = Yi / (N * Some);
        Zi = Zi / (N * Some);

        double[] data = new double[]{Xi - X, Yi - Y, Zi - Z};

        return data;
    }

}
