package GarleRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.io.FileSaver;
import ij.measure.ResultsTable;
import ij.text.TextWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import mcib3d.image3d.ImageHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plug-ins as a macro does: ImageJ finds them through plugins.config in a jar of its
 * plugins folder.
 */
public class Nuclei_SegmentationTest {

    static final int W = 64, H = 64, D = 12;
    /** Blobs of each frame: x, y, z, radius; frame 2 moves them by a voxel. */
    static final double[][][] BLOBS = {{{16, 16, 6, 5}, {44, 18, 6, 5.5}, {20, 46, 6, 4.5}, {46, 46, 6, 5}},
        {{17, 16, 6, 5}, {45, 19, 6, 5.5}, {21, 46, 6, 4.5}, {46, 45, 6, 5}}};
    static File dir;
    static ImagePlus stack;
    static String options;
    static String[] header;
    static Bottom_up_Thresholding describer;

    /** One frame of bright blobs, 200 at their centre and 50 at their edge, on a background of 0. */
    static ImageStack frame(double[][] blobs) {
        ImageStack frame = ImageStack.create(W, H, D, 8);
        for (int z = 0; z < D; z++)
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++)
                    for (double[] b : blobs) {
                        double d = Math.sqrt((x - b[0]) * (x - b[0]) + (y - b[1]) * (y - b[1]) + (z - b[2]) * (z - b[2]));
                        if (d < b[3])
                            frame.setVoxel(x, y, z, Math.max(frame.getVoxel(x, y, z), 50 + 150 * (1 - d / b[3])));
                    }
        return frame;
    }

    /** A hyperstack, made in memory, of the blobs of the given frames of BLOBS. */
    static ImagePlus hyperstack(int... frames) {
        ImageStack all = new ImageStack(W, H);
        for (int f : frames) {
            ImageStack frame = frame(BLOBS[f]);
            for (int z = 1; z <= D; z++)
                all.addSlice(frame.getProcessor(z));
        }
        ImagePlus imp = new ImagePlus("blobs", all);
        imp.setDimensions(1, D, frames.length);
        return imp;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("garleren").toFile();
        new File(dir, "plugins").mkdir();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "plugins/GarleRen_.jar")));
                InputStream config = Nuclei_SegmentationTest.class.getResourceAsStream("/plugins.config")) {
            jar.putNextEntry(new ZipEntry("plugins.config"));
            byte[] buffer = new byte[4096];
            for (int n; (n = config.read(buffer)) > 0; )
                jar.write(buffer, 0, n);
        }
        System.setProperty("plugins.dir", dir.getPath());

        // a saved two-frame hyperstack
        new FileSaver(hyperstack(0, 1)).saveAsTiffStack(new File(dir, "blobs.tif").getPath());
        stack = IJ.openImage(new File(dir, "blobs.tif").getPath());

        // The training table: the blobs of frame 1 cut at every fifth threshold (Nucleus) and rods
        // (Debris), described by Make_Test_Sample.
        ArrayList<String> columns = new ArrayList<>();
        for (String[] group : new String[][]{Nuclei_Segmentation.Shape, Nuclei_Segmentation.Moment3D, Nuclei_Segmentation.Moment3D_Invariant, Nuclei_Segmentation.Absolute_Header, Nuclei_Segmentation.Homogeneous_Invariant})
            columns.addAll(Arrays.asList(group));
        columns.add("Phase");
        header = columns.toArray(new String[0]);
        describer = new Bottom_up_Thresholding("None", null, 1, 1, 1, null, null, header, new String[]{"Nucleus"}, null, null, 0, 0,
                Nuclei_Segmentation.Shape, Nuclei_Segmentation.Moment3D, Nuclei_Segmentation.Moment3D_Invariant, Nuclei_Segmentation.Homogeneous_Invariant,
                Nuclei_Segmentation.Absolute_Header, new ArrayList<>(Arrays.asList(Nuclei_Segmentation.ALL_Features)), Nuclei_Segmentation.ALL_Features);
        ArrayList<ImagePlus> labelled = new ArrayList<>();
        for (int threshold = 50; threshold <= 200; threshold += 5) {
            Segment_Stack segment = new Segment_Stack(ImageHandler.wrap(frame(BLOBS[0])), 0, 0, threshold);
            segment.segment();
            labelled.add(new ImagePlus("", segment.Get_Labelled_Stack()));
        }
        for (int length = 6; length <= 20; length += 2) {
            ImageStack rod = ImageStack.create(W, H, D, 8);
            for (int x = 10; x < 10 + length; x++)
                for (int y = 30; y < 32; y++)
                    rod.setVoxel(x, y, 5, 1);
            labelled.add(new ImagePlus("Debris", rod));
        }
        ResultsTable training = new ResultsTable();
        for (ImagePlus objects : labelled) {
            for (int object = 1; object <= ImageHandler.wrap(objects).getMax(); object++) {
                ResultsTable row = describer.Make_Test_Sample(objects, object, null, 1);
                training.incrementCounter();
                for (int c = 0; c < header.length - 1; c++)
                    training.addValue(header[c], row.getValue(header[c], 0));
                training.addValue("Phase", objects.getTitle().isEmpty() ? "Nucleus" : "Debris");
            }
        }
        training.setPrecision(9);
        training.saveAs(new File(dir, "training.csv").getPath());
        options = options(1, 2, 100, 100);
    }

    static String options(int first, int last, int smallestFirst, int smallestLast) {
        return " filter=None step=5 first_frame=" + first + " last_frame=" + last + " low_threshold=0 high_threshold=0"
                + " smallest_volume_first_frame=" + smallestFirst + " smallest_volume_last_frame=" + smallestLast
                + " largest_volume_first_frame=1000 largest_volume_last_frame=1000 contained_containing_classes=";
    }

    @After
    public void closeTables() {
        for (String title : new String[]{"Final objects", "Intensity Variation"})
            if (WindowManager.getFrame(title) != null)
                ((TextWindow) WindowManager.getFrame(title)).close(false);
    }

    static ResultsTable table(String title) {
        return ((TextWindow) WindowManager.getFrame(title)).getTextPanel().getResultsTable();
    }

    /** One label per blob in each frame, and one row per object with X and Y at its blob. */
    static void segmentsEveryBlob(String method) {
        segmentsEveryBlob(method, stack, new int[]{0, 1}, 1, options);
    }

    /** frames: the BLOBS of each frame of image; frames first to the last are segmented. */
    static void segmentsEveryBlob(String method, ImagePlus image, int[] frames, int first, String options) {
        WindowManager.setTempCurrentImage(image);
        IJ.run("Nuclei Segmentation", "method=" + method + " training_table=" + new File(dir, "training.csv") + options);
        ImagePlus labels = WindowManager.getCurrentImage();
        assertEquals(Arrays.toString(new int[]{W, H, 1, D, frames.length - first + 1}), Arrays.toString(labels.getDimensions()));
        ResultsTable objects = table("Final objects");
        assertEquals(4 * (frames.length - first + 1), objects.getCounter());
        for (int t = first; t <= frames.length; t++) {
            TreeSet<Integer> found = new TreeSet<>();
            for (double[] blob : BLOBS[frames[t - 1]]) {
                int label = (int) labels.getStack().getVoxel((int) blob[0], (int) blob[1], (t - first) * D + (int) blob[2]);
                assertTrue(label > 0 && found.add(label));
                int rows = 0;
                for (int r = 0; r < objects.getCounter(); r++)
                    if (objects.getValue("Time", r) == t && Math.abs(objects.getValue("X", r) - blob[0]) <= 1 && Math.abs(objects.getValue("Y", r) - blob[1]) <= 1)
                        rows++;
                assertEquals(1, rows);
            }
            TreeSet<Integer> all = new TreeSet<>();
            for (int z = 0; z < D; z++)
                for (int i = 0; i < W * H; i++)
                    all.add((int) labels.getStack().getProcessor((t - first) * D + z + 1).getf(i));
            assertEquals(Arrays.asList(0, 1, 2, 3, 4), new ArrayList<>(all));
        }
    }

    /*
     * Then frames 2 and 3 of an unsaved three-frame stack give a two-frame label image. The
     * smallest volume goes from the first frame's at frame 1 to the last frame's at frame 3, where
     * the smallest blob (389 voxels) is just above it: top-down takes it as it is, bottom-up halves
     * it.
     */
    @Test
    public void topDownSegmentsEveryBlob() {
        segmentsEveryBlob("Top-down");
        segmentsEveryBlob("Top-down", hyperstack(0, 1, 1), new int[]{0, 1, 1}, 2, options(2, 3, 100, 330));
    }

    @Test
    public void bottomUpSegmentsEveryBlob() {
        segmentsEveryBlob("Bottom-up");
        segmentsEveryBlob("Bottom-up", hyperstack(0, 1, 1), new int[]{0, 1, 1}, 2, options(2, 3, 100, 700));
    }

    /**
     * An L of intensity 2 and two slices, its arms two voxels wide running from (20, 20) toward
     * larger x and y: its centre (22.7, 22.7) lies outside it, and it lies toward smaller
     * coordinates. Every voxel of the L, and nothing else, carries the label.
     */
    @Test
    public void bottomUpLabelsAllOfAnObjectWhoseCentreLiesOutsideIt() {
        ImageStack l = ImageStack.create(W, H, D, 8);
        for (int z = 5; z <= 6; z++)
            for (int y = 20; y < 30; y++)
                for (int x = 20; x < 30; x++)
                    if (x < 22 || y < 22)
                        l.setVoxel(x, y, z, 2);
        WindowManager.setTempCurrentImage(new ImagePlus("L", l));
        IJ.run("Nuclei Segmentation", "method=Bottom-up training_table=" + new File(dir, "training.csv")
                + options(1, 1, 100, 100).replace("step=5", "step=1"));
        ImageStack labels = WindowManager.getCurrentImage().getStack();
        assertEquals(1, table("Final objects").getCounter());
        for (int z = 0; z < D; z++)
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++)
                    assertEquals(l.getVoxel(x, y, z) / 2, labels.getVoxel(x, y, z), 0);
    }

    @Test
    public void unreadableTrainingTableEndsInAnError() {
        IJ.getErrorMessage();
        try {
            IJ.run(stack, "Nuclei Segmentation", "method=Top-down training_table=" + new File(dir, "missing.csv") + options);
        } catch (RuntimeException aborted) {
            // IJ.error aborts the macro
        }
        assertTrue(IJ.getErrorMessage().contains("missing.csv"));
        assertNull(WindowManager.getFrame("Final objects"));
    }

    /** The plot reads its two images from the fixed paths in its code. */
    @Test
    public void intensityVariationPlotGivesTheMeanOfTheLabelledVoxelsOfEachSlice() {
        new File("/home/user/C_Elegans").mkdirs();
        ImageStack raw = ImageStack.create(4, 4, 3, 8), labelled = ImageStack.create(4, 4, 3, 8);
        raw.setVoxel(1, 1, 0, 10);
        raw.setVoxel(2, 1, 0, 30);
        raw.setVoxel(3, 3, 0, 99);
        raw.setVoxel(1, 1, 2, 7);
        labelled.setVoxel(1, 1, 0, 1);
        labelled.setVoxel(2, 1, 0, 2);
        labelled.setVoxel(1, 1, 2, 1);
        new FileSaver(new ImagePlus("raw", raw)).saveAsTiffStack("/home/user/C_Elegans/Raw2.tif");
        new FileSaver(new ImagePlus("labelled", labelled)).saveAsTiffStack("/home/user/C_Elegans/Labeled2.tif");
        IJ.run("Intensity variation plot");
        ResultsTable plot = table("Intensity Variation");
        assertEquals(3, plot.getCounter());
        assertEquals(Arrays.toString(new double[]{0, 1, 2}), Arrays.toString(plot.getColumnAsDoubles(plot.getColumnIndex("Slice"))));
        assertEquals(Arrays.toString(new double[]{20, 0, 7}), Arrays.toString(plot.getColumnAsDoubles(plot.getColumnIndex("Intensity"))));
    }
}
