/*
 * Overlay that runs a load calibration on one pedal and shows its live tangential force on a
 * gauge. onResume registers for calibration and force broadcasts, can subscribe the pedal's
 * dual-force characteristic at high connection priority, and then sends the load calibration
 * command. onPause undoes the subscription and the registration. Force samples are averaged in
 * blocks before display, and a success or failure broadcast shows the outcome and removes the
 * overlay three seconds later. The target pedal and the subscription flag come from newInstance
 * and are restored from the arguments in onCreate.
 */
package de.elvivan.XPower.controller.Installation;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;
import de.elvivan.XPower.Views.GaugeChart;
import de.elvivan.XPower.controller.PedalMainContainer;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

import java.util.Timer;
import java.util.TimerTask;

public class LoadCalibGaugeFragment extends BaseFragment {
    private final static String name = "LoadCalib";
    private final MainModel mainModel = MainModel.getInstance();
    /**
     * Self-reference used by the cancel button and the timer tasks to remove this overlay.
     */
    private LoadCalibGaugeFragment fragment;
    public GaugeChart gaugeChart;
    public Button cancelButton;
    public TextView statusTextView, forceTextView;
    private String activityText = "";
    private DeviceItem deviceItem;
    /**
     * Sample count and force total for the current averaging block; both reset after each
     * displayed average.
     */
    private int count = 0;
    private float forceSum = 0;
    private boolean changeDualForceCharacteristic = true;
    private IntentFilter intentFilter;

    @Override
    public boolean onBackPressed() {
        Global.moveToFragment(name, "Main", new PedalMainContainer(), true);
        return true;
    }

    /**
     * Defaults to subscribing the dual-force characteristic.
     */
    public static LoadCalibGaugeFragment newInstance(DeviceItem deviceItem) {
        return newInstance(deviceItem, true);
    }
    public static LoadCalibGaugeFragment newInstance(DeviceItem deviceItem, boolean changeDualForceCharacteristic) {
        final LoadCalibGaugeFragment fragment = new LoadCalibGaugeFragment();
        fragment.fragment = fragment;
        fragment.deviceItem = deviceItem;
        fragment.changeDualForceCharacteristic = changeDualForceCharacteristic;
        // The arguments survive a recreation of the activity, for example by rotation.
        final Bundle args = new Bundle();
        // Only which pedal is meant is stored, as a flag: true maps to pedal index 0 in onCreate
        // and false to index 1.
        args.putBoolean("mainPedal", deviceItem == MainModel.getInstance().mainPedal);
        args.putBoolean("changeDualForceCharacteristic", changeDualForceCharacteristic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Turns off the notification that onResume turned on, but only when this instance enabled
        // it.
        if(changeDualForceCharacteristic) mainModel.bluetoothLeService.subscribeCharacteristic(deviceItem, SRMService.UUID, "7F510019-1B15-11E5-B60B-1697F925EC7B", false);

        // Unregisters on every pause, mirroring the registration in onResume.
        mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // intentFilter is built in onCreateView, which runs before onResume, so it is set by this
        // point.
        mainModel.localBroadcastManager.registerReceiver(mReceiver, intentFilter);



        if(changeDualForceCharacteristic) {
            mainModel.bluetoothLeService.subscribeCharacteristic(deviceItem, SRMService.UUID, "7F510019-1B15-11E5-B60B-1697F925EC7B", true);
            // High priority shortens the BLE connection interval, so force samples arrive more
            // often during calibration.
            deviceItem.mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        }
        // The calibration command is sent after the receiver is registered, so a quick success or
        // failure reply is not missed.
        mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(deviceItem, SRMService.load_Calibration());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = this;
        // Rebuilds deviceItem from the arguments, so a recreated fragment targets the same pedal
        // even though the fields set by newInstance are lost.
        deviceItem = mainModel.getPedal(requireArguments().getBoolean("mainPedal") ? 0 : 1);
        changeDualForceCharacteristic = requireArguments().getBoolean("changeDualForceCharacteristic");


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.load_calib_gauge_fragment, container, false);
        gaugeChart = view.findViewById(R.id.loadGaugeChart);
        forceTextView = view.findViewById(R.id.forceTextView);
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> {
            // Removes only this overlay and leaves the fragment underneath in place.
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        });
        statusTextView = view.findViewById(R.id.statusTextView);

        intentFilter = new IntentFilter("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Success");
        intentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Failed");
        intentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_Dual_Force_SEND");
        return view;
    }


    /**
     * Can be called from any thread; it posts to the UI thread and does nothing before the view
     * exists.
     */
    public void setForce(String forceText) {
        if (forceTextView != null) {
            mainModel.mainActivity.runOnUiThread(()-> {

                forceTextView.setText(forceText);
            });
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Success")) {
                Timer timer = new Timer();
                statusTextView.setText(mainModel.mainActivity.getString(R.string.calibrationSuccess));
                cancelButton.setText(mainModel.mainActivity.getResources().getString(R.string.ok));
                // Removal runs on the timer's background thread after 3000 ms.
                // commitAllowingStateLoss lets it go ahead even if the activity state was saved
                // meanwhile, and the catch absorbs the exception when getActivity() returns null
                // after a detach. The timer is then cancelled to end its thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public boolean cancel() {
                        return super.cancel();
                    }

                    @Override
                    public void run() {
                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                        timer.cancel();
                    }
                }, 3000);

            }

            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Failed")) {
                Timer timer = new Timer();
                statusTextView.setText(mainModel.mainActivity.getString(R.string.calibrationFailed));
                cancelButton.setText(mainModel.mainActivity.getResources().getString(R.string.ok));
                // Same delayed removal as on success.
                timer.schedule(new TimerTask() {
                    @Override
                    public boolean cancel() {
                        return super.cancel();
                    }

                    @Override
                    public void run() {
                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                        timer.cancel();
                    }
                }, 3000);

            }

            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_Dual_Force_SEND")) {
                forceSum = forceSum + intent.getFloatExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Tangential_Force", 0);
                count++;

                // Averages every 17 samples, since the check first passes when count reaches 17: a
                // sum of 850 gives 50 N, and the int cast truncates, so 849 gives 49.
                if (count > 16) {
                    forceTextView.setText((int) (forceSum / count) + " N");
                    gaugeChart.setDeviation((int) (forceSum / count));
                    count = 0;
                    forceSum = 0;
                }

            }

        }


    };

    @Override
    public String getName() {
        return name;
    }
}
