// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.extensions.builders;

import android.content.Context;
import android.util.TypedValue;

import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.numerics.labelProviders.FormatterLabelProviderBase;
import com.scichart.charting.visuals.axes.AutoRange;
import com.scichart.charting.visuals.axes.NumericAxis;
import com.scichart.data.model.DoubleRange;
import com.scichart.drawing.common.PenStyle;

/** Fluent factory for data series, axes and pens. Call init(Context) once before instance(). */
public final class SciChartBuilder {
    private static SciChartBuilder instance;

    private final Context context;

    private SciChartBuilder(Context context) {
        this.context = context;
    }

    /** Creates the shared builder; later calls keep the first one. */
    public static synchronized void init(Context context) {
        if (instance == null) instance = new SciChartBuilder(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static synchronized SciChartBuilder instance() {
        if (instance == null) throw new IllegalStateException("SciChartBuilder.init(Context) has not been called");
        return instance;
    }

    public <TX extends Comparable<TX>, TY extends Comparable<TY>> XyDataSeriesBuilder<TX, TY> newXyDataSeries(Class<TX> xType, Class<TY> yType) {
        return new XyDataSeriesBuilder<>(xType, yType);
    }

    public NumericAxisBuilder newNumericAxis() {
        return new NumericAxisBuilder();
    }

    public PenStyleBuilder newPen() {
        return new PenStyleBuilder(context);
    }

    public static final class XyDataSeriesBuilder<TX extends Comparable<TX>, TY extends Comparable<TY>> {
        private final Class<TX> xType;
        private final Class<TY> yType;

        private XyDataSeriesBuilder(Class<TX> xType, Class<TY> yType) {
            this.xType = xType;
            this.yType = yType;
        }

        public XyDataSeries<TX, TY> build() {
            return new XyDataSeries<>(xType, yType);
        }
    }

    public static final class NumericAxisBuilder {
        /**
         * The axis is made with no Context, unlike SciChart's NumericAxis, whose constructor takes
         * one.
         */
        private final NumericAxis axis = new NumericAxis();

        private NumericAxisBuilder() {
        }

        public NumericAxisBuilder withVisibleRange(DoubleRange visibleRange) {
            axis.setVisibleRange(visibleRange);
            return this;
        }

        public NumericAxisBuilder withAutoRangeMode(AutoRange autoRange) {
            axis.setAutoRange(autoRange);
            return this;
        }

        public NumericAxisBuilder withLabelProvider(FormatterLabelProviderBase<NumericAxis> labelProvider) {
            axis.setLabelProvider(labelProvider);
            return this;
        }

        public NumericAxis build() {
            return axis;
        }
    }

    public static final class PenStyleBuilder {
        private final Context context;
        private int color = 0xff_ff_ff_ff;
        private boolean antiAliasing = true;
        private float thicknessDp = 1f;

        private PenStyleBuilder(Context context) {
            this.context = context;
        }

        public PenStyleBuilder withColor(int color) {
            this.color = color;
            return this;
        }

        public PenStyleBuilder withAntiAliasing(boolean antiAliasing) {
            this.antiAliasing = antiAliasing;
            return this;
        }

        /** Thickness in dp; build() converts it to pixels for this device. */
        public PenStyleBuilder withThickness(float thicknessDp) {
            this.thicknessDp = thicknessDp;
            return this;
        }

        public PenStyle build() {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thicknessDp, context.getResources().getDisplayMetrics());
            return new PenStyle(color, antiAliasing, px);
        }
    }
}
