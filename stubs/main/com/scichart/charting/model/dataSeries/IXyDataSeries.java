// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.model.dataSeries;

import java.util.List;

/**
 * A series of (x, y) points. Implementations are thread-safe: every method holds the series'
 * own monitor, so a reader may hold it across getXValues() and getYValues() for a consistent pair.
 */
public interface IXyDataSeries<TX extends Comparable<TX>, TY extends Comparable<TY>> {
    void append(TX x, TY y);

    void clear();

    int getCount();

    /** At most this many points are kept; appending beyond it drops the oldest. null means no limit. */
    void setFifoCapacity(Integer fifoCapacity);

    /** A copy of the x values, oldest first. */
    List<TX> getXValues();

    /** A copy of the y values, oldest first. */
    List<TY> getYValues();

    /** The listener runs (on the changing thread) after every change of the points. */
    void addChangeListener(Runnable listener);

    void removeChangeListener(Runnable listener);
}
