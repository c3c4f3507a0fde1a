/*
 * Shows the diagnostic values of up to two pedals side by side and drives their firmware update.
 * Each per-pedal widget list holds the right (main) pedal's view at index 0 and the left (slave)
 * pedal's at index 1. This matches DeviceItem.getIndex(), so updateViews and the force broadcast
 * handler pick a side by that number. onResume registers mReceiver and the DFU progress listener
 * and asks the pedals for data, and onPause undoes both. An update is attempted on the main pedal
 * before the slave: updatePedal disconnects a pedal, startNordicDFU flashes it once it is gone,
 * and mDfuProgressListener then moves on to the slave pedal or calls finishUpdate. The shared
 * MainModel carries the pedals, the Bluetooth service and the blockInput flag that mutes the
 * buttons while a reset or update runs.
 */
package de.elvivan.XPower.controller;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivan.XPower.DFU.DfuService;
import de.elvivan.XPower.Model.DeviceData;
import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;
import de.elvivan.XPower.controller.Installation.LoadCalibGaugeFragment;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;
import de.elvivan.XPower.helper.Utility;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Fragment known as "PedalInfo"; the back key always returns to PedalMainContainer.
 */
public class PedalInfoContainer extends BaseFragment {

    /**
     * Every widget list below is cleared and refilled in onCreateView with two entries, right
     * pedal first, so get(0) and get(1) are only valid after the view has been created.
     */
    private final List<TextView> serialTextView = new ArrayList<>();
    private final List<TextView> fwVersionTextView = new ArrayList<>();
    private final List<TextView> hwVersionTextView = new ArrayList<>();

    private final List<TextView> temperatureTextView = new ArrayList<>();

    private final List<TextView> offsetTextView = new ArrayList<>();
    private final List<TextView> offsetCompTextView = new ArrayList<>();
    private final List<TextView> liveoffsetTextView = new ArrayList<>();
    private final List<TextView> sensitivityTextView = new ArrayList<>();

    private final List<TextView> offsetSecondBridgeTextView = new ArrayList<>();
    private final List<TextView> offsetCompSecondBridgeTextView = new ArrayList<>();
    private final List<TextView> liveoffsetSecondBridgeTextView = new ArrayList<>();
    private final List<TextView> sensitivitySecondBridgeTextView = new ArrayList<>();

    private final List<TextView> rssiTextView = new ArrayList<>();
    private final List<TextView> batteryTextView = new ArrayList<>();
    private final List<TextView> batteryMVTextView = new ArrayList<>();
    private final List<TextView> lifetime = new ArrayList<>();

    private final List<TextView> lifeAngleTextView = new ArrayList<>();
    private final List<TextView> referenceAngleTextView = new ArrayList<>();
    private final List<TextView> lastReferenceAngleTextView = new ArrayList<>();
    private final List<TextView> angleOffsetTextView = new ArrayList<>();

    private final List<TextView> tangForceTextView = new ArrayList<>();
    private final List<TextView> radForceTextView = new ArrayList<>();

    /**
     * Spinners whose listeners write the selected value straight back to the pedal; see
     * setupThresholdForceSpinner and setupMACThresholdSpinner.
     */
    private final List<Spinner> motionAssistedForceThresholdSpinner = new ArrayList<>();
    private final List<Spinner> macThresholdSpinner = new ArrayList<>();
    private final List<Button> loadCalibButton = new ArrayList<>();

    /**
     * Visible only while a pedal reports older firmware than the bundled one or a forced update
     * has been unlocked; updateViews decides this on every refresh.
     */
    private Button updateButton;

    private Button sendButton;
    /**
     * The DFU progress overlay, null while none is shown; startNordicDFU checks this for the left
     * pedal.
     */
    private PleaseWaitFragment pleasewaitFragment;
    /**
     * 0 while the main pedal is being flashed and 1 for the slave pedal; onDfuCompleted reads it
     * to decide whether the slave pedal comes next.
     */
    private int pedalIndexUpdating = 0;
    /**
     * Set after more than five taps on the firmware version labels; it keeps the update button
     * visible and makes the update button flash the main pedal even when its firmware is current.
     */
    private boolean forceFWUpdate = false; // Falls manuell gewünscht
    /**
     * One counter is shared by both labels and never reset, so taps on the left and right labels
     * add up.
     */
    private int clickCount = 0; // 5erClick zum Forcen FW Update

    /**
     * Replaced with a new ReadRSSITask by onResume and by enableReset(false).
     */
    private TimerTask task;

    /**
     * Running totals of the force samples currently held in the two lists below, one slot per
     * pedal index.
     */
    private float[] tangForceSum = new float[2];
    private float[] radForceSum = new float[2];

    /**
     * Newest sample first; once 60 samples are held the oldest is taken from the end, keeping each
     * list in step with its running total.
     */
    private LinkedList<Float>[] tangForceSumList = new LinkedList[2];
    private LinkedList<Float>[] radForceSumList = new LinkedList[2];
    /**
     * Number of force samples received per pedal since this fragment was created.
     */
    private int[] count = new int[2];
    /**
     * True after requestPedalData last subscribed to force notifications, false after it
     * unsubscribed.
     */
    private boolean forceDataEnabled = false;

    /**
     * Shared model singleton through which the pedals, the Bluetooth service, the broadcast
     * manager and the activity are reached.
     */
    private final MainModel mainModel = MainModel.getInstance();

    /**
     * Name returned by getName and passed to Global.moveToFragment when leaving this screen.
     */
    private static final String name = "PedalInfo";

    @Override
    public boolean onBackPressed() {
        // Navigates to the main pedal screen and reports the back press as handled.
        Global.moveToFragment(this.getName(), "Main", new PedalMainContainer(), true);
        return true;
    }

