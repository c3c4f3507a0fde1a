package de.elvivan.XPower.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import de.elvivan.XPower.Model.CyclingPowerService;
import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.LiveDataViewPagerAdapter;

/**
 * The Live tab: instant, average and maximum pages, and the button that starts and stops the
 * recording. While it is shown the pedals send their measurements and DataRecorder keeps its live
 * statistics.
 */
public class PedalLiveContainer extends BaseFragment {

    public static final String name = "Live";

    private final MainModel mainModel = MainModel.getInstance();
    private Button recordButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_live_container, container, false);
        ViewPager2 viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new LiveDataViewPagerAdapter(getActivity()));

        recordButton = view.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(v -> {
            if (mainModel.isRecordingData) {
                mainModel.dataRecorder.stopRecording();
            } else {
                mainModel.dataRecorder.startRecording();
            }
            showRecordingState();
        });
        showRecordingState();
        return view;
    }

    private void showRecordingState() {
        recordButton.setText(mainModel.isRecordingData ? R.string.stopRecording : R.string.startRecording);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (DeviceItem pedal : mainModel.getPedals()) {
            if (pedal.isConnected()) {
                mainModel.bluetoothLeService.subscribeCharacteristic(pedal, CyclingPowerService.UUID,
                        CyclingPowerService.Measurement_Characteristic, true);
                mainModel.bluetoothLeService.subscribeCharacteristic(pedal, SRMService.UUID,
                        SRMService.Torque_Angle_Timestamp_Characteristic, true);
            }
        }
        if (!mainModel.isRecordingData) {
            mainModel.dataRecorder.enableAvgMaxCalculation(true);
        }
    }

    @Override
    public void onPause() {
        if (!mainModel.isRecordingData) {
            mainModel.dataRecorder.enableAvgMaxCalculation(false);
        }
        super.onPause();
    }

    @Override
    public String getName() {
        return name;
    }
}
