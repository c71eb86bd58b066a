/*
 * Immutable pair of float bounds with value equality; the constructor does not check that min is
 * at most max.
 */
package com.obrorix.realtime.ui.custom;

public final class MinMaxRange {
    private final float min;
    private final float max;

    public MinMaxRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public final float getMin() {
        return this.min;
    }

    public final float getMax() {
        return this.max;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof MinMaxRange) {
                MinMaxRange minMaxRange = (MinMaxRange) obj;
                // Float.compare counts NaN equal to NaN and 0.0f unequal to -0.0f, which agrees
                // with the floatToIntBits values hashCode uses.
                if (Float.compare(this.min, minMaxRange.min) == 0 && Float.compare(this.max, minMaxRange.max) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: min 0 and max 1 give 0 * 31 + 1065353216 (the bits of 1.0f) = 1065353216.
        return (Float.floatToIntBits(this.min) * 31) + Float.floatToIntBits(this.max);
    }

    @Override
    public String toString() {
        return "MinMax(min=" + this.min + ", max=" + this.max + ")";
    }
}
