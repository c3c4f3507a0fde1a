// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.visuals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.scichart.charting.model.ChartModifierCollection;
import com.scichart.charting.model.dataSeries.IXyDataSeries;
import com.scichart.charting.visuals.axes.NumericAxis;
import com.scichart.charting.visuals.renderableSeries.FastLineRenderableSeries;
import com.scichart.data.model.DoubleRange;
import com.scichart.drawing.common.PenStyle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A plain View holding axes, line series, modifiers and a theme id. onDraw draws every
 * FastLineRenderableSeries against the first x axis and first y axis; a change to a drawn data
 * series schedules a redraw. Axes and series lists are to be changed on the UI thread.
 */
public class SciChartSurface extends View {
    private final List<NumericAxis> xAxes = new ArrayList<>();
    private final List<NumericAxis> yAxes = new ArrayList<>();
    private final List<FastLineRenderableSeries> renderableSeries = new ArrayList<>();
    private final ChartModifierCollection chartModifiers = new ChartModifierCollection();
    private final Set<IXyDataSeries<?, ?>> observedSeries = new LinkedHashSet<>();
    private final Runnable dataChanged = this::postInvalidate;
    private final Paint paint = new Paint();
    private int themeId;
    private int suspendCount;

    public SciChartSurface(Context context) {
        super(context);
    }

    public SciChartSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<NumericAxis> getXAxes() {
        return xAxes;
    }

    public List<NumericAxis> getYAxes() {
        return yAxes;
    }

    public List<FastLineRenderableSeries> getRenderableSeries() {
        return renderableSeries;
    }

    public ChartModifierCollection getChartModifiers() {
        return chartModifiers;
    }

    /** Keeps the theme's style resource id. */
    public void setTheme(int themeId) {
        // The id is only stored and nothing here reads it, so the look never changes; SciChart
        // applies the theme's style to the surface, its axes and its gridlines.
        this.themeId = themeId;
        invalidate();
    }

    /** Until the matching resumeUpdates(), invalidate() is ignored. Used by UpdateSuspender. */
    public void suspendUpdates() {
        synchronized (this) {
            suspendCount++;
        }
    }

    /** Ends one suspendUpdates(); the last one invalidates the surface. */
    public void resumeUpdates() {
        synchronized (this) {
            if (suspendCount > 0) suspendCount--;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) invalidate();
        else postInvalidate();
    }

    @Override
    public void invalidate() {
        synchronized (this) {
            if (suspendCount > 0) return;
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only line series are drawn, scaled to the first x and first y axis; axes, gridlines,
        // labels and modifiers never appear, whereas SciChart draws all of them.
        if (xAxes.isEmpty() || yAxes.isEmpty()) return;
        DoubleRange xRange = xAxes.get(0).getVisibleRange();
        DoubleRange yRange = yAxes.get(0).getVisibleRange();
        double xMin = xRange.getMinAsDouble(), xSpan = xRange.getMaxAsDouble() - xMin;
        double yMin = yRange.getMinAsDouble(), ySpan = yRange.getMaxAsDouble() - yMin;
        int width = getWidth(), height = getHeight();
        if (xSpan == 0 || ySpan == 0 || width == 0 || height == 0) return;

        paint.setStyle(Paint.Style.STROKE);
        for (FastLineRenderableSeries series : renderableSeries) {
            IXyDataSeries<?, ?> data = series.getDataSeries();
            PenStyle pen = series.getStrokeStyle();
            if (data == null || pen == null) continue;
            if (observedSeries.add(data)) data.addChangeListener(dataChanged);

            List<?> xs, ys;
            synchronized (data) {
                xs = data.getXValues();
                ys = data.getYValues();
            }
            int n = Math.min(xs.size(), ys.size());
            if (n < 2) continue;
            float[] lines = new float[(n - 1) * 4];
            int count = 0;
            float prevX = 0, prevY = 0;
            boolean havePrev = false;
            for (int i = 0; i < n; i++) {
                Object x = xs.get(i), y = ys.get(i);
                if (!(x instanceof Number) || !(y instanceof Number)) {
                    havePrev = false;
                    continue;
                }
                float px = (float) ((((Number) x).doubleValue() - xMin) / xSpan * width);
                float py = (float) (height - (((Number) y).doubleValue() - yMin) / ySpan * height);
                if (havePrev) {
                    lines[count++] = prevX;
                    lines[count++] = prevY;
                    lines[count++] = px;
                    lines[count++] = py;
                }
                prevX = px;
                prevY = py;
                havePrev = true;
            }
            paint.setColor(pen.getColor());
            paint.setAntiAlias(pen.isAntiAliased());
            paint.setStrokeWidth(pen.getThickness());
            canvas.drawLines(lines, 0, count, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (IXyDataSeries<?, ?> data : observedSeries) {
            data.removeChangeListener(dataChanged);
        }
        observedSeries.clear();
    }
}
