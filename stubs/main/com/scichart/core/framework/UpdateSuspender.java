// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.core.framework;

import com.scichart.charting.visuals.SciChartSurface;

/** Runs a block of chart changes with the surface's redraws suspended. */
public final class UpdateSuspender {
    private UpdateSuspender() {
    }

    /** Runs block while surface ignores invalidation, then invalidates it once. */
    public static void using(SciChartSurface surface, Runnable block) {
        surface.suspendUpdates();
        try {
            block.run();
        } finally {
            surface.resumeUpdates();
        }
    }
}