    /**
     * Setzt die Spinner für die Tangential-Force Threshold Auswahl
     */
    private void setupThresholdForceSpinner(Spinner motionAssistedForceThresholdSpinner) {
        // The spinner's side is found by comparing it with the first entry of its list, so this
        // must run only after the spinner has been added; the spinner at index 0 gives 0 and any
        // other gives 1.
        int deviceIndex = 0;
        if (!motionAssistedForceThresholdSpinner.equals(this.motionAssistedForceThresholdSpinner.get(0))) {
            deviceIndex = 1;
        }
        // Effectively final copy so the listener below can capture it.
        int finalDeviceIndex = deviceIndex;
        List<String> threshold = new ArrayList<String>();
        // Twenty entries "0" to "19", so a list position equals the threshold value and the stored
        // value can be used as the selection index directly.
        for (short j = 0; j < 20; j++) {
            threshold.add(Short.toString(j));
        }

        SelectionHighlightAdapter adapter = new SelectionHighlightAdapter(motionAssistedForceThresholdSpinner, mainModel.mainActivity, R.layout.spinnertext, threshold);
        adapter.setDropDownViewResource(R.layout.spinner_textview_align);

        motionAssistedForceThresholdSpinner.setAdapter(adapter);
        // Shows the pedal's current value before the listener is attached.
        motionAssistedForceThresholdSpinner.setSelection(mainModel.getPedal(deviceIndex).srmService.torque_threshold_for_cadence_detection);

        // Narrow drop-down width, given in pixels.
        motionAssistedForceThresholdSpinner.setDropDownWidth(75);

        motionAssistedForceThresholdSpinner.setEnabled(true);
        motionAssistedForceThresholdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value is sent only when the pedal is connected and has already reported its
                // own threshold, so a selection made before the pedal's value arrived is not
                // written to it.
                if (mainModel.getPedal(finalDeviceIndex).isConnected() && mainModel.getPedal(finalDeviceIndex).getDataReceived().contains(DeviceData.TorqueThreshold))
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.getPedal(finalDeviceIndex),
                            SRMService.setTorque_threshold_for_cadence_detection((short) position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Applies the stored value again through the list entry, which is the same spinner that
        // was passed in.
        this.motionAssistedForceThresholdSpinner.get(deviceIndex).setSelection(mainModel.getPedal(deviceIndex).srmService.torque_threshold_for_cadence_detection);
    }

    /**
     * Setzt die Spinner für die MAC-Threshold Auswahl
     */
    private void setupMACThresholdSpinner(Spinner spinner) {
        int deviceIndex = 0;
        // Same side detection as for the torque threshold: only the spinner stored at index 0
        // counts as the right pedal.
        if (!spinner.equals(macThresholdSpinner.get(0))) {
            deviceIndex = 1;
        }
        int finalDeviceIndex = deviceIndex;
        List<String> thresholds = new ArrayList<String>();
        // Ninety entries from "0.0" to "8.9" in steps of 0.1; position p stands for the device
        // value p * 100, so position 25 ("2.5") is sent as 2500 and a stored 2500 selects position
        // 25.
        for (short j = 0; j < 90; j++) {
            thresholds.add(Float.toString((float) (j / 10.0)));
        }
        SelectionHighlightAdapter adapter = new SelectionHighlightAdapter(spinner, mainModel.mainActivity, R.layout.spinnertext, thresholds);
        adapter.setDropDownViewResource(R.layout.spinner_textview_align);
        spinner.setAdapter(adapter);
        // Dividing by 100 turns the stored value back into a list position, as in the example
        // above.
        spinner.setSelection(Math.round(mainModel.getPedal(deviceIndex).srmService.motion_Assisted_Cadence_Threshold / 100));
        spinner.setDropDownWidth(75);

        spinner.setEnabled(true);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same guard as for the torque threshold: nothing is sent until the pedal is
                // connected and has reported its MAC threshold.
                if (mainModel.getPedal(finalDeviceIndex).isConnected() && mainModel.getPedal(finalDeviceIndex).getDataReceived().contains(DeviceData.MACThreshold))
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.getPedal(finalDeviceIndex), SRMService.setMotion_Assisted_Cadence_Threshold(position * 100));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Resetiert Pedale
     */
    private void enableReset(boolean enable) {
        // With true, sends the reset command to each connected pedal and blocks input; with false,
        // which mReceiver passes once a pedal's GATT services are discovered again, the block is
        // lifted.
        if (enable) {
            for (DeviceItem pedal : mainModel.getPedals()) {
                if (pedal.isConnected()) {
                    mainModel.blockInput = true;
                    // Pending commands for the pedal are dropped first so the reset is not queued
                    // behind them.
                    mainModel.bluetoothLeService.clearCommandQueue(pedal);
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(pedal, SRMService.reset_Pedal());
                    // Each pedal that got the command has its stored address cleared and its
                    // status set to reset.
                    pedal.address = "";
                    pedal.setStatus(DeviceItem.Status.reset);
                }
            }
        } else {
            mainModel.blockInput = false;
            task = new ReadRSSITask();
        }
    }

    /**
     * Schließt Pop-up zur Aktualisierung, disconnected etc.
     */
    private void finishUpdate() {
        // Marks both pedals disconnected and drops their GATT links, whichever one was being
        // updated, so both have to reconnect after an update ends by any path.
        mainModel.mainPedal.setStatus(DeviceItem.Status.disconnected);
        mainModel.mainPedal.setConnected(false);
        if (mainModel.mainPedal.mBluetoothGatt != null) {
            mainModel.mainPedal.mBluetoothGatt.disconnect();
        }
        mainModel.slavePedal.setStatus(DeviceItem.Status.disconnected);
        mainModel.slavePedal.setConnected(false);
        if (mainModel.slavePedal.mBluetoothGatt != null) {
            mainModel.slavePedal.mBluetoothGatt.disconnect();
        }
        // Resets the update state so that a later update starts again with the main pedal.
        pedalIndexUpdating = 0;
        mainModel.blockInput = false;
        // Undoes the keep-screen-on flag that startNordicDFU set.
        mainModel.mainActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        closeFWUpdateFragment();
    }

    /**
     * Texte für Hauptfenster
     */
    private void updateViews() {
        // Becomes true when any pedal with a known firmware version is older than the bundled one;
        // it decides the update button at the end.
        boolean statusFirmwareOutdated = false;
        Log.d("updateViews", "true");
        mainModel.mainPedal.isSingleSided();
        // Each pedal writes into the widgets at its own index, so only pedals returned by
        // getPedals are refreshed and the other column keeps its previous text.
        for (DeviceItem pedal : mainModel.getPedals()) {
            int index = pedal.getIndex();
            serialTextView.get(index).setText(pedal.deviceInformationService.serialNumber);
            fwVersionTextView.get(index).setText(pedal.deviceInformationService.fwVersion);
            String currentfwversion = getResources().getString(R.string.embeddedfirmwareversion);
            // Firmware versions are compared part by part as numbers. An empty version sorts
            // before any other and is excluded below, so a pedal that has not reported its version
            // does not make the update button appear.
            if (Global.compareVersions(pedal.deviceInformationService.fwVersion, currentfwversion) < 0) {
                if (!pedal.deviceInformationService.fwVersion.isEmpty()) {
                    statusFirmwareOutdated = true;
                }
            }
            hwVersionTextView.get(index).setText(pedal.deviceInformationService.hwVersion);
            offsetTextView.get(index).setText(Integer.toString(pedal.srmService.stored_offset));
            offsetCompTextView.get(index).setText(Integer.toString(pedal.srmService.stored_compensated_offset));
            // Stored compensated offsets rejected by Utility.isSRMOffsetInRange are shown in red,
            // all others in white.
            if (!Utility.isSRMOffsetInRange(pedal.srmService.stored_compensated_offset)) {
                offsetCompTextView.get(index).setTextColor(getResources().getColor(R.color.red, null));
            } else
                offsetCompTextView.get(index).setTextColor(getResources().getColor(R.color.white, null));
            liveoffsetTextView.get(index).setText(Integer.toString(pedal.srmService.instant_offset));
            // A live offset turns red when it fails the range check on its own or when
            // isSRMTemperatureCompensationInRange rejects it against the stored compensated
            // offset.
            if (!Utility.isSRMOffsetInRange(pedal.srmService.instant_offset) || !Utility.isSRMTemperatureCompensationInRange(pedal.srmService.instant_offset, pedal.srmService.stored_compensated_offset))

                liveoffsetTextView.get(index).setTextColor(getResources().getColor(R.color.red, null));
            else
                liveoffsetTextView.get(index).setTextColor(getResources().getColor(R.color.white, null));
            sensitivityTextView.get(index).setText(Integer.toString(pedal.srmService.sensitivity));
            offsetSecondBridgeTextView.get(index).setText(Integer.toString(pedal.srmService.second_bridge_stored_offset));
            offsetCompSecondBridgeTextView.get(index).setText(Integer.toString(pedal.srmService.second_bridge_stored_compensated_offset));
            if (!Utility.isSRMOffsetInRange(pedal.srmService.second_bridge_stored_compensated_offset)) {
                offsetCompSecondBridgeTextView.get(index).setTextColor(getResources().getColor(R.color.red, null));
            } else
                offsetCompSecondBridgeTextView.get(index).setTextColor(getResources().getColor(R.color.white, null));
            liveoffsetSecondBridgeTextView.get(index).setText(Integer.toString(pedal.srmService.second_bridge_instant_offset));
            // Same two checks for the second bridge's live offset.
            if (!Utility.isSRMOffsetInRange(pedal.srmService.second_bridge_instant_offset) || !Utility.isSRMTemperatureCompensationInRange(pedal.srmService.second_bridge_instant_offset, pedal.srmService.second_bridge_stored_compensated_offset))
                liveoffsetSecondBridgeTextView.get(index).setTextColor(getResources().getColor(R.color.red, null));
            else
                liveoffsetSecondBridgeTextView.get(index).setTextColor(getResources().getColor(R.color.white, null));
            sensitivitySecondBridgeTextView.get(index).setText(Integer.toString(pedal.srmService.second_brige_sensitivity));

            // The raw value is divided by 10, so 235 is shown as 23.5; at 100 or more the previous
            // text is left unchanged.
            double temperature = pedal.srmService.temperature / 10.0;
            if (temperature < 100) {
                String temperatureText = getResources().getString(R.string.celsius, temperature);
                temperatureTextView.get(index).setText(temperatureText);
            }
            // RSSI and battery level are formatted through string resources that take the number
            // as their argument.
            String rssi = getResources().getString(R.string.decibel, pedal.rssi);
            rssiTextView.get(index).setText(rssi);
            String batteryLevel = getResources().getString(R.string.percent, pedal.batteryService.batteryLevel);
            batteryTextView.get(index).setText(batteryLevel);
            batteryMVTextView.get(index).setText(Integer.toString(pedal.srmService.batteryVoltage));
            // The lifetime counter is converted to milliseconds for the relative time text, for
            // example 3600 becomes 3600000 ms.
            lifetime.get(index).setText(Global.getRelTimeString(pedal.srmService.lifetimeCounter * 1000, false, false));
            lifeAngleTextView.get(index).setText(Integer.toString(pedal.srmService.current_angle));
            referenceAngleTextView.get(index).setText(Integer.toString(pedal.srmService.stored_mounting_angle));
            // This row shows the pedal's slavePedalOffset rather than a stored SRM value.
            lastReferenceAngleTextView.get(index).setText(Integer.toString(pedal.slavePedalOffset));
            // A right pedal whose offset is not 180 uses the primary colour, a left pedal whose
            // offset is not 0 turns yellow, and a pedal at its expected value is white; a right
            // pedal at 175 is coloured, one at 180 is white.
            if (pedal.isRightPedal() && pedal.slavePedalOffset != 180)
                lastReferenceAngleTextView.get(index).setTextColor(getResources().getColor(R.color.colorPrimary, null));
            else if (!pedal.isRightPedal() && pedal.slavePedalOffset != 0)
                lastReferenceAngleTextView.get(index).setTextColor(Color.YELLOW); // Reference 0°
            else
                lastReferenceAngleTextView.get(index).setTextColor(getResources().getColor(R.color.white, null));
            // The raw offset is divided by 10, so 25 is shown as 2.5.
            angleOffsetTextView.get(index).setText(Float.toString(pedal.srmService.mountingAngleOffset / 10f));
            // Spinners follow the pedal's value only when they are not focused and the pedal has
            // reported that value, so a choice in progress is not overwritten by a refresh.
            if (!macThresholdSpinner.get(index).isFocused() && pedal.getDataReceived().contains(DeviceData.MACThreshold))
                macThresholdSpinner.get(index).setSelection(pedal.srmService.motion_Assisted_Cadence_Threshold / 100);
            if (!motionAssistedForceThresholdSpinner.get(index).isFocused() && pedal.getDataReceived().contains(DeviceData.TorqueThreshold))
                motionAssistedForceThresholdSpinner.get(index).setSelection(pedal.srmService.torque_threshold_for_cadence_detection);
        }
        // Hidden only when no pedal is outdated and no forced update was unlocked.
        updateButton.setVisibility((!statusFirmwareOutdated && !forceFWUpdate) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from unregistering is swallowed, because onPause normally has
            // unregistered the same receiver already.
            mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        // Switches the force notifications off while the screen is not shown.
        requestPedalData(false);
        // Unregister Reciever for NordicDFU
        DfuServiceListenerHelper.unregisterProgressListener(mainModel.mainActivity, mDfuProgressListener);
        super.onPause();
    }

    @Override
    public void onResume() {

        // Listens for new data, connection changes, discovered GATT services and instant
        // dual-force samples; mReceiver acts only on the last two.
        IntentFilter intentFilter = new IntentFilter("de.elvivan.ExactApp.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("de.elvivan.ExactApp.model.deviceItem.CONNECTED_CHANGED");
        intentFilter.addAction("de.elvivan.ExactApp.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_Dual_Force_SEND");

        mainModel.localBroadcastManager.registerReceiver(mReceiver, intentFilter);

        // Clears update state left by an earlier visit before anything else runs.
        pedalIndexUpdating = 0;
        mainModel.blockInput = false;
        // Reads the two SRM characteristics of connected pedals and subscribes to force
        // notifications before the views are first filled.
        requestPedalData(true);
        task = new ReadRSSITask();
        updateViews();

        // NordicDFU registrieren
        DfuServiceListenerHelper.registerProgressListener(mainModel.mainActivity, mDfuProgressListener);

        // A pedal still advertising in DFU mode continues its interrupted update
        if (mainModel.mainPedal.deviceName.toLowerCase().contains("dfu")) {
            pedalIndexUpdating = 0;
            startNordicDFU(mainModel.mainPedal);
        } else if (mainModel.slavePedal.deviceName.toLowerCase().contains("dfu")) {
            pedalIndexUpdating = 1;
            startNordicDFU(mainModel.slavePedal);
        }
        super.onResume();
    }

    /**
     * Fordert Pedaldaten an
     */
    private void requestPedalData(boolean enable) {
        // Force notifications are switched on or off for every pedal, connected or not, while the
        // two one-off reads go only to connected pedals.
        mainModel.mainPedal.isSingleSided();
        for (DeviceItem pedal : mainModel.getPedals()) {
            if (pedal.isConnected()) {
                // Two one-time reads of SRM characteristics, identified by their UUID strings.
                mainModel.bluetoothLeService.readCharacteristic(pedal, SRMService.UUID, "7F510005-1B15-11E5-B60B-1697F925EC7B");
                mainModel.bluetoothLeService.readCharacteristic(pedal, SRMService.UUID, "7F510017-1B15-11E5-B60B-1697F925EC7B");
            }
            // Enabling also asks Android for high connection priority when a GATT link exists,
            // which shortens the connection interval for the force stream.
            if (enable) {
                forceDataEnabled = true;
                mainModel.bluetoothLeService.subscribeCharacteristic(pedal, SRMService.UUID, "7F510019-1B15-11E5-B60B-1697F925EC7B", true);
                if (pedal.mBluetoothGatt != null) {
                    pedal.mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            } else {
                forceDataEnabled = false;
                mainModel.bluetoothLeService.subscribeCharacteristic(pedal, SRMService.UUID, "7F510019-1B15-11E5-B60B-1697F925EC7B", false);
            }
        }
    }


    /**
     * Zeigt das Fortschritts-Pop-up für das Nordic-DFU Firmware Update
     */
    private void showFWUpdateFragment() {
        // Always creates a new overlay; callers that may already have one must check
        // pleasewaitFragment first, as startNordicDFU does for the left pedal.
        pleasewaitFragment = new PleaseWaitFragment();
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, pleasewaitFragment).commit();
        String pedalString = mainModel.mainActivity.getResources().getString(R.string.right_pedal);
        // The text names the right pedal; startNordicDFU replaces it when the left pedal is
        // flashed.
        pleasewaitFragment.setActivityText(mainModel.mainActivity.getResources().getString(R.string.fwUpdating) + " " + pedalString);
        pleasewaitFragment.setPercentageText("0 %");
    }

    private void closeFWUpdateFragment() {
        // Any exception from the removal is swallowed and the reference is cleared either way, so
        // the next startNordicDFU shows a fresh overlay.
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(pleasewaitFragment).commit();
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        pleasewaitFragment = null;
    }

    /**
     * Flashes the pedal at pedal.getAddress(); progress and the outcome arrive later through
     * mDfuProgressListener, which onResume registers.
     */
    private void startNordicDFU(DeviceItem pedal) {
        // dfu init

        mainModel.mainActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Marks the pedal as updating, which also makes ReadRSSITask skip its RSSI reads.
        pedal.setStatus(DeviceItem.Status.fwupdate);

        // wait 1 sec.
        try {
            // Blocks the calling thread for one second before the overlay is shown and the service
            // is started.
            Thread.sleep(1000);
        } catch (InterruptedException e) {

        }
        // The right pedal always gets a new overlay, while the left pedal reuses one still open
        // from the right pedal's update.
        if (pedal.isRightPedal()){
            showFWUpdateFragment();
        } else {
            if (pleasewaitFragment == null) {
                showFWUpdateFragment();
            }
            // Starts from the pedal's device name; a name containing the left device name is
            // replaced by the left-pedal label from the resources.
            String pedalString = pedal.getDeviceName();
            // Translate name
            if (pedalString.contains(mainModel.mainActivity.getResources().getString(R.string.leftDeviceName))) {
                pedalString = mainModel.mainActivity.getResources().getString(R.string.left_pedal);
            }
            pleasewaitFragment.setActivityText(mainModel.mainActivity.getResources().getString(R.string.fwUpdating) + " " + pedalString);
            pleasewaitFragment.setPercentageText("0 %");
        }

        // Keeps the existing bond so the pedal stays paired after flashing.
        final DfuServiceInitiator starter = new DfuServiceInitiator(pedal.getAddress())
                .setDeviceName(pedal.deviceName)
                .setKeepBond(true);

        // On Android Oreo or newer, create ne notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            DfuServiceInitiator.createDfuNotificationChannel(mainModel.mainActivity);

        }

        // If you want to have experimental buttonless DFU feature supported call additionally:
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // Gives the pedal 5000 ms to reboot during the DFU process.
        starter.setRebootTime(5000);
        // The firmware package comes from a raw resource bundled with the app.
        starter.setZip(R.raw.xpower_firmware_revision_1_5_5);

        // Only the application part of the package is sent.
        starter.setScope(DfuServiceInitiator.SCOPE_APPLICATION);
        // Starts DfuService in the background; this method returns without waiting for the result.
        starter.start(mainModel.mainActivity, DfuService.class);
    }


    /**
     * Handles Bluetooth broadcasts while registered, from onResume until onPause.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Counts force broadcasts so that a full refresh runs only on every 501st one.
        int updateCounter = 0;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Once a pedal's services are known again, for example after a reset, data is
            // requested anew and the input block lifted.
            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                requestPedalData(true);
                enableReset(false);
            }

            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_Dual_Force_SEND")) {
                int deviceIndex;
                // Nothing is accumulated until onCreateView has filled the widget lists.
                if (!tangForceTextView.isEmpty()) {
                    // The pedal index defaults to 0 and must be 0 or 1 to fit the two-slot arrays.
                    deviceIndex = intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", 0);
                    // Both lists of a pedal are created together on its first sample.
                    if (tangForceSumList[deviceIndex] == null) { // Initialisation of the LinkedLists
                        tangForceSumList[deviceIndex] = new LinkedList<Float>();
                        radForceSumList[deviceIndex] = new LinkedList<Float>();
                    }
                    tangForceSumList[deviceIndex].addFirst(intent.getFloatExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Tangential_Force", 0));
                    radForceSumList[deviceIndex].addFirst(intent.getFloatExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Radial_Force", 0));
                    // Running sums are kept beside the lists so each average takes one division
                    // instead of a pass over the samples.
                    tangForceSum[deviceIndex] = tangForceSum[deviceIndex] + intent.getFloatExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Tangential_Force", 0);
                    radForceSum[deviceIndex] = radForceSum[deviceIndex] + intent.getFloatExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Radial_Force", 0);
                    count[deviceIndex] = count[deviceIndex] + 1;
                    // moving average over the last 60 samples
                    if (radForceSumList[deviceIndex].size() >= 60) {
                        // The 60th sample shows the first average, and removing the oldest right
                        // after leaves 59, so every later sample again averages 60; with all
                        // samples at 12.5 N the sum is 750 and the text reads 12 N, since the cast
                        // truncates.
                        tangForceTextView.get(deviceIndex).setText((int) (tangForceSum[deviceIndex] / radForceSumList[deviceIndex].size()) + " N");
                        radForceTextView.get(deviceIndex).setText((int) (radForceSum[deviceIndex] / radForceSumList[deviceIndex].size()) + " N");

                        // Subtracts the sample leaving the window so each sum matches its list.
                        tangForceSum[deviceIndex] = tangForceSum[deviceIndex] - tangForceSumList[deviceIndex].pollLast();
                        radForceSum[deviceIndex] = radForceSum[deviceIndex] - radForceSumList[deviceIndex].pollLast();
                    }
                }
                // The counter also advances while no views exist; updateViews is skipped until the
                // version widgets are there.
                if (++updateCounter > 500) {
                    if (!fwVersionTextView.isEmpty()) {
                        updateViews();
                    }
                    updateCounter = 0;
                }
            }
        }
    };


    /**
     * Progress-Listener NordicDFU
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        // Last progress reported; onDfuCompleted treats an update as good only if this reached
        // 100.
        private int percent;

        @Override
        public void onDeviceConnecting(String deviceAddress) {

            Log.d("onDeviceConnecting:", deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.d("onDfuProcessStarting:", deviceAddress);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.d("DFU Error:", message);
            // Ends the update for both pedals, then shows the failure text followed by the
            // library's message.
            finishUpdate(); // pedalUpload not completed
            AlertDialog.Builder builder = new AlertDialog.Builder(mainModel.mainActivity)
                    .setMessage(getString(R.string.updatingFailed) + message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            super.onError(deviceAddress, error, errorType, message);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log.d("onDeviceDisconnected:", deviceAddress);
            super.onDeviceDisconnected(deviceAddress);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.d("onFirmwareValidating:", deviceAddress);

            super.onFirmwareValidating(deviceAddress);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.d("onDfuAborted:", deviceAddress);
            // An aborted update ends the whole sequence; the slave pedal is not attempted.
            finishUpdate(); // pedalUpload not completed
            super.onDfuAborted(deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.d("onDfuCompleted:", deviceAddress);
            // A completion without 100 % progress is reported as a problem and ends the update.
            if (percent == 100) {
                String embedded_firmwareversion = getResources().getString(R.string.embeddedfirmwareversion);
                // after the main pedal, continue with the slave pedal if it is outdated or the update is forced
                if (pedalIndexUpdating == 0 && ((Global.compareVersions(mainModel.slavePedal.deviceInformationService.fwVersion, embedded_firmwareversion) < 0 && mainModel.slavePedal.isConnected())
                        || forceFWUpdate)) {
                    // One-second pause on the callback's thread before the slave pedal is
                    // disconnected.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // Connection is checked again because forceFWUpdate alone can lead here while
                    // the slave pedal is absent.
                    if (mainModel.slavePedal.isConnected()) {
                        updatePedal(1);
                    } else {
                        finishUpdate();
                    }
                } else {
                    finishUpdate();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainModel.mainActivity)
                        .setMessage(R.string.updateProblem)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                finishUpdate();
            }
            super.onDfuCompleted(deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            this.percent = percent;
            String progress_txt = getResources().getString(R.string.percent, percent);
            // Needs pleasewaitFragment to be set, which startNordicDFU does before starting the
            // service.
            pleasewaitFragment.setPercentageText(progress_txt);
            Log.d("Progress:", Integer.toString(percent));
        }
    };


    /**
     * UpdateButton Pedal
     */
    private void updatePedal(int pedalIndex) {
        // Records which pedal is flashed, blocks input, marks it as updating, waits for its
        // disconnect through a one-off receiver and then asks the Bluetooth service to disconnect
        // it.
        pedalIndexUpdating = pedalIndex;
        mainModel.blockInput = true;
        // Characteristic-read broadcasts are delivered here too but ignored; only a disconnect
        // starts the DFU.
        IntentFilter intentFilter = new IntentFilter("de.elvivan.ExactApp.bluetooth.le.ON_CHARACTERISTIC_READ");
        intentFilter.addAction("de.elvivan.ExactApp.bluetooth.le.ACTION_GATT_DISCONNECTED");
        // the DFU starts once the pedal has disconnected
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The handler does not check which pedal disconnected, so the first disconnect
                // broadcast after registration starts the DFU for pedalIndex.
                if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                    // Unregistering first keeps a later disconnect from starting the DFU a second
                    // time.
                    mainModel.localBroadcastManager.unregisterReceiver(this);
                    startNordicDFU(mainModel.getPedal(pedalIndex));
                }
            }

        };
        mainModel.getPedal(pedalIndexUpdating).setStatus(DeviceItem.Status.fwupdate);
        // Registered before the disconnect is requested so the resulting broadcast cannot be
        // missed.
        mainModel.localBroadcastManager.registerReceiver(mReceiver, intentFilter);
        mainModel.bluetoothLeService.disconnect(mainModel.getPedal(pedalIndexUpdating));
    }


    /**
     * Builds the screen: click handlers first, then the right and left pedal columns, then the
     * buttons and the expert-mode section.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // onclick Listeners ausgelagert

        View.OnClickListener updateListener = v -> {

            // A pedal that has reported a battery level below 30 stops the update and shows a
            // charging prompt; a pedal with no reported level does not.
            if (mainModel.mainPedal.getDataReceived().contains(DeviceData.BatteryLevel) && mainModel.mainPedal.srmService.batteryLevel < 30 ||
                (mainModel.slavePedal.getDataReceived().contains(DeviceData.BatteryLevel)) && mainModel.slavePedal.srmService.batteryLevel < 30) {
                ImportantInfoFragment importantInfoFragment = new ImportantInfoFragment();
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, importantInfoFragment).commit();
                importantInfoFragment.setActivityText(mainModel.mainActivity.getResources().getString(R.string.pleaseChargePedals));
                importantInfoFragment.enableButton();
            } else {

                // Does nothing while a reset or another update holds blockInput.
                if (!mainModel.blockInput) {
                    String currentfwversion = getResources().getString(R.string.embeddedfirmwareversion);

                    // Needs the main pedal plus either the slave pedal or a single-sided setup;
                    // the main pedal is flashed when outdated or forced, otherwise the slave when
                    // outdated, and with both current nothing happens.
                    if (mainModel.mainPedal.isConnected() && (mainModel.slavePedal.isConnected() || mainModel.mainPedal.isSingleSided())) {
                        if ((Global.compareVersions(mainModel.mainPedal.deviceInformationService.fwVersion, currentfwversion) < 0) || forceFWUpdate)
                            updatePedal(0);
                        else if (Global.compareVersions(mainModel.slavePedal.deviceInformationService.fwVersion, currentfwversion) < 0)
                            updatePedal(1);

                    } else {
                        ImportantInfoFragment importantInfoFragment = new ImportantInfoFragment();
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, importantInfoFragment).commit();
                        importantInfoFragment.setActivityText(mainModel.mainActivity.getResources().getString(R.string.both_pedals_connected));
                        importantInfoFragment.enableButton();
                    }
                }
            }
        };

        // Central Email Click
        View.OnClickListener sendLogListener = v -> {
            // The report lists for each pedal its serial, firmware and hardware versions, offsets
            // of both bridges, temperature, sensitivities, crank length, RSSI and battery level.
            if (!mainModel.blockInput) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"logs@vendor.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "LogData XPower App");

                StringBuilder stringBuilder = new StringBuilder();

                for (DeviceItem pedal : mainModel.getPedals()) {
                    int index = pedal.getIndex();
                    // Index 0 is labelled the right pedal and index 1 the left.
                    stringBuilder.append(index == 0 ? "right Pedal" : "left Pedal");
                    stringBuilder.append("\n");
                    stringBuilder.append("SerialNumber:").append(pedal.deviceInformationService.serialNumber).append("\n");
                    stringBuilder.append("FW:").append(pedal.deviceInformationService.fwVersion).append("\n");
                    stringBuilder.append("HW:").append(pedal.deviceInformationService.hwVersion).append("\n");
                    stringBuilder.append("LifetimeCounter:").append(pedal.srmService.lifetimeCounter).append("\n");
                    stringBuilder.append("Stored Offset:").append(pedal.srmService.stored_offset).append("\n");
                    stringBuilder.append("Stored Compensated Offset:").append(pedal.srmService.stored_compensated_offset).append("\n");
                    stringBuilder.append("Offset:").append(pedal.srmService.instant_offset).append("\n");
                    stringBuilder.append("Stored Offset 2:").append(pedal.srmService.second_bridge_stored_offset).append("\n");
                    stringBuilder.append("Stored Compensated Offset 2:").append(pedal.srmService.second_bridge_stored_compensated_offset).append("\n");
                    stringBuilder.append("Offset 2:").append(pedal.srmService.second_bridge_instant_offset).append("\n");
                    double temperature = pedal.srmService.temperature / 10.0;
                    stringBuilder.append("Temperature:").append(getResources().getString(R.string.celsius, temperature)).append("\n");
                    // Only the main pedal's entry carries the slave serial.
                    if (index == 0) {
                        stringBuilder.append("SlaveSerial:").append(pedal.srmService.slaveSerial).append("\n");
                    }
                    stringBuilder.append("Sensitivity:").append(Long.toString(pedal.srmService.sensitivity)).append("\n");
                    stringBuilder.append("Sensitivity 2:").append(Long.toString(pedal.srmService.second_brige_sensitivity)).append("\n");
                    stringBuilder.append("Zwift Mode:").append(pedal.srmService.zwiftMode).append("\n");
                    stringBuilder.append("CrankLength:").append(pedal.getCrankLength()).append("\n");
                    stringBuilder.append("RSSI:").append(getResources().getString(R.string.decibel, pedal.rssi)).append("\n");
                    stringBuilder.append("Battery Level:").append(getResources().getString(R.string.percent, pedal.batteryService.batteryLevel)).append("\n");
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                try {

                    //disable big logo displayed in activity if device height is lower
                    if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 700) {
                        mainModel.logoLayout.setVisibility(View.GONE);
                    }

                    // The pedal layout is hidden before switching to SendLogFragment.
                    mainModel.pedalLayout.setVisibility(View.GONE);
                    SendLogFragment sendLogFragment = new SendLogFragment("");
                    Global.moveToFragment(this.getName(), sendLogFragment.getName(), sendLogFragment, true);
                } catch (ActivityNotFoundException ex) {
                    // Shown when an ActivityNotFoundException is thrown inside the try block.
                    Toast.makeText(mainModel.mainActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        };


        // Inflated without attaching; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_pedal_info_container, container, false);

        // all values for right/ single pedal

        serialTextView.clear();
        // Each list is cleared before the right pedal's widget is added, because the lists outlive
        // the view and a recreated view would otherwise append after stale entries.
        serialTextView.add(view.findViewById(R.id.serialRightTextView));

        fwVersionTextView.clear();
        fwVersionTextView.add(view.findViewById(R.id.fwVersionRightTextView));

        hwVersionTextView.clear();
        hwVersionTextView.add(view.findViewById(R.id.hwVersionRightTextView));

        temperatureTextView.clear();
        temperatureTextView.add(view.findViewById(R.id.temperatureRightTextView));

        offsetTextView.clear();
        offsetTextView.add(view.findViewById(R.id.offsetRightTextView));
        offsetCompTextView.clear();
        offsetCompTextView.add(view.findViewById(R.id.offsetCompRightTextView));
        liveoffsetTextView.clear();
        liveoffsetTextView.add(view.findViewById(R.id.liveoffsetRightTextView));
        sensitivityTextView.clear();
        sensitivityTextView.add(view.findViewById(R.id.sensitivityRightTextView));

        offsetSecondBridgeTextView.clear();
        offsetSecondBridgeTextView.add(view.findViewById(R.id.offsetSecondBridgeRightTextView));
        offsetCompSecondBridgeTextView.clear();
        offsetCompSecondBridgeTextView.add(view.findViewById(R.id.offsetCompSecondBridgeRightTextView));
        liveoffsetSecondBridgeTextView.clear();
        liveoffsetSecondBridgeTextView.add(view.findViewById(R.id.liveoffsetSecondBridgeRightTextView));
        sensitivitySecondBridgeTextView.clear();
        sensitivitySecondBridgeTextView.add(view.findViewById(R.id.sensitivitySecondBridgeRightTextView));

        rssiTextView.clear();
        rssiTextView.add(view.findViewById(R.id.rssiRightTextView));

        batteryTextView.clear();
        batteryTextView.add(view.findViewById(R.id.batteryRightTextView));

        batteryMVTextView.clear();
        batteryMVTextView.add(view.findViewById(R.id.batteryMVRightTextView));

        lifetime.clear();
        lifetime.add(view.findViewById(R.id.lifetimeRightTextView));

        lifeAngleTextView.clear();
        lifeAngleTextView.add(view.findViewById(R.id.liveAngleRightTextView));

        angleOffsetTextView.clear();
        angleOffsetTextView.add(view.findViewById(R.id.angleOffsetRightTextView));

        referenceAngleTextView.clear();
        referenceAngleTextView.add(view.findViewById(R.id.referenceAngleRightTextView));

        lastReferenceAngleTextView.clear();
        lastReferenceAngleTextView.add(view.findViewById(R.id.lastReferenceAngleRightTextView));

        tangForceTextView.clear();
        tangForceTextView.add(view.findViewById(R.id.tangForceRightTextView));

        radForceTextView.clear();
        radForceTextView.add(view.findViewById(R.id.radForceRightTextView));

        motionAssistedForceThresholdSpinner.clear();
        motionAssistedForceThresholdSpinner.add(view.findViewById(R.id.motionAssistedForceThresholdRightTextView));
        // Setup has to follow the add because the side is found through get(0).
        setupThresholdForceSpinner(motionAssistedForceThresholdSpinner.get(0));

        macThresholdSpinner.clear();
        macThresholdSpinner.add(view.findViewById(R.id.macThresholdRightTextView));
        setupMACThresholdSpinner(macThresholdSpinner.get(0));


        loadCalibButton.clear();
        loadCalibButton.add(view.findViewById(R.id.loadCalibRightButton));
        // Opens the load calibration overlay for the main pedal.
        loadCalibButton.get(0).setOnClickListener(v -> {
            LoadCalibGaugeFragment c = LoadCalibGaugeFragment.newInstance(mainModel.mainPedal, false);
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, c).commit();
        });

        // all values for left pedal
        serialTextView.add(view.findViewById(R.id.serialLeftTextView));

        fwVersionTextView.add(view.findViewById(R.id.fwVersionLeftTextView));

        // Both labels feed one shared counter; the sixth tap in total unlocks forced updates,
        // which show on the next updateViews.
        fwVersionTextView.get(0).setOnClickListener(v -> {
            clickCount++;
            if (clickCount > 5) {
                forceFWUpdate = true;
            }
        });
        fwVersionTextView.get(1).setOnClickListener(v -> {
            clickCount++;
            if (clickCount > 5) {
                forceFWUpdate = true;
            }
        });

        hwVersionTextView.add(view.findViewById(R.id.hwVersionLeftTextView));

        temperatureTextView.add(view.findViewById(R.id.temperatureLeftTextView));

        offsetTextView.add(view.findViewById(R.id.offsetLeftTextView));
        offsetCompTextView.add(view.findViewById(R.id.offsetCompLeftTextView));
        liveoffsetTextView.add(view.findViewById(R.id.liveoffsetLeftTextView));
        sensitivityTextView.add(view.findViewById(R.id.sensitivityLeftTextView));

        offsetSecondBridgeTextView.add(view.findViewById(R.id.offsetSecondBridgeLeftTextView));
        offsetCompSecondBridgeTextView.add(view.findViewById(R.id.offsetCompSecondBridgeLeftTextView));
        liveoffsetSecondBridgeTextView.add(view.findViewById(R.id.liveoffsetSecondBridgeLeftTextView));
        sensitivitySecondBridgeTextView.add(view.findViewById(R.id.sensitivitySecondBridgeLeftTextView));

        rssiTextView.add(view.findViewById(R.id.rssiLeftTextView));

        batteryTextView.add(view.findViewById(R.id.batteryLeftTextView));

        batteryMVTextView.add(view.findViewById(R.id.batteryMVLeftTextView));

        lifetime.add(view.findViewById(R.id.lifetimeLeftTextView));

        lifeAngleTextView.add(view.findViewById(R.id.liveAngleLeftTextView));

        angleOffsetTextView.add(view.findViewById(R.id.angleOffsetLeftTextView));

        referenceAngleTextView.add(view.findViewById(R.id.referenceAngleLeftTextView));

        lastReferenceAngleTextView.add(view.findViewById(R.id.lastReferenceAngleLeftTextView));

        tangForceTextView.add(view.findViewById(R.id.tangForceLeftTextView));

        radForceTextView.add(view.findViewById(R.id.radForceLeftTextView));

        motionAssistedForceThresholdSpinner.add(view.findViewById(R.id.motionAssistedForceThresholdLeftTextView));
        setupThresholdForceSpinner(motionAssistedForceThresholdSpinner.get(1));

        macThresholdSpinner.add(view.findViewById(R.id.macForceThresholdLeftTextView));
        setupMACThresholdSpinner(macThresholdSpinner.get(1));

        loadCalibButton.add(view.findViewById(R.id.loadCalibLeftButton));
        // Opens the load calibration overlay for the slave pedal.
        loadCalibButton.get(1).setOnClickListener(v -> {
            LoadCalibGaugeFragment c = LoadCalibGaugeFragment.newInstance(mainModel.slavePedal, false);
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, c).commit();
        });

        // all buttons and other stuff
        updateButton = view.findViewById(R.id.fwUpdateButton);
        updateButton.setOnClickListener(updateListener);

        sendButton = view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(sendLogListener);

        Button resetButton = view.findViewById(R.id.resetButton);
        // Resets every connected pedal at once; see enableReset.
        resetButton.setOnClickListener(v -> enableReset(true));

        // The expert-mode section stays visible only when the activity's "torque_Mode" preference
        // is true; it defaults to false.
        SharedPreferences settings = mainModel.mainActivity.getPreferences(Context.MODE_PRIVATE);
        boolean newAdvancedSettingsVisible = settings.getBoolean("torque_Mode", false);
        if (!newAdvancedSettingsVisible) {
            LinearLayout expertModeLinearLayout = view.findViewById(R.id.expertModeLinearLayout);
            expertModeLinearLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reads RSSI for each connected pedal with a GATT link and a Bluetooth service, but not while
     * either pedal is updating firmware.
     */
    class ReadRSSITask extends TimerTask {
        int deviceIndex = 1;

        @Override
        public void run() {
            if (!(mainModel.mainPedal.isFWUpdating() || mainModel.slavePedal.isFWUpdating())) {
                for (DeviceItem pedal : mainModel.getPedals()) {
                    if (pedal.isConnected() && pedal.mBluetoothGatt != null && mainModel.bluetoothLeService != null) {
                        mainModel.bluetoothLeService.readRemoteRssi(pedal);
                    }
                }
            }
        }
    }

    /**
     * Array adapter for the threshold spinners that marks the spinner's current selection in its
     * drop-down list.
     */
    class SelectionHighlightAdapter extends ArrayAdapter<String> {
        private List<String> items;
        private Spinner spinner;

        SelectionHighlightAdapter(Spinner spinner, Context context, int resource, List<String> items) {
            super(context, resource, items);
            this.items = items;
            this.spinner = spinner;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so rows that are
            // not selected never carry the highlight colours of an earlier use.
            View row = LayoutInflater.from(mainModel.mainActivity).inflate(R.layout.spinner_textview_align, null);
            TextView textView = row.findViewById(R.id.spinnertext1);
            textView.setText(items.get(position));
            // highlight the currently selected entry
            if (position == this.spinner.getSelectedItemPosition()) {
                // From Android M on the theme-aware getColor overload is used; older versions use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    row.setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
                    textView.setTextColor(getResources().getColor(R.color.white, null));
                } else {
                    row.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    textView.setTextColor(getResources().getColor(R.color.white));
                }
            }
            return row;
        }
    }
}
