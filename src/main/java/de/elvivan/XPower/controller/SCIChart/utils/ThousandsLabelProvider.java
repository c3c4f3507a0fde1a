package de.elvivan.XPower.controller.SCIChart.utils;

import com.scichart.charting.numerics.labelProviders.NumericLabelProvider;

/**
 * A {@link NumericLabelProvider} to format value in terms of thousands. For example, if value = 5000, formatted string will be 5.0k
 */
class ThousandsLabelProvider extends NumericLabelProvider {
    @Override
    public CharSequence formatLabel(double value) {
        // For example, 2500 becomes 2.5 and is shown with a "k" suffix.
        double valueInThousands = value / 1000;
        return super.formatLabel(valueInThousands) + "k";
    }
}
