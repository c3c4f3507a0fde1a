// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.visuals.renderableSeries;

import com.scichart.charting.model.dataSeries.IXyDataSeries;
import com.scichart.drawing.common.PenStyle;

/** A line through a data series' points, drawn by SciChartSurface with the stroke style's pen. */
public class FastLineRenderableSeries {
    private IXyDataSeries<?, ?> dataSeries;
    private PenStyle strokeStyle = new PenStyle(0xff_ff_ff_ff, true, 1f);

    public IXyDataSeries<?, ?> getDataSeries() {
        return dataSeries;
    }

    public void setDataSeries(IXyDataSeries<?, ?> dataSeries) {
        this.dataSeries = dataSeries;
    }

    public PenStyle getStrokeStyle() {
        return strokeStyle;
    }

    public void setStrokeStyle(PenStyle strokeStyle) {
        this.strokeStyle = strokeStyle;
    }
}
