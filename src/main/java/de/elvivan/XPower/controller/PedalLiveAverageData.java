/*
 * Live screen of averaged pedal data: power, cadence, torque and power balance for each side,
 * combined values, best powers over 30 s, 1, 4 and 16 minute windows, and the recording or ride
 * time. Index 0 of each per-side list is the right view and index 1 is the left, as bound in
 * onCreateView. onResume registers a local broadcast receiver, and onPause and onDestroy
 * unregister it; each matching broadcast calls updateViews, which reads the current values from
 * mainModel.dataRecorder and mainModel.liveModel. A spinner sets the storage interval of every
 * pedal.
 */
package de.elvivan.XPower.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class PedalLiveAverageData extends BaseFragment {

    /**
     * Each list holds two views, right at index 0 and left at index 1, filled in onCreateView.
     */
    private final List<TextView> powerTextView = new ArrayList<>();
    private final List<TextView> cadenceTextView = new ArrayList<>();
    private final List<TextView> torqueTextView = new ArrayList<>();
    private final List<TextView> powerBalanceTextView = new ArrayList<>();
    private final int[] cadIndex = new int[2];
    private TextView cp30secTextView;
    private TextView cp1MinTextView;
    private TextView cp4MinTextView;
    private TextView cp16MinTextView;
    private TextView combPowerTextView;
    private TextView combCadenceTextView;
    private TextView combTorqueTextView;
    private Spinner storageIntervalSpinner;
    private TextView recordingTime;
    private TextView timeLabel;
    private TimerTask task;
    private int clickCount = 0;

    /**
     * Every registered action leads to a full redraw; nothing is read from the intent itself.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (powerTextView.get(0) != null) {
                updateViews();
            }
        }
    };
    private final MainModel mainModel = MainModel.getInstance();
    private static final String name = "InstantData";

    /**
     * Redraws every value from the data recorder. It covers three cases: a single-sided pedal,
     * both sides in zwift mode, and both sides normally.
     */
    private void updateViews() {
        int totalPwr = 0;
        int rightPwr = 0;
        // Single-sided: only side 0 has data, so the left and balance fields show n/a.
        if (mainModel.mainPedal.isSingleSided()) {
            totalPwr = mainModel.dataRecorder.getAvrPower(0);
            powerTextView.get(1).setText(getString(R.string.n_a));
            powerBalanceTextView.get(0).setText(getString(R.string.n_a));
            powerBalanceTextView.get(1).setText(getString(R.string.n_a));
            torqueTextView.get(1).setText(getString(R.string.n_a));
            cadenceTextView.get(1).setText(getString(R.string.n_a));
            powerTextView.get(0).setText(Integer.toString(mainModel.dataRecorder.getAvrPower(0)));
            // Cadence is shown only while side 0 has positive average power; otherwise it shows
            // "0".
            if (mainModel.dataRecorder.getAvrPower(0) > 0) {
                cadenceTextView.get(0).setText(Integer.toString(mainModel.dataRecorder.getAvrCad(0)));
            } else cadenceTextView.get(0).setText("0");
            if (mainModel.dataRecorder.getAvrCad(0) > 0) {
                float avrTorque = mainModel.dataRecorder.getAvrTorque(0);
                String TorqueString = getResources().getString(R.string.NewtonMeters, avrTorque);
                torqueTextView.get(0).setText(TorqueString);
            }
        } else {
            // Two sides: totalPwr adds up both sides' average power over the loop.
            for (int i = 0; i < 2; i++) {
                totalPwr += mainModel.dataRecorder.getAvrPower(i);
                // In zwift mode all power, balance and torque fields show n/a, and only cadence is
                // shown per side.
                if (!mainModel.mainPedal.srmService.zwiftMode) {
                    powerTextView.get(i).setText(Integer.toString(mainModel.dataRecorder.getAvrPower(i)));

                    // Side 0's power is kept as rightPwr; at i == 1, totalPwr holds both sides, so
                    // the balance can be worked out.
                    if (i == 0) {
                        rightPwr = mainModel.dataRecorder.getAvrPower(i);
                    } else {
                        if (totalPwr > 0) {
                            // The percentage is truncated, and the left side takes the rest. For
                            // example, right 120 W and left 80 W give 120/200 = 0.6, so 60 and 40.
                            // Right 101 W and left 100 W give 0.502, so 50 and 50.
                            int right = (int) ((rightPwr / (double) totalPwr) * 100);
                            powerBalanceTextView.get(0).setText(Integer.toString(right));
                            powerBalanceTextView.get(1).setText(Integer.toString(100 - right));
                        } else {
                            powerBalanceTextView.get(0).setText(Integer.toString(0));
                            powerBalanceTextView.get(1).setText(Integer.toString(0));
                        }
                    }
                    // A side's torque is shown only while that side's cadence is positive.
                    if (mainModel.dataRecorder.getAvrCad(i) > 0) {
                        float avrTorque = mainModel.dataRecorder.getAvrTorque(i);
                        String TorqueString = getResources().getString(R.string.NewtonMeters, avrTorque);
                        torqueTextView.get(i).setText(TorqueString);
                    } else torqueTextView.get(i).setText(getString(R.string.n_a));
                } else {
                    powerTextView.get(0).setText(getString(R.string.n_a));
                    powerTextView.get(1).setText(getString(R.string.n_a));
                    powerBalanceTextView.get(0).setText(getString(R.string.n_a));
                    powerBalanceTextView.get(1).setText(getString(R.string.n_a));
                    torqueTextView.get(0).setText(getString(R.string.n_a));
                    torqueTextView.get(1).setText(getString(R.string.n_a));
                }
                cadenceTextView.get(i).setText(String.valueOf(Integer.toString(mainModel.dataRecorder.getAvrCad(i))));
            }
        }
        // In single-sided mode this is side 0's power alone; in zwift mode it is still the sum of
        // both sides.
        combPowerTextView.setText(Integer.toString(totalPwr));
        // Combined cadence uses side 0 when it is positive, otherwise side 1.
        if (mainModel.dataRecorder.getAvrCad(0) > 0) {
            combCadenceTextView.setText(String.valueOf(mainModel.dataRecorder.getAvrCad(0)));
        } else combCadenceTextView.setText(String.valueOf(mainModel.dataRecorder.getAvrCad(1)));
        if (mainModel.dataRecorder.getAvrCad(0) > 0) {
            // Combined torque is the sum of both sides, for example 12.5 + 11.0 = 23.5 Nm. It is
            // shown only when side 0's cadence is positive.
            float avrTorque = mainModel.dataRecorder.getAvrTorque(0) + mainModel.dataRecorder.getAvrTorque(1);
            String TorqueString = getResources().getString(R.string.NewtonMeters, avrTorque);
            combTorqueTextView.setText(TorqueString);
        } else combTorqueTextView.setText(getString(R.string.n_a));

        // maxPowerValue is looked up by the recorder's window constants to get the best power for
        // each window.
        cp30secTextView.setText(Integer.toString(mainModel.dataRecorder.maxPowerValue.get(mainModel.dataRecorder.WINDOW_30_SEC)));
        cp1MinTextView.setText(Integer.toString(mainModel.dataRecorder.maxPowerValue.get(mainModel.dataRecorder.WINDOW_1_MIN)));
        cp4MinTextView.setText(Integer.toString(mainModel.dataRecorder.maxPowerValue.get(mainModel.dataRecorder.WINDOW_4_MIN)));
        cp16MinTextView.setText(Integer.toString(mainModel.dataRecorder.maxPowerValue.get(mainModel.dataRecorder.WINDOW_16_MIN)));
        timeLabel.setText(getString(mainModel.isRecordingData ? R.string.recordingTime : R.string.rideTime));
        // With torque data on while recording, the time comes from the message count at 5 ms each:
        // 12000 messages give 60000 ms, one minute. Otherwise the model's recorded milliseconds
        // are used.
        if ((mainModel.supportTorqueData) && (mainModel.isRecordingData)) {
            recordingTime.setText(Global.getRelTimeString((long) (mainModel.liveModel.torqueMesgCountEvery5MS * 5.0f), true, true));
        } else {
            recordingTime.setText(Global.getRelTimeString(mainModel.liveModel.recordedTimeInMs, true, true));
        }
    }


    /**
     * Repeats the unregister done in onPause; any exception is swallowed, so a second call does
     * not disturb destruction.
     */
    @Override
    public void onDestroy() {
        try {
            mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // getView is non-null here because onResume runs after onCreateView, and the screen stays
        // on while this data is visible.
        getView().setKeepScreenOn(true);


        // Listen for live data and connection broadcasts
        IntentFilter mIntentFilter;
        // Redraws on new data, connection changes, discovered GATT services, and torque and
        // cadence events.
        mIntentFilter = new IntentFilter("de.elvivan.ExactApp.bluetooth.le.ACTION_DATA_AVAILABLE");
        mIntentFilter.addAction("de.elvivan.ExactApp.model.deviceItem.CONNECTED_CHANGED");
        mIntentFilter.addAction("de.elvivan.ExactApp.le.ACTION_GATT_SERVICES_DISCOVERED");
        mIntentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Torque_RECEIVED");
        mIntentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Cadence_RECEIVED");
        mIntentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.TORQUE_SEND");

        // Registered before the first redraw, so no later broadcast is missed once the screen is
        // visible.
        mainModel.localBroadcastManager.registerReceiver(mReceiver, mIntentFilter);

        // Draws the current values at once instead of waiting for the first broadcast.
        updateViews();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_pedal_live_average_data, container, false);
        // The lists are final fields and outlive the view, so each one is cleared before
        // rebinding. Without this they would grow on every view creation, and indexes 0 and 1
        // would still point to old views.
        powerTextView.clear();
        powerTextView.add(v.findViewById(R.id.powerRightTextView));
        cadenceTextView.clear();
        cadenceTextView.add(v.findViewById(R.id.cadenceRightTextView));
        torqueTextView.clear();
        torqueTextView.add(v.findViewById(R.id.torqueRightTextView));
        powerBalanceTextView.clear();
        powerBalanceTextView.add(v.findViewById(R.id.powerBalanceRightTextView));

        // Left views are added second, which gives them index 1.
        powerTextView.add(v.findViewById(R.id.powerLeftTextView));
        cadenceTextView.add(v.findViewById(R.id.cadenceLeftTextView));
        torqueTextView.add(v.findViewById(R.id.torqueLeftTextView));
        powerBalanceTextView.add(v.findViewById(R.id.powerBalanceLeftTextView));

        combPowerTextView = v.findViewById(R.id.combinedPowerTextView);
        combTorqueTextView = v.findViewById(R.id.combinedTorqueTextView);
        combCadenceTextView = v.findViewById(R.id.combinedCadenceTextView);
        cp30secTextView = v.findViewById(R.id.cp30secTextView);
        cp1MinTextView = v.findViewById(R.id.cp1MinTextView);
        cp4MinTextView = v.findViewById(R.id.cp4MinTextView);
        cp16MinTextView = v.findViewById(R.id.cp16MinTextView);
        storageIntervalSpinner = v.findViewById(R.id.storageIntervalSpinner);

        String[] arraySpinner;
        // Spinner position p stands for storage interval p + 1, so the four entries cover
        // intervals 1 to 4.
        arraySpinner = new String[]{"5 MSec", "10 MSec", "15 MSec", "20 MSec"};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mainModel.mainActivity, R.layout.spinner_item, arraySpinner);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        storageIntervalSpinner.setAdapter(adapter);
        // Shows the pedals' current interval, so the spinner's first selection keeps it.
        storageIntervalSpinner.setSelection(mainModel.mainPedal.storageInterval - 1);
        storageIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen interval is written to every pedal the model returns, not only
                // mainPedal: position 0 sets 1.
                for (DeviceItem p : mainModel.getPedals()) {
                    p.storageInterval = position + 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        recordingTime = v.findViewById(R.id.recordingTimeTextView);
        timeLabel = v.findViewById(R.id.timeLabel);

        // Set once here for the first display; updateViews keeps it in step as recording starts or
        // stops.
        timeLabel.setText(getString(mainModel.isRecordingData ? R.string.recordingTime : R.string.rideTime));

        return v;
    }

    @Override
    public String getName() {
        return name;
    }
}
