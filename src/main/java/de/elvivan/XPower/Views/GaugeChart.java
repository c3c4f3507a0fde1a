package de.elvivan.XPower.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A half-circle gauge whose needle shows a deviation in Newton, from -FULL_SCALE (left) through 0
 * (up) to +FULL_SCALE (right); larger values stop at the ends.
 */
public class GaugeChart extends View {

    private static final int FULL_SCALE = 1000;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int deviation = 0;

    public GaugeChart(Context context) {
        this(context, null);
    }

    public GaugeChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(12);
        arcPaint.setColor(Color.LTGRAY);
        needlePaint.setStrokeWidth(8);
        needlePaint.setColor(Color.RED);
    }

    public void setDeviation(int deviation) {
        this.deviation = deviation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth() / 2f, getHeight()) - 12;
        float cx = getWidth() / 2f;
        float cy = getHeight() - 6;
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arc, 180, 180, false, arcPaint);
        double angle = Math.toRadians(Math.max(-FULL_SCALE, Math.min(FULL_SCALE, deviation)) * 90.0 / FULL_SCALE);
        canvas.drawLine(cx, cy, cx + (float) (radius * Math.sin(angle)), cy - (float) (radius * Math.cos(angle)), needlePaint);
    }
}
