// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.numerics.labelProviders;

/** Turns axis values into label text for an axis of type T. */
public interface ILabelFormatter<T> {
    void update(T owner);

    CharSequence formatLabel(double value);

    CharSequence formatCursorLabel(double value);
}
