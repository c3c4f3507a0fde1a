// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.numerics.labelProviders;

import com.scichart.charting.visuals.axes.NumericAxis;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Formats numbers with at least one decimal, e.g. 5 as "5.0" and 2.25 as "2.25". */
public class NumericLabelProvider extends FormatterLabelProviderBase<NumericAxis> {
    public NumericLabelProvider() {
        super(NumericAxis.class, new NumericLabelFormatter());
    }

    private static final class NumericLabelFormatter implements ILabelFormatter<NumericAxis> {
        private final DecimalFormat format = new DecimalFormat("0.0#####", DecimalFormatSymbols.getInstance(Locale.ROOT));

        @Override
        public void update(NumericAxis owner) {
        }

        @Override
        public synchronized CharSequence formatLabel(double value) {
            return format.format(value);
        }

        @Override
        public CharSequence formatCursorLabel(double value) {
            return formatLabel(value);
        }
    }
}
