package mcib3d.image3d.regionGrowing;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.TreeSet;

import mcib3d.geom.Voxel3D;
import mcib3d.image3d.ImageInt;

/**
 * Stand-in for the 3D ImageJ Suite's class of this name (see README): a seeded watershed by
 * falling threshold. Each 26-connected group of seed voxels is one region, labelled from
 * borderValue + 1 on from the start. Regions grow, brightest voxel first, over the voxels of the
 * raw image at or above the threshold; a voxel that two regions reach becomes border and takes
 * borderValue.
 */
public class RegionGrowing {

    private final int sx, sy, sz;
    private final float[] raw;
    private final int[] labels;
    private final int border;
    private int maxLabel;
    /** Unlabelled voxels next to a region, brightest first. */
    private final PriorityQueue<Integer> front;
    private final boolean[] queued;
    private boolean associations = false, volumes = false;

    /**
     * seeds: the voxels of seedStack above seedLevel; borderValue: the label of border voxels.
     */
    public RegionGrowing(ImageStack rawStack, ImageStack seedStack, int seedLevel, int borderValue) {
        sx = rawStack.getWidth();
        sy = rawStack.getHeight();
        sz = rawStack.getSize();
        raw = new float[sx * sy * sz];
        labels = new int[raw.length];
        queued = new boolean[raw.length];
        border = borderValue;
        maxLabel = borderValue;
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (float) rawStack.getVoxel(x(i), y(i), z(i));
        }
        front = new PriorityQueue<Integer>(11, (a, b) -> Float.compare(raw[b], raw[a]));
        for (int i = 0; i < raw.length; i++) {
            if (labels[i] != 0 || seedStack.getVoxel(x(i), y(i), z(i)) <= seedLevel) {
                continue;
            }
            maxLabel++;
            labels[i] = maxLabel;
            ArrayList<Integer> group = new ArrayList<Integer>();
            group.add(i);
            for (int q = 0; q < group.size(); q++) {
                for (int n : neighbours(group.get(q))) {
                    if (labels[n] == 0 && seedStack.getVoxel(x(n), y(n), z(n)) > seedLevel) {
                        labels[n] = maxLabel;
                        group.add(n);
                    }
                }
            }
        }
        for (int i = 0; i < raw.length; i++) {
            if (labels[i] > border) {
                enqueueNeighbours(i);
            }
        }
    }

    public void computeAssociations(boolean on) {
        associations = on;
    }

    public void computeVolumes(boolean on) {
        volumes = on;
    }

    /** Grows the seeds down to threshold and returns the label image. */
    public ImageInt getWatershedImage3D(float threshold) {
        return continueWatershed3D(threshold);
    }

    /** Goes on growing the current regions down to threshold and returns the label image. */
    public ImageInt continueWatershed3D(float threshold) {
        while (!front.isEmpty() && raw[front.peek()] >= threshold) {
            int i = front.poll();
            int label = 0;
            for (int n : neighbours(i)) {
                if (labels[n] > border) {
                    label = (label == 0 || label == labels[n]) ? labels[n] : border;
                }
            }
            labels[i] = label;
            if (label != border) {
                enqueueNeighbours(i);
            }
        }
        ImageStack res = ImageStack.create(sx, sy, sz, 16);
        for (int i = 0; i < raw.length; i++) {
            res.setVoxel(x(i), y(i), z(i), labels[i]);
        }
        return ImageInt.wrap(new ImagePlus("watershed", res));
    }

    /** Voxel counts indexed by label (a new list), or null unless computeVolumes(true). */
    public ArrayList<Double> getVolumeLabels() {
        if (!volumes) {
            return null;
        }
        double[] counts = new double[maxLabel + 1];
        for (int label : labels) {
            if (label > border) {
                counts[label]++;
            }
        }
        ArrayList<Double> res = new ArrayList<Double>();
        for (double c : counts) {
            res.add(c);
        }
        return res;
    }

    /**
     * The sets of region labels that meet at border voxels, each as its labels in increasing
     * order joined by "_", no set twice; null unless computeAssociations(true).
     */
    public ArrayList<String> getAssociationsAsString() {
        if (!associations) {
            return null;
        }
        ArrayList<String> res = new ArrayList<String>();
        for (int i = 0; i < raw.length; i++) {
            if (labels[i] != border) {
                continue;
            }
            TreeSet<Integer> met = new TreeSet<Integer>();
            for (int n : neighbours(i)) {
                if (labels[n] > border) {
                    met.add(labels[n]);
                }
            }
            StringBuilder set = new StringBuilder();
            for (int label : met) {
                set.append(set.length() == 0 ? "" : "_").append(label);
            }
            if (met.size() > 1 && !res.contains(set.toString())) {
                res.add(set.toString());
            }
        }
        return res;
    }

    /** The given regions and border voxels become one new region, labelled highest label + 1. */
    public void mergeLabels(int[] merged, ArrayList<Voxel3D> borderVoxels) {
        maxLabel++;
        for (int i = 0; i < labels.length; i++) {
            for (int m : merged) {
                if (labels[i] == m) {
                    labels[i] = maxLabel;
                }
            }
        }
        for (Voxel3D v : borderVoxels) {
            int i = (int) v.getX() + (int) v.getY() * sx + (int) v.getZ() * sx * sy;
            labels[i] = maxLabel;
            enqueueNeighbours(i);
        }
    }

    private void enqueueNeighbours(int i) {
        for (int n : neighbours(i)) {
            if (labels[n] == 0 && !queued[n]) {
                queued[n] = true;
                front.add(n);
            }
        }
    }

    /** The indices of the 26 neighbours of voxel i that lie in the image. */
    private int[] neighbours(int i) {
        int[] res = new int[26];
        int n = 0;
        for (int k = Math.max(z(i) - 1, 0); k <= Math.min(z(i) + 1, sz - 1); k++) {
            for (int j = Math.max(y(i) - 1, 0); j <= Math.min(y(i) + 1, sy - 1); j++) {
                for (int h = Math.max(x(i) - 1, 0); h <= Math.min(x(i) + 1, sx - 1); h++) {
                    int index = h + j * sx + k * sx * sy;
                    if (index != i) {
                        res[n++] = index;
                    }
                }
            }
        }
        return java.util.Arrays.copyOf(res, n);
    }

    private int x(int i) {
        return i % sx;
    }

    private int y(int i) {
        return (i / sx) % sy;
    }

    private int z(int i) {
        return i / (sx * sy);
    }
}
