/*
 * Shows a live line chart with two groups of five line series on a SciChart surface. initExample
 * replaces the series in the shared liveModel.dataSeriesList with new FIFO series capped at 1800
 * points. It draws each one with a fixed pen on axes pinned to x -40..120 and y -100..100. The
 * fragment adds no points itself; it only creates, clears and draws the series. onResume empties
 * all series, and a local broadcast receiver is registered in onActivityCreated and removed in
 * onDestroyView.
 */
package de.elvivan.XPower.controller.SCIChart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import butterknife.BindView;

import com.scichart.charting.model.dataSeries.IXyDataSeries;
import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.numerics.labelProviders.FormatterLabelProviderBase;
import com.scichart.charting.numerics.labelProviders.ILabelFormatter;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.axes.AutoRange;
import com.scichart.charting.visuals.axes.NumericAxis;
import com.scichart.charting.visuals.renderableSeries.FastLineRenderableSeries;
import com.scichart.core.framework.UpdateSuspender;
import com.scichart.data.model.DoubleRange;
import com.scichart.drawing.utility.ColorUtil;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.Global;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class AnimatingLineChartFragment extends ExampleBaseFragment {
    /**
     * 1800 points per series; once a FIFO is full, the oldest points drop out as new ones arrive.
     */
    private static final int FIFO_CAPACITY = 360*5;
    private static final long TIME_INTERVAL = 250;
    /**
     * 0.004, the reciprocal of the 250 ms interval.
     */
    private static final double ONE_OVER_TIME_INTERVAL = 1.0 / TIME_INTERVAL;
    private static double VISIBLE_RANGE_MAX = 360d;

    @BindView(R.id.chart)
    SciChartSurface surface;

    /**
     * A single worker thread; schedule holds the one task that onDestroyView cancels.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    private final double yValue=0;
    private volatile boolean isRunning = true;
    private ScheduledFuture<?> schedule;

    /**
     * Fixed axis ranges, which onSaveInstanceState also writes to the saved state.
     */
    private final DoubleRange xVisibleRange=new DoubleRange(-40.0,120.0);
    private final DoubleRange yVisibleRange=new DoubleRange(-100.0,100.0);

    @Override
    protected int getLayoutId() {
        return R.layout.scichart_fragment;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // requireNonNull throws on an intent without an action; only INSTANT_TORQUE_SEND
            // reaches updateChart, and Torque_RECEIVED intents, though registered, match no
            // branch.
            if (Objects.requireNonNull(action).equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_TORQUE_SEND")) {
            updateChart();
            }
        }
    };

    private void updateChart() {
        // Any exception is logged under TorqueWrite with its message instead of reaching the
        // receiver.
        try {
            float time = MainModel.getInstance().liveModel.torqueMesgCountEvery5MS;

            xVisibleRange.getMax().doubleValue();
        } catch (Exception e) {
            Log.d("TorqueWrite", e.getMessage());
        }
    }




    @Override
    protected void initExample() {


        // Groups 0 and 1 each get five series; the same index i picks the pen colour below.
        for (int i=0;i < 2;i++) {
            // A recreated view replaces the series of the one before.
            MainModel.getInstance().liveModel.dataSeriesList.get(i).clear();
            for (int j=0;j<5;j++) {
                final XyDataSeries<Double, Double> dataSeries = sciChartBuilder.newXyDataSeries(Double.class, Double.class).build();
                // Points may be appended with X values that are not in ascending order.
                dataSeries.setAcceptsUnsortedData(true);
                MainModel.getInstance().liveModel.dataSeriesList.get(i).add(dataSeries);
            }
        }

        // Redrawing is suspended while axes and series are added, so the surface renders once when
        // the block ends.
        UpdateSuspender.using(surface, () -> {
            // AutoRange.Never keeps the given range whatever the data, so the view does not follow
            // new points.
            NumericAxis xAxis = sciChartBuilder.newNumericAxis()
                    .withVisibleRange(xVisibleRange)
                    .withAutoRangeMode(AutoRange.Never)
                    .withLabelProvider(new PolarChartLabelProvider())
                    .build();

            NumericAxis yAxis = sciChartBuilder.newNumericAxis()
                    .withVisibleRange(yVisibleRange)
                    .withAutoRangeMode(AutoRange.Never)
                    .build();

            Collections.addAll(surface.getXAxes(), xAxis);
            Collections.addAll(surface.getYAxes(), yAxis);
            surface.setTheme(R.style.SciChart_SRM);
            for (int i=0; i < 2;i++) {
                for (int j=0;j<5;j++) {

                    FastLineRenderableSeries fastLineRenderableSeries = new FastLineRenderableSeries();
                    MainModel.getInstance().liveModel.dataSeriesList.get(i).get(j)
                            .setFifoCapacity(FIFO_CAPACITY);

                    fastLineRenderableSeries.setDataSeries(MainModel.getInstance().liveModel.dataSeriesList.get(i).get(j));

                    // Full red for both groups; group 0 adds green 203 and group 1 adds blue 203,
                    // so the two groups differ in colour.
                    fastLineRenderableSeries.setStrokeStyle(sciChartBuilder.newPen()
                            .withColor(ColorUtil.argb(255, 255,(i==0)? 203:0,(i==1)? 203:0))
                            .withAntiAliasing(true)
                            .withThickness(1.0f)
                            .build());

                    Collections.addAll(surface.getRenderableSeries(), fastLineRenderableSeries);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Clears isRunning once state is saved; the four values record the chart time, yValue and
        // the x range.
        isRunning = false;
        state.putDouble("time",  MainModel.getInstance().liveModel.torqueMesgCountEvery5MS);
        state.putDouble("yValue", this.yValue);
        state.putDouble("xVisibleRangeMin", xVisibleRange.getMinAsDouble());
        state.putDouble("xVisibleRangeMax", xVisibleRange.getMaxAsDouble());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Torque_RECEIVED");
        mIntentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_TORQUE_SEND");
        // Registered here and removed in onDestroyView, so the receiver lives as long as the view.
        MainModel.getInstance().localBroadcastManager.registerReceiver(mReceiver, mIntentFilter);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainModel.getInstance().localBroadcastManager.unregisterReceiver(mReceiver);



        if (schedule != null) {
            // Cancels the scheduled task, interrupting it if it is running, when one was set.
            schedule.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts timing from now and empties every series in every group, so a resumed chart shows
        // no stale points.
        MainModel.getInstance().liveModel.prevTimeStamp =System.currentTimeMillis();
        for (List<IXyDataSeries<Double, Double>> list : MainModel.getInstance().liveModel.dataSeriesList.values()) {
            for (IXyDataSeries<Double, Double> dataSeries : list) {
                dataSeries.clear();
            }
        }

    }

    private void resetChart() {
        UpdateSuspender.using(surface, () -> {

        });
    }

    @Override
    public boolean showDefaultModifiersInToolbar() {
        return false;
    }

    private static class TimeLabelProvider extends FormatterLabelProviderBase<NumericAxis> {
        public TimeLabelProvider() {
            super(NumericAxis.class, new TimeLabelFormatter());
        }
    }


    private static class PolarChartLabelProvider extends FormatterLabelProviderBase<NumericAxis> {
        public PolarChartLabelProvider() {
            super(NumericAxis.class, new PolarChartLabelFormatter());
        }
    }


    static class TimeLabelFormatter implements ILabelFormatter<NumericAxis> {

        @Override
        public void update(NumericAxis owner) {

        }

        @Override
        public CharSequence formatLabel(double value) {
            // The value is in seconds; it is rounded to milliseconds before formatting, so 1.2346
            // becomes 1235.
            return Global.getRelTimeString(Math.round(value*1000), true, true);
        }

        @Override
        public CharSequence formatCursorLabel(double value) {
            return Global.getRelTimeString(Math.round(value*1000), true, true);
        }
    }



    static class PolarChartLabelFormatter implements ILabelFormatter<NumericAxis> {

        @Override
        public void update(NumericAxis owner) {

        }

        @Override
        public CharSequence formatLabel(double value) {
            // Non-negative values shift down by 30 and negatives mirror around -30: 120 gives 90,
            // 0 gives -30 and -40 gives 10. NaN fits neither branch, and Math.round turns it into
            // 0.
            if (value >= 0) {
                value -= 30;
            } else if (value < 0){
                value = -30 - value;
            }
            return Integer.toString((int) Math.round(value));
        }

        @Override
        public CharSequence formatCursorLabel(double value) {
            // As in formatLabel, but the result is truncated, not rounded.
            if (value >= 0) {
                value -= 30;
            } else if (value < 0){
                value = -30 - value;
            }
            return Integer.toString((int) value);
        }
    }
}
