package GarleRen;

import static GarleRen.TreeExtractionTest.ids;
import static GarleRen.TreeExtractionTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.measure.Calibration;
import java.util.ArrayList;

import mcib3d.geom.Object3DVoxels;
import mcib3d.geom.Voxel3D;
import org.junit.Test;

public class InclusionVerificationTest {

    // n voxels in a line along x from (x, y, 0)
    static ArrayList<Voxel3D> line(int x, int y, int n) {
        ArrayList<Voxel3D> v = new ArrayList<Voxel3D>();
        for (int i = 0; i < n; i++) {
            v.add(new Voxel3D(x + i, y, 0, 1));
        }
        return v;
    }

    static Object3DVoxels object(ArrayList<Voxel3D> voxels) {
        Object3DVoxels o = new Object3DVoxels(voxels);
        o.setCalibration(new Calibration());
        return o;
    }

    static Object3DVoxel_Object_info region(ArrayList<Voxel3D> voxels, double parent) {
        return new Object3DVoxel_Object_info(0, 0, 0, 1, 1, null, voxels, parent, parent, parent, 0, 0);
    }

    @Test
    public void crgFindsGroupCoveringEightyPercentOfATreeObject() {
        ArrayList<Voxel3D> group = line(1, 0, 4);
        group.addAll(line(10, 0, 10));
        Inclusion_Verification_CRG iv = new Inclusion_Verification_CRG(row(row(null, region(line(0, 0, 5), 0))), object(group));
        iv.Verify(object(group));
        assertTrue(iv.Is_Exist());
    }

    @Test
    public void crgIgnoresTreeObjectsCoveredBelowEightyPercent() {
        ArrayList<ArrayList<Object3DVoxel_Object_info>> tree = row(row(region(line(0, 0, 5), 0), null));
        Inclusion_Verification_CRG iv = new Inclusion_Verification_CRG(tree, object(line(2, 0, 20)));
        iv.Verify(null);
        assertFalse(iv.Is_Exist());
        tree.get(0).set(1, region(line(3, 0, 5), 0));
        iv.Verify(null);
        assertTrue(iv.Is_Exist());
        // each call starts afresh
        tree.get(0).set(1, null);
        iv.Verify(null);
        assertFalse(iv.Is_Exist());
    }

    static ArrayList<Object3DVoxel_Object_info> write(ArrayList<ArrayList<Object3DVoxel_Object_info>> tree,
            ArrayList<Object3DVoxel_Object_info> branch, ArrayList<Voxel3D> region) {
        Inclusion_Verification_and_Write_CRG_Voxel3D iv = new Inclusion_Verification_and_Write_CRG_Voxel3D(
                tree, branch, new Calibration(), 40, 2, new double[]{0.3, 0.7}, region, 0.7);
        iv.Verify(object(region));
        return iv.Get_Branche();
    }

    @Test
    public void writeContinuesOverlappingTreeObjectInItsColumn() {
        ArrayList<Voxel3D> region = line(0, 5, 5);
        region.add(new Voxel3D(5, 5, 0, 1));
        ArrayList<Object3DVoxel_Object_info> branch = write(
                row(row(region(line(0, 0, 5), 3), region(line(0, 5, 5), 7))), row(), region);
        assertEquals(2, branch.size());
        assertEquals(null, branch.get(0));
        Object3DVoxel_Object_info ooi = branch.get(1);
        assertArrayEquals(new double[]{2.5, 5, 0, 6, 2, 7, 7, 7, 40, 0.7}, new double[]{ooi.Get_X(), ooi.Get_Y(), ooi.Get_Z(),
            ooi.Get_Volume(), ooi.Get_Class(), ooi.Get_Parent_X(), ooi.Get_Parent_Y(), ooi.Get_Parent_Z(),
            ooi.Get_Threshold(), ooi.Get_Best_Propability()}, 1e-9);
        assertArrayEquals(new double[]{0.3, 0.7}, ooi.Get_Probability(), 0);
        assertSame(region, ooi.Get_Voxel3D());
    }

    static String parents(ArrayList<Object3DVoxel_Object_info> branch) {
        String s = "";
        for (Object3DVoxel_Object_info o : branch) {
            s += o == null ? "-" : String.valueOf((int) o.Get_Parent_X());
        }
        return s;
    }

    @Test
    public void writeMatchesOnlyTheLatestObjectOfEachColumn() {
        // row 1: column 0 covered 60% hides the fully covered column 0 of row 0;
        // column 1 of row 0 is covered 80% and wins
        ArrayList<ArrayList<Object3DVoxel_Object_info>> tree = row(
                row(region(line(0, 0, 2), 1), region(line(0, 0, 5), 2)), row(region(line(1, 0, 5), 3), null));
        assertEquals("-2", parents(write(tree, row(), line(0, 0, 4))));
    }

    @Test
    public void writePlacesObjectAtMatchedColumnOrAsNewRoot() {
        Object3DVoxel_Object_info x = region(line(20, 0, 1), 1), y = region(line(30, 0, 1), 2);
        ArrayList<ArrayList<Object3DVoxel_Object_info>> tree = row(row(null, region(line(0, 0, 5), 7), null));
        // match in column 1: appended right after the branch's end, or replacing what is there
        assertEquals("17", parents(write(tree, row(x), line(0, 0, 5))));
        assertEquals("17-", parents(write(tree, row(x, y, null), line(0, 0, 5))));
        // no overlap: a root with parent 0 after the widest row, or appended to an empty tree
        assertEquals("1--0", parents(write(tree, row(x), line(50, 0, 5))));
        assertEquals("10", parents(write(row(), row(x), line(50, 0, 5))));
    }

