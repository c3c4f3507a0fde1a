// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.visuals.axes;

import com.scichart.charting.numerics.labelProviders.FormatterLabelProviderBase;
import com.scichart.data.model.DoubleRange;

/** A numeric axis: its visible range, auto-range mode and label provider. */
public class NumericAxis {
    private DoubleRange visibleRange = new DoubleRange(0d, 10d);
    private AutoRange autoRange = AutoRange.Never;
    private FormatterLabelProviderBase<NumericAxis> labelProvider;

    public DoubleRange getVisibleRange() {
        return visibleRange;
    }

    public void setVisibleRange(DoubleRange visibleRange) {
        this.visibleRange = visibleRange;
    }

    public void setAutoRange(AutoRange autoRange) {
        this.autoRange = autoRange;
    }

    public void setLabelProvider(FormatterLabelProviderBase<NumericAxis> labelProvider) {
        this.labelProvider = labelProvider;
        if (labelProvider != null) labelProvider.update(this);
    }
}
