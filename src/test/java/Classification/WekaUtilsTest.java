/*
 * Checks how WekaUtils turns a descriptor table into Weka instances: each row becomes an instance
 * whose attributes are the numeric columns in order and whose class, the Phase column, is stored
 * as the index of its name in the phase list. It also checks that ResultsTableToInstance repeats
 * row zero, and that both converters reject a phase outside the list.
 */
package Classification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ij.measure.ResultsTable;
import org.junit.Test;
import weka.core.Instances;

public class WekaUtilsTest {

    /**
     * The order fixes the class values: Interphase is 0 and Mitosis 1.
     */
    private static final String[] PHASES = {"Interphase", "Mitosis"};

    // Built as Make_Test_Sample does: headings by index, the class name last in "Phase".
    private static ResultsTable table(double[][] values, String[] phases) {
        ResultsTable rt = new ResultsTable();
        rt.setHeading(0, "Volume");
        rt.setHeading(1, "Sphericity");
        rt.setHeading(2, "Phase");
        for (int r = 0; r < values.length; r++) {
            rt.incrementCounter();
            rt.addValue("Volume", values[r][0]);
            rt.addValue("Sphericity", values[r][1]);
            rt.addValue("Phase", phases[r]);
        }
        return rt;
    }

    @Test
    public void resultsTableToInstancesConvertsEveryRow() {
        ResultsTable rt = table(new double[][]{{120, 0.8}, {95, 0.6}}, new String[]{"Mitosis", "Interphase"});
        Instances data = new WekaUtils().ResultsTableToInstances(rt, PHASES);
        assertEquals(2, data.numInstances());
        assertEquals("Volume", data.attribute(0).name());
        assertEquals("Sphericity", data.attribute(1).name());
        // Phase, the third heading, becomes the class attribute at index 2.
        assertEquals(2, data.classIndex());
        // the class is stored as the index of the phase in PHASES
        assertArrayEquals(new double[]{120, 0.8, 1}, data.instance(0).toDoubleArray(), 0);
        assertArrayEquals(new double[]{95, 0.6, 0}, data.instance(1).toDoubleArray(), 0);
    }

    @Test
    public void resultsTableToInstanceRepeatsRowZeroTwice() {
        ResultsTable rt = table(new double[][]{{120, 0.8}, {95, 0.6}, {70, 0.5}}, new String[]{"Mitosis", "Interphase", "Interphase"});
        // Three rows go in, but only row zero comes out, twice; the other rows are not converted.
        Instances data = new WekaUtils().ResultsTableToInstance(rt, PHASES);
        assertEquals(2, data.numInstances());
        assertEquals(2, data.classIndex());
        assertArrayEquals(new double[]{120, 0.8, 1}, data.instance(0).toDoubleArray(), 0);
        assertArrayEquals(new double[]{120, 0.8, 1}, data.instance(1).toDoubleArray(), 0);
    }

    @Test
    public void phaseOutsidePhaseNamesIsRejected() {
        // Apoptosis is not in PHASES; reaching fail means the converter accepted it, and an
        // IllegalArgumentException is the passing outcome.
        ResultsTable rt = table(new double[][]{{120, 0.8}}, new String[]{"Apoptosis"});
        try {
            new WekaUtils().ResultsTableToInstances(rt, PHASES);
            fail("ResultsTableToInstances accepted a phase that is not a class value");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new WekaUtils().ResultsTableToInstance(rt, PHASES);
            fail("ResultsTableToInstance accepted a phase that is not a class value");
        } catch (IllegalArgumentException expected) {
        }
    }
}
