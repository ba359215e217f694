package mcib3d.utils;

import java.util.List;

/**
 * Stand-in for the 3D ImageJ Suite's class of this name (see README): an array of values.
 */
public class ArrayUtil {

    private final double[] values;

    public ArrayUtil(double[] values) {
        this.values = values;
    }

    public double getMaximum() {
        return values[getMaximumIndex()];
    }

    /** The index of the first largest value. */
    public int getMaximumIndex() {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) {
                best = i;
            }
        }
        return best;
    }

    /** True when some value, taken as an int, is one of the given ones. */
    public boolean hasOneValueInt(List<Integer> wanted) {
        for (double v : values) {
            if (wanted.contains((int) v)) {
                return true;
            }
        }
        return false;
    }
}
