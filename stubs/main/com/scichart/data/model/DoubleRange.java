// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.data.model;

/** A min/max pair of doubles. */
public class DoubleRange {
    private final Double min;
    private final Double max;

    public DoubleRange(Double min, Double max) {
        this.min = min;
        this.max = max;
    }

    public Double getMax() {
        return max;
    }

    public double getMinAsDouble() {
        return min;
    }

    public double getMaxAsDouble() {
        return max;
    }
}
