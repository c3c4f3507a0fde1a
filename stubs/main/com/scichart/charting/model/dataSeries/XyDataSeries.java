// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.model.dataSeries;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps its points in memory, optionally as a FIFO of bounded size. */
public class XyDataSeries<TX extends Comparable<TX>, TY extends Comparable<TY>> implements IXyDataSeries<TX, TY> {
    private final ArrayDeque<TX> xValues = new ArrayDeque<>();
    private final ArrayDeque<TY> yValues = new ArrayDeque<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private Integer fifoCapacity;
    private boolean acceptsUnsortedData;

    /**
     * The two type classes are only null-checked and then dropped, so points of any type go into
     * the same deques; SciChart's own XyDataSeries uses them to pick its typed storage.
     */
    public XyDataSeries(Class<TX> xType, Class<TY> yType) {
        Objects.requireNonNull(xType, "xType");
        Objects.requireNonNull(yType, "yType");
    }

    /** When false (the default), appending an x smaller than the last one logs a warning. */
    public synchronized void setAcceptsUnsortedData(boolean acceptsUnsortedData) {
        this.acceptsUnsortedData = acceptsUnsortedData;
    }

    @Override
    public void append(TX x, TY y) {
        synchronized (this) {
            if (!acceptsUnsortedData && !xValues.isEmpty() && x.compareTo(xValues.peekLast()) < 0) {
                Log.w("XyDataSeries", "Unsorted x value appended; call setAcceptsUnsortedData(true) to allow it");
            }
            xValues.addLast(x);
            yValues.addLast(y);
            trimToCapacity();
        }
        notifyChanged();
    }

    @Override
    public void clear() {
        synchronized (this) {
            xValues.clear();
            yValues.clear();
        }
        notifyChanged();
    }

    @Override
    public synchronized int getCount() {
        return xValues.size();
    }

    @Override
    public void setFifoCapacity(Integer fifoCapacity) {
        synchronized (this) {
            this.fifoCapacity = fifoCapacity;
            trimToCapacity();
        }
        notifyChanged();
    }

    @Override
    public synchronized List<TX> getXValues() {
        // Each call builds a fresh ArrayList, which later appends do not change; SciChart's
        // getXValues instead hands back the series' own ISciList.
        return new ArrayList<>(xValues);
    }

    @Override
    public synchronized List<TY> getYValues() {
        return new ArrayList<>(yValues);
    }

    @Override
    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void trimToCapacity() {
        if (fifoCapacity == null) return;
        while (xValues.size() > Math.max(fifoCapacity, 0)) {
            xValues.removeFirst();
            yValues.removeFirst();
        }
    }

    private void notifyChanged() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
