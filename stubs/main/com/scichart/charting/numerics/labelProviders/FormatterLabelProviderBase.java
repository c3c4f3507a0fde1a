// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.numerics.labelProviders;

import java.util.Objects;

/** A label provider for axes of type T that formats through its ILabelFormatter. */
public abstract class FormatterLabelProviderBase<T> {
    private final ILabelFormatter<T> formatter;

    protected FormatterLabelProviderBase(Class<T> axisType, ILabelFormatter<T> formatter) {
        Objects.requireNonNull(axisType, "axisType");
        this.formatter = Objects.requireNonNull(formatter, "formatter");
    }

    /** Lets the formatter read settings of the axis the provider is attached to. */
    public void update(T axis) {
        formatter.update(axis);
    }

    public CharSequence formatLabel(double value) {
        return formatter.formatLabel(value);
    }

    public CharSequence formatCursorLabel(double value) {
        return formatter.formatCursorLabel(value);
    }
}
