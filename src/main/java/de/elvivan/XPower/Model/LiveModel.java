/*
 * Holds live chart state for series indexes 0 and 1: a list of chart data series, the previous
 * angle and a position counter for each index, plus target power, recorded time and the previous
 * timestamp.
 */
package de.elvivan.XPower.Model;

import com.scichart.charting.model.dataSeries.IXyDataSeries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveModel {

    public int targetPower;

    public float torqueMesgCountEvery5MS;

    public final int dataSeriesCount;

    public final Map<Integer, List<IXyDataSeries<Double, Double>>> dataSeriesList;
    public final Map<Integer, Double> prevAngle;
    public final Map<Integer, Integer> dataSeriesIndex;
    public int recordedTimeInMs;
    public long prevTimeStamp;

    public LiveModel() {
        dataSeriesCount = 2;
        dataSeriesList = new HashMap<Integer, List<IXyDataSeries<Double, Double>>>();
        prevAngle = new HashMap<Integer, Double>();
        dataSeriesIndex = new HashMap<Integer, Integer>();

        // Each key from 0 to dataSeriesCount-1 is filled here, so get on these maps never returns
        // null for those keys.
        for(int i = 0; i < dataSeriesCount; i++) {
            dataSeriesList.put(i, new ArrayList<IXyDataSeries<Double, Double>>());
            prevAngle.put(i, 0D);
            dataSeriesIndex.put(i, 0);
        }
    }
}
