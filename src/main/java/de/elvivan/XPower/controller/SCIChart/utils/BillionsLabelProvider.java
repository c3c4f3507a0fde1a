package de.elvivan.XPower.controller.SCIChart.utils;

import com.scichart.charting.numerics.labelProviders.NumericLabelProvider;

/**
 * A {@link NumericLabelProvider} to format value in terms of billions. For example, if value = 5e9, formatted string will be 5.0B
 */
class BillionsLabelProvider extends NumericLabelProvider {
    @Override
    public CharSequence formatLabel(double value) {
        // The divisor is 1e9, so 5e9 becomes 5 and gets a "B" suffix; number formatting itself
        // comes from the base provider.
        double valueInBillions = value / Math.pow(10, 9);
        return super.formatLabel(valueInBillions) + "B";
    }
}
