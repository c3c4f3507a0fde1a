package de.elvivan.XPower.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.controller.SCIChart.AnimatingLineChartFragment;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * The first Live page: power, cadence, torque and balance of each pedal as they arrive, their
 * combination, and with torque data the polar torque chart.
 */
public class PedalLiveInstantData extends BaseFragment {

    private final static String name = "InstantData";

    private final List<TextView> powerTextView = new ArrayList<>();
    private final List<TextView> cadenceTextView = new ArrayList<>();
    private final List<TextView> torqueTextView = new ArrayList<>();
    private final List<TextView> powerBalanceTextView = new ArrayList<>();
    private TextView combPowerTextView;
    private TextView combCadenceTextView;
    private TextView combTorqueTextView;
    private TextView recordingTime;
    private TextView timeLabel;

    private final MainModel mainModel = MainModel.getInstance();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViews();
        }
    };

    /**
     * Torque is power divided by angular speed, as in DataRecorder.
     */
    private static float torqueOf(DeviceItem pedal) {
        return (float) (pedal.cyclingPowerService.power / ((pedal.srmService.cadence + 1e-23) * 2.0 * Math.PI / 60));
    }

    private void updateViews() {
        int power = 0;
        int cadence = 0;
        float torque = 0;
        for (DeviceItem p : mainModel.getPedals()) {
            int i = p.getIndex();
            power += p.cyclingPowerService.power;
            cadence = Math.max(cadence, p.srmService.cadence);
            torque += torqueOf(p);
            if (mainModel.mainPedal.srmService.zwiftMode) {
                powerTextView.get(i).setText(getString(R.string.n_a));
                torqueTextView.get(i).setText(getString(R.string.n_a));
            } else {
                powerTextView.get(i).setText(Integer.toString(p.cyclingPowerService.power));
                torqueTextView.get(i).setText(getString(R.string.NewtonMeters, torqueOf(p)));
            }
            cadenceTextView.get(i).setText(Integer.toString(p.srmService.cadence));
        }
        if (mainModel.mainPedal.isSingleSided() || mainModel.mainPedal.srmService.zwiftMode || power == 0) {
            powerBalanceTextView.get(0).setText(getString(R.string.n_a));
            powerBalanceTextView.get(1).setText(getString(R.string.n_a));
        } else {
            int rightBalance = (int) (100d * mainModel.mainPedal.cyclingPowerService.power / power);
            powerBalanceTextView.get(0).setText(Integer.toString(rightBalance));
            powerBalanceTextView.get(1).setText(Integer.toString(100 - rightBalance));
        }
        if (mainModel.mainPedal.isSingleSided()) {
            powerTextView.get(1).setText(getString(R.string.n_a));
            torqueTextView.get(1).setText(getString(R.string.n_a));
            cadenceTextView.get(1).setText(getString(R.string.n_a));
        }
        combPowerTextView.setText(mainModel.mainPedal.srmService.zwiftMode ? getString(R.string.n_a) : Integer.toString(power));
        combCadenceTextView.setText(Integer.toString(cadence));
        combTorqueTextView.setText(getString(R.string.NewtonMeters, torque));

        timeLabel.setText(getString(mainModel.isRecordingData ? R.string.recordingTime : R.string.rideTime));
        recordingTime.setText(Global.getRelTimeString(mainModel.liveModel.recordedTimeInMs, true, true));
    }

    @Override
    public void onPause() {
        mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setKeepScreenOn(true);
        IntentFilter intentFilter = new IntentFilter("de.elvivan.ExactApp.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("de.elvivan.ExactApp.model.deviceItem.CONNECTED_CHANGED");
        intentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Cadence_RECEIVED");
        mainModel.localBroadcastManager.registerReceiver(mReceiver, intentFilter);
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_pedal_live_instant_data, container, false);

        // index 0 holds the right pedal views, index 1 the left pedal views
        powerTextView.clear();
        powerTextView.add(fragView.findViewById(R.id.powerRightTextView));
        powerTextView.add(fragView.findViewById(R.id.powerLeftTextView));
        cadenceTextView.clear();
        cadenceTextView.add(fragView.findViewById(R.id.cadenceRightTextView));
        cadenceTextView.add(fragView.findViewById(R.id.cadenceLeftTextView));
        torqueTextView.clear();
        torqueTextView.add(fragView.findViewById(R.id.torqueRightTextView));
        torqueTextView.add(fragView.findViewById(R.id.torqueLeftTextView));
        powerBalanceTextView.clear();
        powerBalanceTextView.add(fragView.findViewById(R.id.powerBalanceRightTextView));
        powerBalanceTextView.add(fragView.findViewById(R.id.powerBalanceLeftTextView));

        combPowerTextView = fragView.findViewById(R.id.combinedPowerTextView);
        combTorqueTextView = fragView.findViewById(R.id.combinedTorqueTextView);
        combCadenceTextView = fragView.findViewById(R.id.combinedCadenceTextView);
        recordingTime = fragView.findViewById(R.id.recordingTimeTextView);
        timeLabel = fragView.findViewById(R.id.timeLabel);

        if (mainModel.supportTorqueData) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.lin3, new AnimatingLineChartFragment())
                    .commit();
        } else {
            fragView.findViewById(R.id.lin3).setVisibility(View.GONE);
        }
        return fragView;
    }

    @Override
    public String getName() {
        return name;
    }
}