    // Tree nucleus record centred at (x, 10, 5); volume 100 gives a box of half-width 3 at 1x1x1.
    static double[] nucleus(double x, double volume, double parent) {
        return new double[]{x, 10, 5, 0, 10, volume, 1, parent, 10, 5};
    }

    static Inclusion_Verification verify(ArrayList<ArrayList<double[]>> tree, ArrayList<double[]> branch, int x) {
        ArrayList<Voxel3D> v = new ArrayList<Voxel3D>();
        v.add(new Voxel3D(x, 10, 5, 1));
        Inclusion_Verification iv = new Inclusion_Verification(null, 1, null, tree, branch, new Calibration(), 20, 2, new double[]{0.4, 0.6}, row());
        iv.Verify(object(v));
        return iv;
    }

    @Test
    public void verifyRecordsNucleusAndOpensColumnWhenNothingContainsIt() {
        ArrayList<double[]> branch = verify(row(), row(), 4).Get_Branche();
        assertEquals("- 4 -", ids(branch));
        assertArrayEquals(new double[]{4, 10, 5, 0, 20, 1, 2, 0, 0, 0, 0.4, 0.6}, branch.get(1), 0);
        // x = 13 touches the edge of the box around the nucleus at 10: not contained
        branch = verify(row(row(null, nucleus(10, 100, 0), null, null, null)), branch, 13).Get_Branche();
        assertEquals("- 4 - - - 13 -", ids(branch));
        assertEquals(0, branch.get(5)[7], 0);
    }

    @Test
    public void verifyPlacesContainedNucleusUnderItsContainer() {
        ArrayList<ArrayList<double[]>> tree = row(row(null, nucleus(10, 100, 0), null));
        ArrayList<double[]> branch = verify(tree, row(), 11).Get_Branche();
        assertEquals("- 11 -", ids(branch));
        assertArrayEquals(new double[]{11, 10, 5, 0, 20, 1, 2, 10, 10, 5, 0.4, 0.6}, branch.get(1), 0);
        // a second nucleus in the same container: the column splits, the container moves to the middle
        Inclusion_Verification iv = verify(tree, branch, 9);
        assertEquals("(- - - 10 - - -)", ids(iv.Get_Tree()));
        assertEquals("- 11 - - - 9 -", ids(iv.Get_Branche()));
        assertEquals(10, iv.Get_Branche().get(5)[7], 0);
    }

    @Test
    public void verifyChecksLaterRowsForSiblingsOfTheContainer() {
        // row 1 already holds 9, recorded inside 10; the new nucleus (outside 9) joins row 1
        ArrayList<ArrayList<double[]>> tree = row(row(null, nucleus(10, 100, 0), null), row(null, nucleus(9, 1, 10), null));
        Inclusion_Verification iv = verify(tree, row(), 11);
        assertEquals("(- - - 10 - - -) (- 9 - - - 11 -)", ids(tree));
        assertEquals("- - - - - 11 -", ids(iv.Get_Branche()));
        assertSame(tree.get(1).get(5), iv.Get_Branche().get(5));
        assertEquals(10, tree.get(1).get(5)[7], 0);
        // a later row with no sibling: the nucleus goes under its container, right after the branch's end
        tree = row(row(null, nucleus(10, 100, 0), null, null, null), row(null, null, null, nucleus(30, 1, 30), null));
        ArrayList<double[]> branch = verify(tree, row((double[]) null), 11).Get_Branche();
        assertEquals("- 11 -", ids(branch));
        assertEquals(10, branch.get(1)[7], 0);
    }

    // Row 1 holds 9, recorded inside 10 and to its left.
    static ArrayList<ArrayList<double[]>> siblingOnTheLeft() {
        return row(row(null, null, null, nucleus(10, 100, 0), null), row(null, nucleus(9, 1, 10), null, null, null));
    }

    @Test
    public void verifyWidensTreeAndBranchAfterASiblingOnTheLeft() {
        // every row widens by four after the sibling's column; a branch ending before it takes the nucleus there
        ArrayList<ArrayList<double[]>> tree = siblingOnTheLeft();
        assertEquals("- 11 -", ids(verify(tree, row((double[]) null), 11).Get_Branche()));
        assertEquals("(- - - - - - - 10 -) (- 9 - - - 11 - - -)", ids(tree));
        // a longer branch widens by four too, so its later columns stay in line with the tree's
        assertEquals("- 40 - - - 11 -", ids(verify(siblingOnTheLeft(), row(null, nucleus(40, 1, 0), null), 11).Get_Branche()));
    }

    @Test
    public void verifyPlacesNucleusInColumnRightAfterTheBranch() {
        ArrayList<ArrayList<double[]>> tree = row(row(null, nucleus(10, 100, 0), null, nucleus(20, 100, 0), null));
        ArrayList<double[]> branch = verify(tree, verify(tree, row(), 10).Get_Branche(), 20).Get_Branche();
        assertEquals("- 10 - 20 -", ids(branch));
        assertEquals(20, branch.get(3)[7], 0);
        // or in the branch's last slot, when it is empty
        assertEquals("- 10", ids(verify(tree, row(null, null), 10).Get_Branche()));
    }
}
