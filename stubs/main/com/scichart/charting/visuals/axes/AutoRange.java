// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.visuals.axes;

/** How an axis picks its visible range; only the mode this app uses exists here. */
public enum AutoRange {
    /** The visible range is only ever the one that was set. */
    Never
}
