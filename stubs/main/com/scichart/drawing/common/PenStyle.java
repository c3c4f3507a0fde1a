// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.drawing.common;

/** A line colour, anti-aliasing flag and thickness in pixels; made by SciChartBuilder.newPen(). */
public final class PenStyle {
    private final int color;
    private final boolean antiAliasing;
    private final float thickness;

    public PenStyle(int color, boolean antiAliasing, float thickness) {
        this.color = color;
        this.antiAliasing = antiAliasing;
        this.thickness = thickness;
    }

    public int getColor() {
        return color;
    }

    public boolean isAntiAliased() {
        return antiAliasing;
    }

    public float getThickness() {
        return thickness;
    }
}
