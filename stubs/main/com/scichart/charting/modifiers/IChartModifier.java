// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.modifiers;

/** Marker for objects kept in a surface's ChartModifierCollection. */
public interface IChartModifier {
}
