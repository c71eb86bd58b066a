/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.e;

import java.util.ArrayList;
import java.util.List;

/** DataSet: entries ordered by x. */
public abstract class h<T extends i> {
    public enum a_2 { UP, DOWN }

    /**
     * Unlike the library's data set, this one keeps no x or y bounds, so adding, removing or
     * clearing entries changes nothing but this list.
     */
    protected final List<T> values;
    protected final String label;

    public h(List<T> values, String label) {
        this.values = values == null ? new ArrayList<T>() : values;
        this.label = label;
    }

    /** The live list of entries. */
    public List<T> w() {
        return values;
    }

    public T d(int index) {
        return values.get(index);
    }

    /** Adds an entry, keeping the list ordered by x. */
    public boolean d(T entry) {
        int at = values.size();
        while (at > 0 && values.get(at - 1).i() > entry.i()) {
            at--;
        }
        values.add(at, entry);
        return true;
    }

    public boolean e(T entry) {
        return values.remove(entry);
    }

    public void t() {
        values.clear();
    }

    /**
     * Index of the entry at x; between two entries the rounding picks the one above or the one
     * below. -1 when there are no entries. A closestToY that is not NaN picks, among
     * entries sharing that x, the one nearest in y.
     */
    public int b(float x, float closestToY, a_2 rounding) {
        if (values.isEmpty()) {
            return -1;
        }
        int low = 0;
        int high = values.size() - 1;
        while (low < high) {
            int mid = (low + high) / 2;
            float d1 = values.get(mid).i() - x;
            float d2 = values.get(mid + 1).i() - x;
            if (Math.abs(d2) <= Math.abs(d1)) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        float closestX = values.get(high).i();
        if (rounding == a_2.UP && closestX < x && high < values.size() - 1) {
            high++;
        } else if (rounding == a_2.DOWN && closestX > x && high > 0) {
            high--;
        }
        if (!Float.isNaN(closestToY)) {
            float sameX = values.get(high).i();
            while (high > 0 && values.get(high - 1).i() == sameX) {
                high--;
            }
            int best = high;
            for (int k = high; k < values.size() && values.get(k).i() == sameX; k++) {
                if (Math.abs(values.get(k).b() - closestToY) < Math.abs(values.get(best).b() - closestToY)) {
                    best = k;
                }
            }
            high = best;
        }
        return high;
    }
}
