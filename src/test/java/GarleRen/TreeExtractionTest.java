package GarleRen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TreeExtractionTest {

    // Bottom-up record: 0-2 centre, 3 = 0, 4 threshold, 5 volume, 6 class, 7-9 parent centre, 10.. probabilities.
    static double[] n(double c, double seuil, int cls, double parent, double... prob) {
        double[] r = new double[10 + prob.length];
        r[0] = r[1] = r[2] = c;
        r[4] = seuil;
        r[5] = 1;
        r[6] = cls;
        r[7] = r[8] = r[9] = parent;
        System.arraycopy(prob, 0, r, 10, prob.length);
        return r;
    }

    // Top-down object: centre c on x, y and z, parent centre p, class and best probability.
    static Object3DVoxel_Object_info o(double c, double p, int cls, double best, double... prob) {
        return new Object3DVoxel_Object_info(c, c, c, 1, cls, prob, null, p, p, p, 0, best);
    }

    @SafeVarargs
    static <T> ArrayList<T> row(T... cells) {
        return new ArrayList<T>(Arrays.asList(cells));
    }

    // Names each record by its x: nested lists in brackets, null as "-".
    static String ids(List<?> cells) {
        String s = "";
        for (Object c : cells) {
            s += (s.isEmpty() ? "" : " ") + (c == null ? "-" : c instanceof List ? "(" + ids((List<?>) c) + ")" : (int) ((double[]) c)[0]);
        }
        return s;
    }

    static void assertCells(List<?> actual, Object... expected) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertSame("cell " + i, expected[i], actual.get(i));
        }
    }

    static void assertAllNull(List<? extends List<?>> tree) {
        for (List<?> r : tree) {
            assertEquals(r.size(), Collections.frequency(r, null));
        }
    }

    @Test
    public void branchOfTreeCrcGroupsEachColumnTopDown() {
        Object3DVoxel_Object_info a = o(1, 0, 1, 1), b = o(2, 0, 1, 1), c = o(3, 0, 1, 1), d = o(4, 0, 1, 1);
        ArrayList<ArrayList<Object3DVoxel_Object_info>> tree = row(row(null, a), row(b, null), row(c, d));
        Extract_Branch_of_Tree_CRC ebt = new Extract_Branch_of_Tree_CRC(tree);
        ebt.Extract();
        assertEquals(2, ebt.Get_Branches().size());
        assertCells(ebt.Get_Branches().get(0), a, d);
        assertCells(ebt.Get_Branches().get(1), b, c);
        assertAllNull(tree);
    }

    static ArrayList<ArrayList<ArrayList<double[]>>> mscBranches(ArrayList<ArrayList<double[]>> tree) {
        Extract_Branch_of_Tree_MSC ebt = new Extract_Branch_of_Tree_MSC(tree);
        ebt.Extract();
        assertAllNull(tree);
        return ebt.Get_Branches();
    }

    @Test
    public void branchOfTreeMscFollowsAColumnDown() {
        assertEquals("((1) (2)) ((3))", ids(mscBranches(row(row(null, n(1, 10, 1, 0), null), row(null, n(2, 20, 1, 0), n(3, 20, 1, 0))))));
    }

    @Test
    public void branchOfTreeMscLinksChildrenLeftAndRightByParentCentre() {
        double[] p = n(5, 10, 1, 0), c1 = n(6, 20, 1, 5), c2 = n(7, 20, 1, 5), x = n(8, 20, 1, 5), y = n(9, 20, 1, 5);
        x[9] = 4; // parent differs on z only: not a child
        y[7] = 4; // parent differs on x only: not a child
        // columns 1..5 become 0..4
        assertEquals("((- - 5 - -) (6 - - - 7)) ((8)) ((9))",
                ids(mscBranches(row(row(null, null, null, p, null, null), row(null, c1, x, null, y, c2)))));
    }

    @Test
    public void branchOfTreeMscBridgesOrSkipsEmptyRows() {
        double[] p = n(1, 10, 1, 0), x = n(2, 20, 1, 9), c = n(3, 30, 1, 1);
        double[] r = n(4, 10, 1, 0), r2 = n(5, 30, 1, 9);
        ArrayList<ArrayList<ArrayList<double[]>>> h = mscBranches(row(row(p, null, null, r), row(null, x, null, null), row(null, null, c, r2)));
        // c, two rows down, links to p: the empty slot below p is bridged with p;
        // nothing links to r: the empty row is skipped and the column resumes
        assertEquals("((1 - -) (1 - -) (- - 3)) ((4) (5)) ((2))", ids(h));
        assertSame(p, h.get(0).get(1).get(0));
    }

    @Test
    public void finalObjectsFirstOneKeepsTopmostEntryOfEveryFourthColumn() {
        double[] a = n(1, 10, 1, 0), b = n(2, 30, 1, 0), e = n(3, 10, 1, 0), skipped = n(4, 10, 1, 0);
        ArrayList<ArrayList<double[]>> hist = row(row(null, skipped, null, null, e), row(a, null, null, null, null),
                row(null, null, null, null, null), row(b, null, null, null, null));
        Extract_Final_Objects_FirstOne efo = new Extract_Final_Objects_FirstOne(row(hist));
        efo.Extract();
        assertCells(efo.get_Objects(), a, e);
    }

    static ArrayList<ArrayList<double[]>> column(double[]... cells) {
        ArrayList<ArrayList<double[]>> hist = row();
        for (double[] cell : cells) {
            hist.add(row(cell));
        }
        return hist;
    }

    static List<double[]> msc(ArrayList<ArrayList<ArrayList<double[]>>> hists, ArrayList<Integer> cc) {
        Extract_Final_Objects_MSC efo = new Extract_Final_Objects_MSC(hists, cc);
        efo.Extract();
        return efo.get_Objects();
    }

    static List<double[]> crc(ArrayList<ArrayList<ArrayList<double[]>>> hists, ArrayList<Integer> cc) {
        Extract_Final_Objects_CRC efo = new Extract_Final_Objects_CRC(hists, cc);
        efo.Extract();
        return efo.get_Objects();
    }

    // One column: class 1 at threshold 10, then class 2 at 20 and 30; class 2 wins, its best leaf is at 20.
    static ArrayList<ArrayList<double[]>> jobColumn() {
        return column(n(1, 10, 1, 9, 0.8, 0.2), n(2, 20, 2, 1, 0.3, 0.6), n(3, 30, 2, 2, 0.4, 0.5));
    }

    static void assertJobObject(List<double[]> objects) {
        assertEquals(1, objects.size());
        // start from the last leaf, end from the first leaf's parent, the rest from the best leaf
        assertArrayEquals(new double[]{3, 3, 3, 0, 20, 1, 2, 9, 9, 9, 0.3, 0.6}, objects.get(0), 0);
    }

    @Test
    public void finalObjectsMscMergesABranchIntoOneObject() {
        assertJobObject(msc(row(jobColumn()), row(1, 2)));
    }

    @Test
    public void finalObjectsCrcMergesABranchIntoOneObject() {
        assertJobObject(crc(row(jobColumn()), row(1, 2)));
    }

    @Test
    public void finalObjectsMscPicksTheLargestClassAfterDroppingRepeatedThresholds() {
        List<double[]> out = msc(row(
                // class 1 appears twice, apart: it is still the largest group; best leaf at 30
                column(n(1, 10, 1, 0, 0.5, 0), n(2, 20, 2, 0, 0, 0.9), n(3, 30, 1, 0, 0.6, 0)),
                // the repeated threshold 10 counts once, so class 1 (two leaves) beats class 2
                column(n(1, 10, 2, 0, 0, 0.9), n(2, 10, 2, 0, 0, 0.9), n(3, 20, 1, 0, 0.5, 0), n(4, 30, 1, 0, 0.5, 0)),
                // equal sizes: the smaller threshold wins; the column ends at the null
                column(n(1, 30, 1, 0, 0.9, 0), n(2, 10, 2, 0, 0, 0.5), null, n(4, 40, 1, 0, 0.9, 0))), row(1, 2));
        // start x of the last leaf kept in each column; threshold and class of the chosen leaf
        assertEquals("3 4 2", ids(out));
        assertArrayEquals(new double[]{30, 1, 20, 1, 10, 2}, new double[]{out.get(0)[4], out.get(0)[6],
            out.get(1)[4], out.get(1)[6], out.get(2)[4], out.get(2)[6]}, 0);
    }

    @Test
    public void finalObjectsCrcVotesBetweenRunsOfOneClass() {
        List<double[]> out = crc(row(
                // only consecutive leaves group: three runs of one, the most probable wins
                column(n(1, 10, 1, 0, 0.5, 0), n(2, 20, 2, 0, 0, 0.9), n(3, 30, 1, 0, 0.6, 0)),
                // equal votes: the smaller threshold wins
                column(n(1, 30, 1, 0, 0.7, 0), n(2, 10, 2, 0, 0, 0.7)),
                // the repeated threshold 10 counts once, so class 1 (two leaves) beats class 2
                column(n(1, 10, 2, 0, 0, 0.6), n(2, 10, 2, 0, 0, 0.6), n(3, 20, 1, 0, 0.5, 0), n(4, 30, 1, 0, 0.5, 0))), row(1, 2));
        assertEquals(3, out.size());
        assertArrayEquals(new double[]{20, 10, 20, 1}, new double[]{out.get(0)[4], out.get(1)[4], out.get(2)[4], out.get(2)[6]}, 0);
    }

    // Parent at 1 (one row) splits into children at 2 and 3, which end at its start; 4 links to nothing.
    static ArrayList<ArrayList<ArrayList<double[]>>> family(int pc, int c1c, int c2c) {
        ArrayList<ArrayList<double[]>> hist = row(row(n(1, 10, pc, 0, 0.9, 0.9, 0.9), null, null, null),
                row(null, n(2, 20, c1c, 1, 0.9, 0.9, 0.9), n(3, 20, c2c, 1, 0.9, 0.9, 0.9), n(4, 20, 2, 7, 0.9, 0.9, 0.9)));
        return row(hist);
    }

    @Test
    public void finalObjectsMscKeepsContainedParentOrItsChildren() {
        // contained parent whose children all carry a containing label: the parent stays
        assertEquals("1", ids(msc(family(1, 2, 2), row(1, 2))));
        // one child without a containing label: the children replace the parent
        assertEquals("2 3", ids(msc(family(1, 2, 3), row(1, 2))));
        // no labels: padded to 0,0,0, so no parent is contained
        ArrayList<Integer> none = new ArrayList<Integer>();
        assertEquals("2 3", ids(msc(family(1, 2, 2), none)));
        assertEquals(Arrays.asList(0, 0, 0), none);
    }

    @Test
    public void finalObjectsCrcKeepsContainedParentOrItsChildren() {
        assertEquals("1", ids(crc(family(1, 2, 2), row(1, 2))));
        assertEquals("2 3", ids(crc(family(1, 2, 3), row(1, 2))));
        assertEquals("2 3", ids(crc(family(2, 2, 2), row(1, 2))));
        try {
            crc(family(1, 2, 2), new ArrayList<Integer>());
            fail("CRC needs the contained label");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void finalObjectsReplaceEveryDividedParentByItsChildren() {
        // p splits into c1 and c2, then c1 splits into d1 and d2; no parent is contained, then c1
        // is contained (class 1) but d2 carries no containing label
        double[] pp = n(1, 10, 2, 0, 0.9, 0.9), e1 = n(2, 20, 2, 1, 0.9, 0.9), e2 = n(3, 20, 2, 1, 0.9, 0.9);
        double[] d1 = n(4, 30, 2, 2, 0.9, 0.9), d2 = n(5, 30, 2, 2, 0.9, 0.9);
        for (int k = 0; k < 4; k++) {
            e1[6] = d2[6] = k < 2 ? 2 : 1;
            ArrayList<ArrayList<double[]>> hist = row(
                    row(pp, null, null, null, null), row(null, e1, e2, null, null), row(null, null, null, d1, d2));
            List<double[]> out = k % 2 == 0 ? msc(row(hist), row(1, 2)) : crc(row(hist), row(1, 2));
            assertEquals("3 4 5", ids(out));
        }
    }

    static List<Object3DVoxel_Object_info> cgc(ArrayList<ArrayList<Object3DVoxel_Object_info>> branches) {
        Extract_Final_Objects_CGC efo = new Extract_Final_Objects_CGC(branches);
        efo.Extract();
        return efo.get_Objects();
    }

    @Test
    public void finalObjectsCgcKeepsBestObjectOfLargestRunWithBranchSpan() {
        Object3DVoxel_Object_info a = o(1, 9, 1, 0.7, 0.7, 0.3), b = o(2, 1, 2, 0.8, 0.2, 0.8), c = o(3, 2, 2, 0.6, 0.4, 0.6);
        assertCells(cgc(row(row(a, null, b, c))), b);
        // b spans from the last object's centre to the first object's parent
        assertArrayEquals(new double[]{3, 3, 3, 9, 9, 9}, new double[]{b.Get_X(), b.Get_Y(), b.Get_Z(),
            b.Get_Parent_X(), b.Get_Parent_Y(), b.Get_Parent_Z()}, 0);
    }

    @Test
    public void finalObjectsCgcWeighsRunsByCountThenProbabilityThenPosition() {
        Object3DVoxel_Object_info x = o(1, 0, 1, 0.5, 0.5, 0), y = o(2, 0, 2, 0.5, 0, 0.5), z = o(3, 0, 2, 0.5, 0, 0.5);
        x.Set_Count(3);
        Object3DVoxel_Object_info pp = o(1, 0, 1, 0.4, 0.4, 0), q = o(2, 0, 2, 0.7, 0, 0.7), r = o(3, 0, 1, 0.4, 0.4, 0);
        Object3DVoxel_Object_info s = o(1, 0, 1, 0.5, 0.5, 0), t = o(2, 0, 2, 0.5, 0, 0.5);
        // merged count 3 beats two entries; runs of one class are consecutive only; full ties go to the last run
        assertCells(cgc(row(row(x, y, z), row(pp, q, r), row(s, t))), x, q, t);
    }

    static ArrayList<ArrayList<Object3DVoxel_Object_info>> reduce(ArrayList<ArrayList<Object3DVoxel_Object_info>> tree) {
        Tree_Uniclass_reduction tur = new Tree_Uniclass_reduction(tree);
        tur.Reduce();
        return tur.Get_Tree();
    }

    static List<Object3DVoxel_Object_info> col(List<ArrayList<Object3DVoxel_Object_info>> tree, int j) {
        List<Object3DVoxel_Object_info> res = new ArrayList<Object3DVoxel_Object_info>();
        for (ArrayList<Object3DVoxel_Object_info> r : tree) {
            res.add(r.get(j));
        }
        return res;
    }

    @Test
    public void uniclassReductionCollapsesARunToItsMostProbableEntry() {
        Object3DVoxel_Object_info a = o(1, 0, 1, 0.5), b = o(2, 0, 1, 0.9), c = o(3, 0, 1, 0.9);
        Object3DVoxel_Object_info d = o(4, 0, 1, 0.5), e = o(5, 0, 2, 0.5);
        b.Set_Count(2);
        ArrayList<ArrayList<Object3DVoxel_Object_info>> tree = reduce(row(row(a, d), row(b, e), row(c, null)));
        // the run reaches the last row: equal probabilities go to the earlier b, counts 1, 2, 1 summed
        assertCells(col(tree, 0), null, b, null);
        assertEquals(4, b.Get_Count());
        assertCells(col(tree, 1), d, e, null);
    }

    @Test
    public void uniclassReductionEndsRunsAtClassChangesAndGaps() {
        Object3DVoxel_Object_info f = o(1, 0, 1, 0.8), g = o(2, 0, 1, 0.8), h = o(3, 0, 2, 0.5), k = o(4, 0, 2, 0.5);
        Object3DVoxel_Object_info m = o(5, 0, 1, 0.5), nn = o(6, 0, 1, 0.6), q = o(7, 0, 1, 0.9), r = o(8, 0, 1, 0.1);
        g.Set_Count(2);
        k.Set_Count(2);
        ArrayList<ArrayList<Object3DVoxel_Object_info>> tree = reduce(row(
                row(f, m), row(g, nn), row(h, null), row(k, q), row(null, r)));
        // class change and gap: equal probabilities go to the earlier f and h; counts summed at both
        assertCells(col(tree, 0), f, null, h, null, null);
        assertEquals(3, f.Get_Count());
        assertEquals(3, h.Get_Count());
        // the gap closes m..nn; q..r is a new run
        assertCells(col(tree, 1), null, nn, null, q, null);
        assertEquals(2, nn.Get_Count());
        assertEquals(2, q.Get_Count());
    }

    @Test
    public void uniclassReductionGapEndsARunOfOneEntry() {
        Object3DVoxel_Object_info a = o(1, 0, 1, 0.5), b = o(2, 0, 1, 0.6), c = o(3, 0, 1, 0.7);
        ArrayList<ArrayList<Object3DVoxel_Object_info>> tree = reduce(row(row(a), row((Object3DVoxel_Object_info) null), row(b), row(c)));
        assertCells(col(tree, 0), a, null, null, c);
        assertEquals(1, a.Get_Count());
        assertEquals(2, c.Get_Count());
    }
}
