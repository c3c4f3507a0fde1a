// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.model;

import com.scichart.charting.modifiers.IChartModifier;

import java.util.ArrayList;

/** The modifiers attached to a SciChartSurface. */
public class ChartModifierCollection extends ArrayList<IChartModifier> {
    private static final long serialVersionUID = 1L;
}
