/*
 * Drives the main pedal screen. It shows the serial number, crank length and battery level for up
 * to two pedals, lets the user toggle single-leg, Zwift and dual mode, and starts a zero-offset
 * calibration. onCreateView binds the views. A local broadcast receiver, registered in onResume
 * and dropped in onPause, calls updateViews on every pedal event, so the screen follows the shared
 * MainModel singleton. A switch touch sends a control-point command through the model's Bluetooth
 * service and holds back that switch's refresh for a number of broadcasts. The receiver tallies
 * calibration replies until setResultOfCalibration shows the outcome, and a timer later restores
 * the button.
 */
package de.elvivan.XPower.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import de.elvivan.XPower.Model.CyclingPowerService;
import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;
import de.elvivan.XPower.controller.Installation.LoadCalibGaugeFragment;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.CalibrationResult;
import de.elvivan.XPower.helper.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PedalMainContainer extends BaseFragment {

    /**
     * Name of this screen. It is passed as the source name to Global.moveToFragment and returned
     * by getName.
     */
    public static final String name = "Main";

    /*
    ################################################################################################
    #       members
    ################################################################################################
    */

    private final List<TextView> serialNumberTextView = new ArrayList<>();
    /**
     * Like the serial-number list, these per-pedal view lists are indexed by
     * DeviceItem.getIndex(). onCreateView puts the right pedal's view at 0 and the left pedal's at
     * 1.
     */
    private final List<TextView> crankLengthTextView = new ArrayList<>();
    private final List<TextView> lifeTimeTextView = new ArrayList<>();
    private final List<ImageView> batteryImageView = new ArrayList<>();
    /**
     * Set while an offset calibration is outstanding and cleared when setResultOfCalibration shows
     * a result.
     */
    private boolean calibrating = false;
    /**
     * master holds the outcome from device number 0, the right pedal, and slave holds the other
     * pedal's outcome. Both are reset to false on each calibrate click.
     */
    private CalibrationResult calibrationResult = new CalibrationResult(false, false);
    /**
     * Running sum of device number plus one over the calibration replies. The right pedal adds 1
     * and the left adds 2, so a total of 3 means both have answered.
     */
    private int calibratedCount = 0;
    /**
     * Number of connected pedals that the last calibrate click sent a command to.
     */
    private int calibrateSendCount = 0;
    private LoadCalibGaugeFragment load_CalibFragment;
    private Please_wait please_waitFragment;
    /**
     * Refresh holds for the three switches. While a counter is positive, each updateViews pass for
     * the right pedal decrements it instead of overwriting that switch. A position the user just
     * set is then not reverted by broadcasts still carrying the old pedal state.
     */
    private int blockZwiftButtonUpdate = 0;
    private int blockSingleLegButtonUpdate = 0;
    private int blockdualModeSwitchUpdate = 0;
    private final MainModel mainModel = MainModel.getInstance();


    private Button infoDualModeButton;
    private Button infoZCButton;
    private Button infoSLMButton;
    private Button infoCalibrateButton;
    /**
     * Keys passed to showDialog to pick the title and message resources. A key with no case there
     * shows no dialog.
     */
    private static final int MAC_INFO_BUTTON = 101;
    private static final int SLT_INFO_BUTTON = 102;
    private static final int ZAM_INFO_BUTTON = 100;
    private static final int DUAL_MODE_INFO_BUTTON = 103;
    private Button installationButton;
    private Button infoInstallationButton;
    private static final int INSTALLATION_INFO_BUTTON = 105;
    private static final int ZERO_OFFSET_INFO_BUTTON = 104;
    private Switch singleLegModeSwitch;
    private Switch zwiftModeSwitch;
    private Switch dualModeSwitch;



    // BroadcastReceiver for receiving the pedal state and calibration results
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Every registered broadcast first refreshes the views, skipped while the first serial
        // view is null. Only the calibration action goes on to record a result.
        @Override
        public void onReceive(Context context, Intent intent) {

            if (serialNumberTextView.get(0) != null) {
                updateViews();
            }

            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.CyclingPowerService.PEDAL_CALIBRATED")) {

                // Device number 0 marks the right pedal. A missing extra also counts as right
                // here, because the default is 0.
                boolean fromRightPedal = intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", 0) == 0;
                boolean calibrationSuccess = intent.getBooleanExtra("calibrationSuccess", false);
                if (fromRightPedal) {
                    calibrationResult.master = calibrationSuccess;
                } else {
                    calibrationResult.slave = calibrationSuccess;
                }
                // Example: the right pedal replies first and the count becomes 1; the left then
                // adds 2 and the count becomes 3. In the opposite order the count goes 2, then 3.
                calibratedCount += intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", -1) + 1;
                // && binds tighter than ||. A result is therefore shown at count 1 when the main
                // pedal is single-sided, in Zwift mode, or when only one command was sent. With
                // two commands in dual mode, count 1 is passed over and the combined result waits
                // for 3.
                if ((mainModel.mainPedal.isSingleSided() || mainModel.mainPedal.srmService.zwiftMode) && calibratedCount == 1 || (calibratedCount == 1 && calibrateSendCount == 1)) {
                    Log.d("DeviceNumber:", String.valueOf(intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", -1)));
                    Log.d("calibrationSuccess:", String.valueOf(calibrationSuccess));
                    setResultOfCalibration(calibrationResult.master);
                } else if (calibratedCount == 3) {
                    Log.d("DeviceNumber:", String.valueOf(intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", -1)));
                    Log.d("calibrationSuccess...R:", String.valueOf(calibrationResult.master));
                    Log.d("calibrationSuccess...L:", String.valueOf(calibrationResult.slave));
                    // The combined result is a success only when both pedals report success.
                    setResultOfCalibration(calibrationResult.master && calibrationResult.slave);
                }
            }
        }
    };
    private Button calibrateButton;
    private Timer calibrateButtonTimer;

    /**
     * Ends a calibration. It shows success or failure text on the button with the matching success
     * or error tint, closes the please-wait overlay, and schedules the restore of the normal tint
     * and caption.
     */
    private void setResultOfCalibration(boolean calibrationSuccess) {
        calibrating = false;
        // The button's own caption, which the timer puts back even after an earlier result.
        final CharSequence caption = mainModel.mainActivity.getString(R.string.zero_offset_calibration);
        Activity mainActivity = mainModel.mainActivity;
        String resultString = calibrationSuccess ? mainActivity.getResources().getString(R.string.calibrationSuccess) : mainActivity.getResources().getString(R.string.calibrationFailed);

        calibrateButton.setText(resultString);
        calibrateButton.setBackgroundTintList(ColorStateList.valueOf(calibrationSuccess ? Global.SUCCESS_COLOR : Global.ERROR_COLOR));

        closeInfoFragment();
        // Each result creates a new Timer. Only the latest is kept in the field, for
        // stopCalibrationTimer to cancel.
        calibrateButtonTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public boolean cancel() {
                return super.cancel();
            }

            @Override
            public void run() {
                // The task runs on the Timer thread, so the view changes are posted to the UI
                // thread.
                mainModel.mainActivity.runOnUiThread(() -> {
                    if (calibrateButton == null) {
                        return;
                    }
                    calibrateButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary, null)));
                    calibrateButton.setText(caption);
                });
            }
        };
        // The button keeps the result text for 5000 ms before the restore runs.
        calibrateButtonTimer.schedule(task, 5000L);
    }


    public PedalMainContainer() {
        // Fragments need a public empty constructor
    }

    @Override
    public boolean onBackPressed() {
        // Back always goes to the start screen, and returning true reports the press as handled.
        Global.moveToFragment(PedalMainContainer.name, "Start", new StartFragment(), false);
        return true;
    }

    /*
    ################################################################################################
    #       methods
    ################################################################################################
    */

    private void closeInfoFragment(){
        // Removes the overlay added by showInfoFragment through the same framework fragment
        // manager. Any exception is swallowed, so a call with no overlay shown (a null field) has
        // no effect.
        try {
            this.please_waitFragment.close();
            mainModel.mainActivity.getFragmentManager().beginTransaction().remove(this.please_waitFragment).commit();
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * Copies each pedal's state from the model into the views at that pedal's index. It runs on
     * every broadcast, on resume and after a dual-mode turn-off.
     */
    private void updateViews() {
        for (DeviceItem deviceItem : mainModel.getPedals()) {
            int index = deviceItem.getIndex();
            serialNumberTextView.get(index).setText(deviceItem.deviceInformationService.serialNumber);
            // The crank length is divided by 10 for display; for example, 1725 becomes "172.5".
            crankLengthTextView.get(index).setText(Double.toString((double) deviceItem.getCrankLength() / 10));
            // Battery bands: 80 and up is full, 55 to 79 good, 30 to 54 ok, 15 to 29 low, and 0 to
            // 14 critical. For example, 42 shows the ok icon. A negative level leaves the current
            // icon unchanged.
            if (deviceItem.batteryService.batteryLevel >= 80) {
                batteryImageView.get(index).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_icon_full, null));
            } else if (deviceItem.batteryService.batteryLevel >= 55) {
                batteryImageView.get(index).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_icon_good, null));
            } else if (deviceItem.batteryService.batteryLevel >= 30) {
                batteryImageView.get(index).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_icon_ok, null));
            } else if (deviceItem.batteryService.batteryLevel >= 15) {
                batteryImageView.get(index).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_icon_low, null));
            } else if (deviceItem.batteryService.batteryLevel >= 0) {
                batteryImageView.get(index).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_icon_critical, null));
            }

            // Only the right pedal's pass drives the switches. Zwift and single-leg state come
            // from mainPedal, and dual mode comes from this item's single-sided flag.
            if (deviceItem.isRightPedal()) {
                // Example: after a toggle sets a counter to 90, the next 90 refreshes only count
                // it down. The 91st refresh shows the pedal's state again.
                if (blockdualModeSwitchUpdate <= 0) {
                    boolean dualMode = !deviceItem.isSingleSided();
                    dualModeSwitch.setChecked(dualMode);
                } else {
                    blockdualModeSwitchUpdate--;
                }


                if (blockZwiftButtonUpdate <= 0) {
                    zwiftModeSwitch.setChecked(mainModel.mainPedal.srmService.zwiftMode);
                } else {
                    blockZwiftButtonUpdate--;
                }


                if (blockSingleLegButtonUpdate <= 0) {
                    singleLegModeSwitch.setChecked(mainModel.mainPedal.srmService.singleLegMode);
                } else {
                    blockSingleLegButtonUpdate--;
                }
            }
        }
    }

    /**
     * Shows a progress overlay while the pedal changes Zwift mode, then leaves for the start
     * screen. The timer fires at once and then every 400 ms, adding 10 per tick. The label reads
     * 10 % at 0 ms and 100 % at 3600 ms, and the tick at 4000 ms navigates away.
     */
    private void showSwitchZwiftModeFragment() {
        PleaseWaitFragment pleaseWaitFragment = new PleaseWaitFragment();
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, pleaseWaitFragment).commit();
        pleaseWaitFragment.setActivityText(mainModel.mainActivity.getResources().getString(R.string.changing_zwift_mode));
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int i = 0;

            public void run() {
                i += 10;
                // At 110 the timer stops, navigation happens and the overlay is removed; the label
                // of the removed overlay is still set once more to "110 %".
                if (i > 100) {
                    timer.cancel();
                    StartFragment startFragment = new StartFragment();
                    Global.moveToFragment(name, startFragment.getName(), startFragment, false);
                    // Removing the overlay is posted to the UI thread because this code runs on
                    // the Timer thread.
                    mainModel.mainActivity.runOnUiThread(() -> mainModel.fragmentActivity.getSupportFragmentManager().beginTransaction().remove(pleaseWaitFragment).commit());
                }
                pleaseWaitFragment.setPercentageText(i + " %");
            }
        }, 0, 400);
    }

    /**
     * Adds the Please_wait overlay through the framework fragment manager and keeps its reference.
     * closeInfoFragment removes it through that same manager, so the two must stay matched.
     */
    private void showInfoFragment(String title, String info) {
        this.please_waitFragment = Please_wait.newInstance();
        getActivity().getFragmentManager().beginTransaction().add(R.id.overlayFragment, this.please_waitFragment).commit();
        this.please_waitFragment.setInfoText(info);
        this.please_waitFragment.setTitleText(title);
    }

    /**
     * Overlays a LoadCalibGaugeFragment built for the slave pedal, using the support fragment
     * manager.
     */
    private void showLoadCalibFragment() {
        load_CalibFragment = LoadCalibGaugeFragment.newInstance(mainModel.slavePedal);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, load_CalibFragment).commit();

    }

    /**
     * Stops broadcast updates while the screen is not in the foreground. An exception from
     * unregistering, for example when the receiver was never registered, is ignored.
     */
    @Override
    public void onPause() {
        // Unregister since the fragment is not in the foreground
        try {
            mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
        } catch (Exception ignored) {
        }
        super.onPause();

    }

    @Override
    public void onResume() {

        // Register for pedal data, connection and calibration broadcasts
        IntentFilter intentFilter = new IntentFilter("de.elvivan.ExactApp.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("de.elvivan.ExactApp.model.deviceItem.CONNECTED_CHANGED");
        intentFilter.addAction("de.elvivan.ExactApp.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("de.elvivan.ExactApp.model.CyclingPowerService.PEDAL_CALIBRATED");
        intentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Zwift_Mode_Changed");
        mainModel.localBroadcastManager.registerReceiver(mReceiver, intentFilter);
        // The counters are cleared so that on return the switches show the pedal state at once,
        // not an earlier hold.
        blockdualModeSwitchUpdate = 0;
        blockSingleLegButtonUpdate = 0;
        blockZwiftButtonUpdate = 0;

        PullFromDeviceItemsTask pullFromDeviceItems = new PullFromDeviceItemsTask();

        // Fills the views right away rather than waiting for the next broadcast.
        updateViews();

        super.onResume();
    }

    /**
     * Maps an info button key to its title and message string resources and shows them in a
     * cancelable dialog with a single Ok button. requireContext throws if the fragment is not
     * attached.
     */
    private void showDialog(int buttonID) {
        String title = "";
        String message = "";

        switch (buttonID) {
            case ZAM_INFO_BUTTON:
                title = mainModel.mainActivity.getResources().getString(R.string.ZAM_INFO);
                message = mainModel.mainActivity.getResources().getString(R.string.ZAM_INFO_DESCR);
                break;
            case SLT_INFO_BUTTON:
                title = mainModel.mainActivity.getResources().getString(R.string.SLT_INFO);
                message = mainModel.mainActivity.getResources().getString(R.string.SLT_INFO_DESCR);
                break;
            case DUAL_MODE_INFO_BUTTON:
                title = mainModel.mainActivity.getResources().getString(R.string.DUAL_MODE_INFO);
                message = mainModel.mainActivity.getResources().getString(R.string.DUAL_MODE_INFO_DESCR);
                break;
            case ZERO_OFFSET_INFO_BUTTON:
                title = mainModel.mainActivity.getResources().getString(R.string.ZERO_OFFSET_INFO);
                message = mainModel.mainActivity.getResources().getString(R.string.ZERO_OFFSET_INFO_DESCR);
                break;
            case INSTALLATION_INFO_BUTTON:
                title = mainModel.mainActivity.getResources().getString(R.string.INSTALLATION_INFO);
                message = mainModel.mainActivity.getResources().getString(R.string.INSTALLATION_INFO_DESCR);
                break;
            default:
                return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.requireContext());
        // Add the buttons


        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                (dialog, id) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        dialog.setIcon(R.drawable.info_icon_gray);
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pedal_main_container, container, false);

        //View-Elemente Auslesen
        serialNumberTextView.clear();
        // The lists are cleared before filling because onCreateView can run again for the same
        // fragment; otherwise indices 0 and 1 would still point at the old views. The right
        // pedal's views go in first, which places them at index 0.
        serialNumberTextView.add(view.findViewById(R.id.serNumRightTextView));

        crankLengthTextView.clear();
        crankLengthTextView.add(view.findViewById(R.id.crankLengthRightTextView));


        batteryImageView.clear();
        batteryImageView.add(view.findViewById(R.id.batteryRightImageView));


        singleLegModeSwitch = view.findViewById(R.id.singleLegModeSwitch);
        // This listener consumes every touch by returning true, so the Switch never toggles
        // itself. Its state changes only through setChecked, here or in updateViews.
        singleLegModeSwitch.setOnTouchListener((view2, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Turning on asks for confirmation first, while turning off sends the command at
                // once. Both steps do nothing further when the main pedal is not connected.
                if (!singleLegModeSwitch.isChecked()) {
                    // turn on
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainModel.mainActivity);
                    // Add the buttons
                    builder.setMessage(R.string.enable_single_leg_mode)
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    (dialog, id) -> {
                                        dialog.cancel();
                                        if (mainModel.mainPedal.isConnected()) {
                                            // The hold keeps the new position from being
                                            // overwritten by broadcasts sent before the pedal
                                            // applies the mode.
                                            blockSingleLegButtonUpdate = 90;
                                            singleLegModeSwitch.callOnClick();
                                            mainModel.mainActivity.runOnUiThread(() -> singleLegModeSwitch.setChecked(true));
                                            mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal, SRMService.set_Single_Leg_Mode(true));
                                        }
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    (dialog, id) -> dialog.cancel());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getWindow().setBackgroundDrawableResource(R.color.black);
                    return true;
                } else {
                    // turn off
                    if (mainModel.mainPedal.isConnected()) {
                        blockSingleLegButtonUpdate = 90;
                        singleLegModeSwitch.callOnClick();
                        mainModel.mainActivity.runOnUiThread(() -> singleLegModeSwitch.setChecked(false));
                        mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal, SRMService.set_Single_Leg_Mode(false));
                    }
                }
            }
            return true;
        });

        zwiftModeSwitch = view.findViewById(R.id.zwiftModeSwitch);
        // Unlike the single-leg switch, this listener returns false except after showing the
        // confirmation dialog. Other touches, including the turn-off path, therefore also reach
        // the Switch's own handling.
        zwiftModeSwitch.setOnTouchListener((View view1, MotionEvent motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (!zwiftModeSwitch.isChecked()) {

                    // turn on
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainModel.mainActivity);
                    // Add the buttons
                    builder.setMessage(R.string.enable_zwift_mode).setCancelable(true).
                            setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> blockZwiftButtonUpdate = 0).
                            setPositiveButton(getResources().getString(R.string.ok),
                                    (dialog, id) -> {
                                        // On OK with a connected pedal, the progress overlay
                                        // starts before the command is written, and that overlay
                                        // leaves for the start screen after about 4 seconds.
                                        // Cancel only clears the refresh hold.
                                        dialog.cancel();
                                        if (mainModel.mainPedal.isConnected()) {
                                            showSwitchZwiftModeFragment();
                                            blockZwiftButtonUpdate = 90;
                                            mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal, SRMService.set_Zwift_Mode(true));
                                        }
                                    }
                            );
                    AlertDialog dialog = builder.create();
                    // show is posted through runOnUiThread. From this touch callback, which is
                    // already on the UI thread, it runs right away.
                    mainModel.mainActivity.runOnUiThread(() -> {
                        dialog.show();
                        dialog.getWindow().setBackgroundDrawableResource(R.color.black);
                    });

                    return true;
                } else {
                    // turn off
                    if (mainModel.mainPedal.isConnected()) {
                        showSwitchZwiftModeFragment();
                        blockZwiftButtonUpdate = 90;
                        mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal, SRMService.set_Zwift_Mode(false));
                    }
                }
            }
            return false;
        });

        dualModeSwitch = view.findViewById(R.id.dualModeSwitch);
        // Checked means dual mode, that is, the right pedal is not single-sided, as updateViews
        // sets it.
        dualModeSwitch.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (dualModeSwitch.isChecked()) {
                    // turn off

                    AlertDialog.Builder builder = new AlertDialog.Builder(mainModel.mainActivity);
                    // Add the buttons
                    builder.setMessage(R.string.dual_mode_hint)
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    (dialog, id) -> {
                                        dialog.cancel();
                                        if (mainModel.mainPedal.isConnected()) {
                                            // The slave's serial is saved under a key made from
                                            // the fixed prefix plus the master's serial, so each
                                            // master keeps its own last partner. The master's
                                            // slave serial is then set to -1, the slave is
                                            // disconnected, and the views are refreshed.
                                            SharedPreferences sharedPref = mainModel.mainActivity.getPreferences(Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putString("last_connected_slavel_pedal_for_masterserial" + mainModel.mainPedal.deviceInformationService.serialNumber, Long.toString(mainModel.mainPedal.srmService.slaveSerial));
                                            editor.apply();

                                            mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal, SRMService.set_Slave_Serial(-1));
                                            mainModel.bluetoothLeService.disconnect(mainModel.slavePedal);
                                            updateViews();
                                        }

                                        // The hold and the unchecking happen even when the main
                                        // pedal is not connected. In that case the switch shows
                                        // off without any command being sent.
                                        blockdualModeSwitchUpdate = 90;

                                        dualModeSwitch.callOnClick();
                                        mainModel.mainActivity.runOnUiThread(() -> dualModeSwitch.setChecked(false));
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    (dialog, id) -> dialog.cancel());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getWindow().setBackgroundDrawableResource(R.color.black);
                    return true;
                } else {
                    // Turning on needs a connected main pedal; the second pedal is picked in the
                    // device list opened on OK. When the pedal is not connected, the listener
                    // returns false and the touch goes to the Switch's own handling.
                    if (mainModel.mainPedal.isConnected()) {
                        // turn on: ask and then open the device list to pick the second pedal
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainModel.mainActivity);
                        // Add the buttons
                        builder.setMessage(R.string.dual_mode_hint)
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.ok),
                                        (dialog, id) -> {
                                            dialog.cancel();

                                            Global.moveToFragment(PedalMainContainer.name, "DeviceList", DeviceListFragment.newInstance(PedalMainContainer.name, true), true);


                                        }
                                )
                                .setNegativeButton(getResources().getString(R.string.cancel),
                                        (dialog, id) -> dialog.cancel());
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        dialog.getWindow().setBackgroundDrawableResource(R.color.black);
                        return true;
                    }
                }
            }
            return false;
        });

        calibrateButton = view.findViewById(R.id.calibrateButton);
        // Starts a zero-offset calibration on every connected pedal. The results and the send
        // count are reset first. Any pending restore of the button is cancelled so it cannot
        // overwrite the new run's display.
        calibrateButton.setOnClickListener(view1 -> {
            calibrationResult.master = false;
            calibrationResult.slave = false;
            calibrateSendCount = 0;
            stopCalibrationTimer();
            showInfoFragment(getResources().getString(R.string.calibrate), getResources().getString(R.string.no_load));
            for (DeviceItem deviceItem : mainModel.getPedals()) {
                if (!deviceItem.isConnected()) {
                    continue;
                }
                // calibratedCount is reset only when at least one pedal is connected. With none
                // connected, the overlay stays up and no command is sent.
                calibrating = true;
                calibratedCount = 0;
                // After the loop this count equals the number of connected pedals; onReceive uses
                // it to decide whether one reply is enough.
                calibrateSendCount++;
                mainModel.bluetoothLeService.accessCyclingPowerServiceControlPointCharacteristic(deviceItem, CyclingPowerService.Start_Offset_Calibration(), 3);
            }
        });

        installationButton = view.findViewById(R.id.installationButton);
        // Switches to the installation view only when the model holds a pedal controller.
        installationButton.setOnClickListener(v -> {
            if (mainModel.pedal != null) {
                mainModel.pedal.goToControllerWithID(R.id.action_item2);
            }
        });

        // Each info button opens showDialog with its own key.
        infoDualModeButton = view.findViewById(R.id.infoDualModeButton);
        infoDualModeButton.setOnClickListener(v -> showDialog(DUAL_MODE_INFO_BUTTON));

        infoZCButton = view.findViewById(R.id.infoZCButton);
        infoZCButton.setOnClickListener(v -> showDialog(ZAM_INFO_BUTTON));

        infoSLMButton = view.findViewById(R.id.infoSLMButton);
        infoSLMButton.setOnClickListener(v -> showDialog(SLT_INFO_BUTTON));

        infoCalibrateButton = view.findViewById(R.id.infoCalibrateButton);
        infoCalibrateButton.setOnClickListener(v -> showDialog(ZERO_OFFSET_INFO_BUTTON));


        infoInstallationButton = view.findViewById(R.id.infoInstallationButton);
        infoInstallationButton.setOnClickListener(v -> showDialog(INSTALLATION_INFO_BUTTON));




        // The left pedal's views are appended after the right ones, which gives them index 1 in
        // each list.
        serialNumberTextView.add(view.findViewById(R.id.serNumLeftTextView));

        crankLengthTextView.add(view.findViewById(R.id.crankLengthLeftTextView));


        batteryImageView.add(view.findViewById(R.id.batteryLeftImageView));

        return view;
    }

    /**
     * Cancels the latest restore timer. Before the first result there is none, hence the null
     * check.
     */
    private void stopCalibrationTimer() {
        if (calibrateButtonTimer != null) {
            calibrateButtonTimer.cancel();
        }
    }

    /**
     * Cancelling here keeps the 5-second restore from running after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCalibrationTimer();
    }

    @Override
    public String getName() {
        return name;
    }

    /*
    ################################################################################################
    #       classes
    ################################################################################################
    */

    class PullFromDeviceItemsTask extends java.util.TimerTask {

        int deviceIndex = 1;

        @Override
        public void run() {
            // Visits each connected pedal and reads its GATT handle into a local variable.
            for (DeviceItem di : mainModel.getPedals()) {
                if (!di.isConnected()) {
                    continue;
                }
                BluetoothGatt bluetoothGatt = di.mBluetoothGatt;
            }
        }

    }
}
