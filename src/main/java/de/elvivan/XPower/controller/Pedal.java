/*
 * Manages the right and left pedals over Bluetooth LE: it shows each pedal's connection state,
 * reconnects and scans for the pedals, requests their settings, and switches child screens from a
 * bottom navigation bar. onCreateView builds both pedal rows, registers a local broadcast receiver
 * and starts two timers. Every 2 s the first timer repaints the status on the UI thread and runs
 * the connection logic. Every 10 s the second reads RSSI and resets each connected pedal's standby
 * timer. Data loading is chained: discovered services trigger the firmware reads, a received
 * firmware version triggers the full settings request, and the 2 s tick repeats that request until
 * a pedal counts as read. All pedal state lives in the MainModel singleton, which the timer
 * threads and the main thread both read and write.
 */
package de.elvivan.XPower.controller;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.elvivan.XPower.Model.BatteryService;
import de.elvivan.XPower.Model.CyclingPowerService;
import de.elvivan.XPower.Model.DeviceData;
import de.elvivan.XPower.Model.DeviceInformationService;
import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;
import de.elvivan.XPower.controller.Installation.Welcome;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Pedal extends BaseFragment {

    public static final String name = "Pedal";
    /**
     * Broadcast action that makes this fragment select the bottom navigation item whose id is in
     * the int extra "id"; it is registered in onCreateView.
     */
    public static final String On_Change_Controller = "de.elvivan.ExactApp.model.DeviceItem.On_Change_Controller";


    /**
     * Per-pedal views filled in onCreateView, with index 0 for the right pedal and index 1 for the
     * left one; checkDeviceConnected addresses them by DeviceItem.getIndex().
     */
    private final List<ImageView> pedalImageView = new ArrayList<>();
    private final List<TextView> statusTextView = new ArrayList<>();
    private final List<TextView> pedalTextView = new ArrayList<>();

    private boolean discoveryStartedButNotConfirmed = false;
    /**
     * Counts the outdated-firmware notices shown; connectDevice shows one only while this is below
     * 1 and never resets it, so each fragment instance shows at most one.
     */
    private int messageCount = 0;

    BottomNavigationView bottomNavigationView;

    /**
     * Counts eligible ticks of the discovery branch in connectDevice. Starting at 5 lets the first
     * eligible tick (5 to 6, above 5) start a scan at once. After that it is reset to 0, so the
     * next scan needs six more eligible ticks, about 12 s at the 2 s period.
     */
    private int isDiscoveringCounter = 5;
    /**
     * Shared by both pedals in requestPedalInfo: each tick it drops once per pedal whose
     * isDataRequested is set, and at 0 or below that flag is cleared so the round is sent again.
     * From 4, a single waiting pedal is retried after four ticks; with two pedals waiting it runs
     * down about twice as fast.
     */
    private int isDataRequestedCounter = 4;


    /**
     * Child screen currently shown; its name is passed as the source to Global.moveToFragment on
     * the next switch.
     */
    private BaseFragment curFragment = null;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Raised by each scan start in connectDevice, lowered but never below 0 while a pedal
     * connects, the main pedal is unread or both pedals are connected, and set to 0 in cleanUp; it
     * only gates the log line in onScanResult.
     */
    private int scanCounter = 0;
    /**
     * Null when Bluetooth was off at view creation; connectDevice fetches it again before
     * scanning, and cleanUp nulls it after stopping the scan.
     */
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private ArrayList filters;
    private Timer checkConnectDeviceTimer;
    private Timer keepAliveTimer;

    /**
     * Set to this in onCreateView; connectDevice uses it to get the fragment manager when it
     * switches to the firmware update screen.
     */
    private Fragment frag;

    private MainModel mainModel;
    /**
     * Posts UI work from the timer thread onto the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Collects advertised devices into mainModel.deviceItemList; connectDevice later matches them
     * against the expected pedal names and connects them.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results that arrive after cleanUp has nulled the scanner are ignored.
            if (mLEScanner != null) {

                if (scanCounter <= 0) {
                    Log.d("StopScan", "onScanResult");
                }
                discoveryStartedButNotConfirmed = false;
                BluetoothDevice btDevice = result.getDevice();

                boolean deviceAlreadyFound = false;
                // Devices that advertise no name cannot match a pedal name and are skipped.
                if (result.getDevice().getName() != null) {


                    // Only names whose upper-cased form contains the fixed marker are kept. The
                    // address check keeps one entry per device, compared case-insensitively,
                    // because repeated advertisements report the same device again.
                    if (result.getDevice().getName().toUpperCase().contains("SRM")) {
                        for (DeviceItem item : mainModel.deviceItemList) {
                            if (item.address != null && btDevice.getAddress() != null && item.address.equalsIgnoreCase(btDevice.getAddress())) {
                                deviceAlreadyFound = true;
                                break;
                            }
                        }
                        if (!deviceAlreadyFound) {
                            mainModel.deviceItemList.add(new DeviceItem(btDevice.getName(), btDevice.getAddress()));
                        }

                        Log.d("TAG", "Found: " + btDevice.getName());
                        Log.i("callbackType", String.valueOf(callbackType));
                        Log.i("result", result.toString());

                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * Runs on the main thread, as LocalBroadcastManager delivers there, and drives the
     * data-loading chain: discovered services lead to the firmware reads, and a received firmware
     * version leads to the full settings request.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Actions are compared case-insensitively, and each check stands on its own, so an
            // intent matching none of them is ignored.
            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                Log.d("SERVICES_DISCOVERED", "Gatt");
                requestFWVersion();
            }
            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.DeviceItem.FW_Version_Received")) {
                Log.d("SERVICES_DISCOVERED", "FW");
                requestPedalInfo();
            }

            if (intent.getAction().equalsIgnoreCase(On_Change_Controller)) {
                // Falls back to the first item when the extra is missing; setSelectedItemId fires
                // the navigation listener, so the switch goes through goToControllerWithID and
                // obeys blockInput.
                int id = intent.getIntExtra("id", R.id.action_item1);
                bottomNavigationView.setSelectedItemId(id);
            }
        }
    };


    /**
     * Child screens created once per fragment and reused on every switch, while Welcome and
     * FileListFragment are created anew each time they are chosen.
     */
    private final PedalMainContainer pedalMainContainer = new PedalMainContainer();
    private final PedalInfoContainer mPedalInfoContainer = new PedalInfoContainer();
    private final PedalLiveContainer mPedalLiveContainer = new PedalLiveContainer();

    /**
     * Takes the shared MainModel singleton, which holds all pedal state read and written below.
     */
    public Pedal() {
        mainModel = MainModel.getInstance();


    }

    public static Pedal newInstance() {
        return new Pedal();
    }

    @Override
    public String getName() {
        return name;
    }


    static class BottomNavigationViewHelper {
        @SuppressLint("RestrictedApi")
        static void removeShiftMode(BottomNavigationView view) {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);

            try {
                Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");

                shiftingMode.setAccessible(true);
                shiftingMode.setBoolean(menuView, false);
                shiftingMode.setAccessible(false);
                for (int i = 0; i < menuView.getChildCount(); i++) {
                    BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                    item.setChecked(item.getItemData().isChecked());
                }
            } catch (NoSuchFieldException e) {
                Log.e("ERROR NO SUCH FIELD", "Unable to get shift mode field");
            } catch (IllegalAccessException e) {
                Log.e("ERROR ILLEGAL ALG", "Unable to change value of shift mode");
            }
        }
    }


    /**
     * Runs every 2 s on the timer thread: it first queues the status repaint onto the UI thread,
     * then runs the connection logic on the timer thread itself.
     */
    class CheckConnectDeviceTask extends TimerTask {
        public void run() {
            checkDeviceConnected();
            connectDevice();
        }
    }

    /**
     * Runs every 10 s. For each connected pedal that is not in a firmware update and has a GATT
     * handle, it reads RSSI and sends the command that resets the pedal's standby timer.
     */
    class ReadRSSIAndKeepAliveTask extends TimerTask {
        int deviceIndex = 1;

        public void run() {
            for (DeviceItem item : mainModel.getPedals()) {

                // Pedals in a firmware update are skipped, so no extra commands reach them while
                // they update.
                if (item.isFWUpdating()) {
                    continue;
                } else {
                    if (item.isConnected() && !item.isFWUpdating()) {
                        // Commands are sent only when both the GATT handle and the service exist;
                        // the connected flag alone is not enough.
                        if (item.mBluetoothGatt != null && mainModel.bluetoothLeService != null) {
                            mainModel.bluetoothLeService.readRemoteRssi(item);
                            mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.reset_StandBy_Timer());

                        }
                    }
                }
            }
        }
    }


    /**
     * Repaints both pedal rows from the DeviceItem states inside runOnUiThread, so the timer
     * thread may call it.
     */
    private void checkDeviceConnected() {

        mainModel.mainActivity.runOnUiThread(() -> {
            try {
                for (DeviceItem item : mainModel.getPedals()) {
                    // Connected pedals get the green circle and the primary color; the SDK check
                    // only chooses between the themed getColor overload and the older one.
                    if (item.isConnected()) {
                        pedalImageView.get(item.getIndex()).setBackground(null);
                        pedalImageView.get(item.getIndex()).setImageResource(R.drawable.circle650pxgreen);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            pedalTextView.get(item.getIndex()).setTextColor(getResources().getColor(R.color.colorPrimary, getActivity().getTheme()));
                            statusTextView.get(item.getIndex()).setTextColor(getResources().getColor(R.color.colorPrimary, getActivity().getTheme()));
                        } else {
                            pedalTextView.get(item.getIndex()).setTextColor(getResources().getColor(R.color.colorPrimary));
                            statusTextView.get(item.getIndex()).setTextColor(getResources().getColor(R.color.colorPrimary));
                        }
                        statusTextView.get(item.getIndex()).setText(getString(R.string.connected));
                    } else {
                        pedalTextView.get(item.getIndex()).setTextColor(Color.LTGRAY);
                        statusTextView.get(item.getIndex()).setTextColor(Color.LTGRAY);

                        pedalImageView.get(item.getIndex()).setImageResource(R.drawable.circle650pxgray);
                        // For a disconnected pedal that is the right pedal, or any pedal once the
                        // main pedal is connected, the status shows reset, searching, firmware
                        // update or connecting, in that priority.
                        if (item.isRightPedal() || mainModel.mainPedal.isConnected()) {
                            if (item.isReseting()) {
                                statusTextView.get(item.getIndex()).setText(getString(R.string.reset));
                            } else if (item.address.isEmpty()) {
                                statusTextView.get(item.getIndex()).setText(getString(R.string.searching));
                            } else {
                                if (item.isFWUpdating()) {
                                    statusTextView.get(item.getIndex()).setText(getString(R.string.fwUpdating));
                                    continue;
                                }
                                if (item.isConnecting()) {
                                    statusTextView.get(item.getIndex()).setText(getString(R.string.connecting));
                                    continue;
                                }
                            }
                        } else {
                            // This is the case of a pedal that is not the right one while the main
                            // pedal is disconnected. After reset and firmware update it shows
                            // waiting for master, unless the main pedal itself is updating.
                            // Connecting then overrides that text.
                            if (item.isReseting()) {
                                statusTextView.get(item.getIndex()).setText(getString(R.string.reset));
                            } else if (item.isFWUpdating()) {
                                statusTextView.get(item.getIndex()).setText(getString(R.string.fwUpdating));
                            } else {
                                if (!mainModel.mainPedal.isFWUpdating()) {
                                    statusTextView.get(item.getIndex()).setText(R.string.waitingForMaster);
                                }
                                if (item.isConnecting()) {
                                    statusTextView.get(item.getIndex()).setText(getString(R.string.connecting));
                                }
                            }
                        }
                    }
                }

                // For a single-sided main pedal, row 1 is greyed out with a dashed circle,
                // overriding what the loop painted, and the slave pedal is disconnected unless it
                // already reports disconnected.
                if (mainModel.mainPedal.isSingleSided()) {
                    statusTextView.get(1).setText(R.string.not_available);
                    pedalImageView.get(1).setImageResource(R.drawable.circle650pxgraydashed);
                    pedalTextView.get(1).setTextColor(Color.LTGRAY);
                    statusTextView.get(1).setTextColor(Color.LTGRAY);
                    if (!mainModel.slavePedal.isDisconnected()) {
                        mainModel.bluetoothLeService.disconnect(mainModel.slavePedal);
                    }
                }
            } catch (Exception e) {
                // Any exception, for example from getResources once the fragment has left its
                // activity, only logs its message; the next tick repaints again.
                Log.d("checkDeviceConnected", e.getMessage());
            }
        });
    }

    /**
     * Called every 2 s from CheckConnectDeviceTask, off the UI thread. UI changes made here are posted to the
     * main handler. The steps run in this order: refresh pending data requests, reconnect known
     * pedals, switch to firmware update when a DFU name appears, then rediscover and rescan.
     */
    @SuppressLint({"MissingPermission", "DefaultLocale"})
    private void connectDevice() {


        // Runs first, so an expired isDataRequested flag is cleared and the round resent before
        // this tick's connection decisions.
        requestPedalInfo();
        String embeddedfirmwareversion =
                MainModel.getInstance().mainActivity.getResources().getString(R.string.embeddedfirmwareversion);

        // Only pedals with a known address are reconnected here; an empty address leaves the pedal
        // to the discovery branch below.
        if (!mainModel.mainPedal.address.isEmpty()) {
            if (mainModel.mainPedal.isDisconnected()) {
                mainModel.bluetoothLeService.connect(mainModel.mainPedal);
            }
        }
        if (!mainModel.slavePedal.address.isEmpty()) {
            // The slave is connected only when the main pedal is not single-sided and is either
            // fully read, or has received both its firmware version and the slave serial with that
            // version comparing below the embedded one.
            if (mainModel.slavePedal.isDisconnected() && !mainModel.mainPedal.isSingleSided()) {
                if (mainModel.mainPedal.isRead() ||
                        (mainModel.mainPedal.getDataReceived().contains(DeviceData.FWVersion) &&
                                Global.compareVersions(mainModel.mainPedal.deviceInformationService.fwVersion, embeddedfirmwareversion) < 0 &&
                                mainModel.mainPedal.getDataReceived().contains(DeviceData.SlaveSerial)
                        )) {
                    mainModel.bluetoothLeService.connect(mainModel.slavePedal);
                }
            }
        }

        // This branch sets blockInput itself, so after it switches to the update screen it is not
        // entered again until blockInput is cleared.
        if (!mainModel.blockInput) {


            //FW Update
            if (mainModel.mainPedal.deviceName.toLowerCase().contains("dfu") && !mainModel.mainPedal.getAddress().isEmpty() && !mainModel.mainPedal.isFWUpdating()) {
                // A main pedal whose name contains dfu in any case, with a known address and not
                // yet marked updating, gets the info container, is marked fwupdate, and the method
                // returns early so no rescan or notice runs in this tick.
                FragmentManager fm = frag.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.replace(R.id.frame_layout, mPedalInfoContainer);
                mainModel.mainPedal.setStatus(DeviceItem.Status.fwupdate);

                ft.commit();
                mainModel.blockInput = true;
                return;
            }
            // The same switch for the slave pedal, reached only when the main pedal did not
            // trigger it.
            if (mainModel.slavePedal.deviceName.toLowerCase().contains("dfu") && !mainModel.slavePedal.getAddress().isEmpty() && !mainModel.slavePedal.isFWUpdating()) {


                FragmentManager fm = frag.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.replace(R.id.frame_layout, mPedalInfoContainer);

                mainModel.slavePedal.setStatus(DeviceItem.Status.fwupdate);

                ft.commit();
                mainModel.blockInput = true;
                return;
            }

        }
        // These three checks only lower scanCounter, never below 0; they do not stop a running
        // scan.
        if (mainModel.mainPedal.isConnecting() || mainModel.slavePedal.isConnecting()) {
            Log.d("StopScan:", "isConnecting");

            if (scanCounter > 0) {
                scanCounter--;
            }
        }
        if (mainModel.mainPedal.isConnected() && !mainModel.mainPedal.isRead()) {
            Log.d("StopScan:", "isNotRead");

            if (scanCounter > 0) {
                scanCounter--;
            }
        }

        if (mainModel.mainPedal.isConnected() && mainModel.slavePedal.isConnected()) {
            Log.d("StopScan:", "bothConnected");

            if (scanCounter > 0) {
                scanCounter--;
            }
        }


        // Connect discovered devices matching a pedal name and rescan for the slave pedal if needed
        if (!mainModel.mainPedal.isFWUpdating() && !mainModel.slavePedal.isFWUpdating()) {
            // Discovery runs while at least one pedal is unconnected and at least one pedal
            // address is still unknown.
            if ((!mainModel.mainPedal.isConnected() || !mainModel.slavePedal.isConnected()) &&
                    (mainModel.mainPedal.address.isEmpty() || mainModel.slavePedal.address.isEmpty())) {
                // This condition holds unless both pedals are connecting at the same time.
                if (!mainModel.mainPedal.isConnecting() || !mainModel.slavePedal.isConnecting()) {


                    // Counted once per eligible tick; the threshold check against 5 comes after
                    // the matching loop.
                    isDiscoveringCounter++;

                    // Each scanned device is offered to each disconnected pedal. The pedal's
                    // expected name acts as a regular expression that the scanned name must match
                    // in full through String.matches. A match copies the address and name into the
                    // pedal and connects it.
                    for (DeviceItem discoveredItem : mainModel.deviceItemList) {
                        for (DeviceItem item : mainModel.getPedals()) {
                            if (item.isDisconnected()) {
                                if (discoveredItem.getDeviceName() != null && item.deviceName != null) {
                                    if (discoveredItem.address != null) {
                                        if (!discoveredItem.getDeviceName().isEmpty() && discoveredItem.getDeviceName().matches(item.deviceName) && !item.isConnected()) {
                                            item.address = discoveredItem.address;
                                            item.deviceName = discoveredItem.getDeviceName();
                                            mainModel.bluetoothLeService.connect(item);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Pushes results the controller still holds to the callback; any exception,
                    // including one from a null scanner, is only logged.
                    try {
                        mLEScanner.flushPendingScanResults(mScanCallback);
                    } catch (Exception e) {
                        Log.e("flushPendingScanResults", e.getMessage());
                    }
                    Log.d("isDiscoveringCounter:", String.valueOf(isDiscoveringCounter));
                    // A new scan starts only once the main pedal is read, because the filter name
                    // needs its slave serial, and only while the slave address is still empty.
                    if (isDiscoveringCounter > 5 && mainModel.mainPedal.isRead()) {
                        isDiscoveringCounter = 0;

                        if (mainModel.slavePedal.address.isEmpty()) {
                            scanCounter++;
                            Log.d("startScan:", "restart");
                            // Low latency, first-match callbacks and no report delay, so the first
                            // advertisement of each matching device reaches onScanResult directly.
                            settings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                    .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                                    .setReportDelay(0)
                                    .build();
                            filters = new ArrayList<>();
                            // The slave is searched by its exact advertised name: the left device
                            // name resource, an underscore, then the serial the main pedal
                            // reported. requestPedalInfo gives slavePedal the same name, so the
                            // matching loop can pair the result.
                            String deviceName = mainModel.mainActivity.getResources().getString(R.string.leftDeviceName) + "_" + mainModel.mainPedal.srmService.slaveSerial;

                            filters.add(new ScanFilter.Builder().setDeviceName(deviceName).build());


                            // With Bluetooth off when the view was created there was no scanner yet.
                            if (mLEScanner == null) mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                            if (mLEScanner != null) mLEScanner.startScan(filters, settings, mScanCallback);
                        }

                    }
                }
            }
        }


        // A pedal with a non-empty firmware version that compares below the embedded version
        // triggers the update notice; the isEmpty checks exclude pedals whose version has not been
        // read yet.
        if (Global.compareVersions(mainModel.slavePedal.deviceInformationService.fwVersion, embeddedfirmwareversion) < 0 && !mainModel.slavePedal.deviceInformationService.fwVersion.isEmpty()
                || Global.compareVersions(mainModel.mainPedal.deviceInformationService.fwVersion, embeddedfirmwareversion) < 0 && !mainModel.mainPedal.deviceInformationService.fwVersion.isEmpty()

        ) {
            if (messageCount < 1) {
                // Posted to the main thread because this method runs on the timer thread. The
                // notice is added as an overlay above the current screen with its button enabled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImportantInfoFragment importantInfoFragment = new ImportantInfoFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .add(R.id.overlayFragment, importantInfoFragment)
                                .commit();
                        importantInfoFragment.setActivityText(mainModel.mainActivity.getResources().getString(R.string.pleaseUpdateFirmware));
                        importantInfoFragment.enableButton();
                    }
                });
                messageCount++;
            }
        }
        // Only the main pedal is checked for a firmware version above the embedded one. In that
        // case the app moves to the ImportantInfo screen, rather than adding an overlay, to ask
        // for an app update.
        if (Global.compareVersions(mainModel.mainPedal.deviceInformationService.fwVersion, embeddedfirmwareversion) > 0 && !mainModel.mainPedal.deviceInformationService.fwVersion.isEmpty()) {

            //Android app outdated
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImportantInfoFragment importantInfoFragment = new ImportantInfoFragment();
                    importantInfoFragment.setActivityText(mainModel.mainActivity.getResources().getString(R.string.pleaseUpdateApp));
                    Global.moveToFragment("", "ImportantInfo", importantInfoFragment, false);
                }
            });
        }
    }

    /**
     * Called when GATT services are discovered. For each connected pedal with no firmware version
     * yet, it clears the stored values and reads two device information characteristics; the
     * receiver later calls requestPedalInfo on FW_Version_Received.
     */
    private void requestFWVersion() {
        mainModel.mainPedal.isSingleSided();

        for (DeviceItem item : mainModel.getPedals()) {
            if (item.isConnected()) {
                // Pedals that already have a firmware version keep their values, so a repeated
                // discovery does not wipe data already received.
                if (!item.getDataReceived().contains(DeviceData.FWVersion)) {
                    item.clearValues();
                    mainModel.bluetoothLeService.readCharacteristic(item, DeviceInformationService.UUID,
                            "00002A26-0000-1000-8000-00805F9B34FB");
                    mainModel.bluetoothLeService.readCharacteristic(item, DeviceInformationService.UUID,
                            "00002A27-0000-1000-8000-00805F9B34FB");
                }
            }
        }

    }

    /**
     * Sends one round of reads, subscriptions and control-point requests to each connected, unread
     * pedal that already has its firmware version. It is called from the receiver and on each 2 s
     * tick, and each request covers only an entry still missing from getDataReceived.
     */
    private void requestPedalInfo() {
        Log.d("TAG", "requestPedalInfo: ");
        mainModel.mainPedal.isSingleSided();

        for (DeviceItem item : mainModel.getPedals()) {
            // isDataRequested is tested first, so the shared counter only runs down for pedals
            // with an outstanding round.
            if (item.isDataRequested && --isDataRequestedCounter <= 0) {
                item.isDataRequested = false;
            }
            if (item.getDataReceived().size() == 19) {
                Log.d("Missing Data", item.getDataReceived().toString());
            }

            // Once a read right pedal exists, the slave's expected name is derived from the main
            // pedal's slave serial. If the stored name differs, the slave address is cleared so
            // the discovery branch in connectDevice looks for the new device.
            if (item.isRightPedal() && item.isRead()) {
                String slaveName = mainModel.mainActivity.getResources().getString(R.string.leftDeviceName) + "_" + mainModel.mainPedal.srmService.slaveSerial;
                if (!mainModel.slavePedal.deviceName.equalsIgnoreCase(slaveName)) {
                    Log.d("setSlaveName", slaveName);
                    mainModel.slavePedal.deviceName = slaveName;
                    mainModel.slavePedal.address = "";
                }
            }
            // A round starts only for a connected, unread pedal that has FWVersion and no round
            // pending; the flag blocks repeats until the counter of 4 runs out.
            if (item.isConnected() && !item.isRead() && item.getDataReceived().contains(DeviceData.FWVersion) && !item.isDataRequested) {
                item.isDataRequested = true;
                isDataRequestedCounter = 4;

                if (item.isConnected() && !item.getDataReceived().contains(DeviceData.FWVersion)) {
                    mainModel.bluetoothLeService.readCharacteristic(item, DeviceInformationService.UUID,
                            "00002A26-0000-1000-8000-00805F9B34FB");
                }
                if (item.isConnected() && !item.getDataReceived().contains(DeviceData.HWVersion)) {
                    mainModel.bluetoothLeService.readCharacteristic(item, DeviceInformationService.UUID,
                            "00002A27-0000-1000-8000-00805F9B34FB");
                }

                // Cycling power notifications are not subscribed while the main pedal's mode flag
                // checked here is set.
                if (!item.getDataReceived().contains(DeviceData.CyclingPowerServiceCP) && !mainModel.mainPedal.srmService.zwiftMode) {
                    mainModel.bluetoothLeService.subscribeCharacteristic(item, CyclingPowerService.UUID,
                            "00002A66-0000-1000-8000-00805F9B34FB", true);
                }
                if (!item.getDataReceived().contains(DeviceData.SRMServiceCP)) {
                    mainModel.bluetoothLeService.subscribeCharacteristic(item, SRMService.UUID,
                            "7F510010-1B15-11E5-B60B-1697F925EC7B", true);
                }
                // Temperature, battery and offset are each subscribed and also read once, so a
                // current value arrives without waiting for the first notification.
                if (!item.getDataReceived().contains(DeviceData.SRMServiceTemperature)) {
                    mainModel.bluetoothLeService.subscribeCharacteristic(item, SRMService.UUID,
                            "7F510005-1B15-11E5-B60B-1697F925EC7B", true);
                    mainModel.bluetoothLeService.readCharacteristic(item, SRMService.UUID,
                            "7F510005-1B15-11E5-B60B-1697F925EC7B");
                }
                if (!item.getDataReceived().contains(DeviceData.SRMServiceBattery)) {
                    mainModel.bluetoothLeService.subscribeCharacteristic(item, SRMService.UUID,
                            "7F510017-1B15-11E5-B60B-1697F925EC7B", true);
                    mainModel.bluetoothLeService.readCharacteristic(item, SRMService.UUID,
                            "7F510017-1B15-11E5-B60B-1697F925EC7B");
                }

                if (!item.getDataReceived().contains(DeviceData.SRMServiceOffset)) {
                    mainModel.bluetoothLeService.subscribeCharacteristic(item, SRMService.UUID,
                            "7F510004-1B15-11E5-B60B-1697F925EC7B", true);
                    mainModel.bluetoothLeService.readCharacteristic(item, SRMService.UUID,
                            "7F510004-1B15-11E5-B60B-1697F925EC7B");
                }
                if (!item.getDataReceived().contains(DeviceData.SerialNumber)) {
                    mainModel.bluetoothLeService.readCharacteristic(item, DeviceInformationService.UUID,
                            "00002A25-0000-1000-8000-00805F9B34FB");
                }
                if (!item.getDataReceived().contains(DeviceData.ModelNumber)) {
                    mainModel.bluetoothLeService.readCharacteristic(item, DeviceInformationService.UUID,
                            "00002A24-0000-1000-8000-00805F9B34FB");
                }

                if (!item.getDataReceived().contains(DeviceData.BatteryLevel)) {
                    mainModel.bluetoothLeService.readCharacteristic(item, BatteryService.UUID,
                            "00002A19-0000-1000-8000-00805F9B34FB");
                }
                // Each remaining setting is requested by writing the command built by the matching
                // SRMService helper to the pedal's control point.
                if (!item.getDataReceived().contains(DeviceData.LifeTime)) {
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.get_LifeTime_Counter());
                }
                if (!item.getDataReceived().contains(DeviceData.StandbyTime)) {
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.getStandbyTime());
                }
                if (!item.getDataReceived().contains(DeviceData.Sensitivity)) {
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.get_Sensitivity());
                }
                if (!item.getDataReceived().contains(DeviceData.SecondBridgeSensitivity)) {
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.get_SecondBridgeSensitivity());
                }
                if (!item.getDataReceived().contains(DeviceData.MountingAngleOffet)) {
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.requestMountingAngleOffset());
                }
                if (!item.getDataReceived().contains(DeviceData.TorqueThreshold)) {
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.requestTorque_threshold_for_cadence_detection());
                }
                if (!item.getDataReceived().contains(DeviceData.MACThreshold)) {
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.requestMotion_Assisted_Cadence_Threshold());
                }
                if (!item.getDataReceived().contains(DeviceData.CrankLength)) {
                    item.requestCrankLength();
                }


                // Only the right pedal asks for the slave serial and the two mode settings, and
                // the mode requests are addressed to mainModel.mainPedal.
                if (item.isRightPedal()) {
                    if (!item.getDataReceived().contains(DeviceData.SlaveSerial)) {
                        mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.get_Slave_Serial());
                    } else {
                        String slaveName = mainModel.mainActivity.getResources().getString(R.string.leftDeviceName) + "_" + mainModel.mainPedal.srmService.slaveSerial;
                        // Unlike the earlier name check, this one treats the expected name as a
                        // regular expression and leaves the slave address unchanged.
                        if (!mainModel.slavePedal.deviceName.matches(slaveName)) {
                            Log.d("setSlaveName", slaveName);
                            mainModel.slavePedal.deviceName = slaveName;

                        }
                    }
                    if (!item.getDataReceived().contains(DeviceData.ZwiftMode)) {
                        mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal, SRMService.get_Zwift_Mode());
                    }
                    if (!item.getDataReceived().contains(DeviceData.SingleLegMode)) {
                        mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal, SRMService.get_Single_Leg_Mode());
                    }
                }


                String embeddedfirmwareversion =
                        MainModel.getInstance().mainActivity.getResources().getString(R.string.embeddedfirmwareversion);

                // If either pedal's firmware compares below the embedded version, the method
                // returns here, skipping the last three requests for this pedal and every later
                // pedal in the loop.
                if (Global.compareVersions(mainModel.slavePedal.deviceInformationService.fwVersion, embeddedfirmwareversion) < 0 && !mainModel.slavePedal.deviceInformationService.fwVersion.isEmpty()
                        || Global.compareVersions(mainModel.mainPedal.deviceInformationService.fwVersion, embeddedfirmwareversion) < 0 && !mainModel.mainPedal.deviceInformationService.fwVersion.isEmpty()

                ) {
                    return;
                }
                if (!item.getDataReceived().contains(DeviceData.LastCalibrationRefAngle)) {
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.requestLastCalibrationReferenceAngle());
                }
                if (!item.getDataReceived().contains(DeviceData.DeviceBodyType)) {
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(item, SRMService.requestDeviceBodyType());
                }

                if (!item.getDataReceived().contains(DeviceData.Sid)) {
                    mainModel.bluetoothLeService.readCharacteristic(item, DeviceInformationService.UUID,
                            "00002A23-0000-1000-8000-00805F9B34FB");
                }


            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops everything onCreateView started. It runs from onDestroyView, onDetach and onDestroy,
     * so it can run up to three times; repeated Timer.cancel calls have no further effect.
     */
    private void cleanUp() {
        checkConnectDeviceTimer.cancel();
        keepAliveTimer.cancel();

        try {
            if (mLEScanner != null) {
                // scanCounter is reset and the scanner nulled, so onScanResult ignores any late
                // result.
                scanCounter = 0;
                mLEScanner.stopScan(mScanCallback);
                mLEScanner = null;
            }
        } catch (Exception e) {
            Log.e("CleanUp", e.getMessage());
        }


        try {
            // Exceptions here are swallowed, so the pedal disconnects below still run.
            mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
        } catch (Exception ignored) {
        }

        for (DeviceItem item : mainModel.getPedals()) {
            if (item.deviceName != null)
                if (item.isConnected()) {
                    mainModel.bluetoothLeService.disconnect(item);
                    item.setConnected(false);
                    if (item.mBluetoothGatt != null) {
                        item.mBluetoothGatt.disconnect();
                        item.mBluetoothGatt.close();
                        item.setConnected(false);
                    }
                }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cleanUp();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        cleanUp();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        cleanUp();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Stored for connectDevice, which needs this fragment's manager from the timer thread.
        frag = this;
        View v = inflater.inflate(R.layout.fragment_pedal, container, false);

        // Shared through MainModel so goToControllerWithID can hide or show these layouts.
        mainModel.pedalLayout = v.findViewById(R.id.pedalLayout);
        mainModel.logoLayout = v.findViewById(R.id.logoLayout);

        // The lists are fields that outlive a destroyed view, so they are cleared before
        // refilling; index 0 gets the right views and index 1 the left ones.
        statusTextView.clear();
        statusTextView.add(v.findViewById(R.id.connectRightButton));
        pedalImageView.clear();
        pedalImageView.add(v.findViewById(R.id.imageViewRight));
        pedalTextView.clear();
        pedalTextView.add(v.findViewById(R.id.rightPedaltextView));
        pedalTextView.get(0).setText(R.string.right);

        statusTextView.add(v.findViewById(R.id.connectLeftButton));
        pedalImageView.add(v.findViewById(R.id.imageViewLeft));
        pedalTextView.add(v.findViewById(R.id.leftPedaltextView));
        pedalTextView.get(1).setText(R.string.left);


        // Paints the initial states before the timers start.
        checkDeviceConnected();


        // Starts on the main container, which matches selectedBottomNavItemID being set to the
        // first item below.
        Global.moveToFragment("", "Main", pedalMainContainer, true);
        curFragment = pedalMainContainer;


        bottomNavigationView = v.findViewById(R.id.bottom_navigation);
        Menu menu = bottomNavigationView.getMenu();
        // The fifth menu item is enabled and shown only when the model supports torque data.
        MenuItem menuItem = menu.getItem(4);
        menuItem.setEnabled(mainModel.supportTorqueData);
        menuItem.setVisible(mainModel.supportTorqueData);

        menu = bottomNavigationView.getMenu();
        mainModel.selectedBottomNavItemID = R.id.action_item1;
        BottomNavigationViewHelper.removeShiftMode(bottomNavigationView);
        // The listener returns goToControllerWithID's result, which is always true; under
        // blockInput that method resets the selection itself.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                item -> goToControllerWithID(item.getItemId())
        );

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mainModel.mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Null when Bluetooth is off; connectDevice fetches the scanner again before scanning.
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (mainModel == null)
            mainModel = MainModel.getInstance();
        if (mainModel.localBroadcastManager == null)
            mainModel.localBroadcastManager = LocalBroadcastManager.getInstance(mainModel.mainActivity);
        IntentFilter intentSlave = new IntentFilter("de.elvivan.ExactApp.model.SRMSERVICE.SLAVE_CHANGED");
        intentSlave.addAction("de.elvivan.ExactApp.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentSlave.addAction("de.elvivan.ExactApp.model.DeviceItem.FW_Version_Received");
        intentSlave.addAction(On_Change_Controller);
        // Registered on the local broadcast manager, so only broadcasts sent within the app
        // arrive; cleanUp unregisters it.
        mainModel.localBroadcastManager.registerReceiver(mReceiver, intentSlave);

        checkConnectDeviceTimer = new Timer();
        CheckConnectDeviceTask checkConnectDeviceTask = new CheckConnectDeviceTask();
        // Both timers start without delay, the connection check every 2000 ms and the keep-alive
        // every 10000 ms, each on its own Timer thread.
        checkConnectDeviceTimer.scheduleAtFixedRate(checkConnectDeviceTask, 0, 2000);

        ReadRSSIAndKeepAliveTask readRSSIAndKeepAliveTask = new ReadRSSIAndKeepAliveTask();
        keepAliveTimer = new Timer();
        keepAliveTimer.scheduleAtFixedRate(readRSSIAndKeepAliveTask, 0, 10000);


        return v;
    }


    /**
     * Switches the child screen for a bottom navigation id and always returns true.
     */
    public boolean goToControllerWithID(int id) {
        // Re-selecting the current item does nothing; this also ends the listener call that fires
        // when the blocked branch below resets the selection.
        if (mainModel.selectedBottomNavItemID == id) {
            return true;
        }
        if (!mainModel.blockInput) {
            BaseFragment fragment = null;
            // The id is stored before switching, so a later selection of the same id returns at
            // the first check.
            mainModel.selectedBottomNavItemID = id;
            switch (id) {
                case R.id.action_item1:
                    fragment = pedalMainContainer;
                    break;
                case R.id.action_item2:
                    fragment = new Welcome();
                    break;
                case R.id.action_item3:
                    fragment = mPedalLiveContainer;
                    break;
                case R.id.action_item4:
                    fragment = mPedalInfoContainer;
                    break;
                case R.id.action_item5:
                    fragment = new FileListFragment();
                    break;
            }
            // Welcome and FileList get more space: the pedal rows are hidden, and the logo too on
            // screens under 700 dp high. Every other screen shows both again.
            if (fragment.getName().equalsIgnoreCase("Welcome") ||
                    fragment.getName().equalsIgnoreCase("FileList")) {
                if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 700) {
                    mainModel.logoLayout.setVisibility(View.GONE);
                }
                mainModel.pedalLayout.setVisibility(View.GONE);
            } else {
                mainModel.pedalLayout.setVisibility(View.VISIBLE);
                mainModel.logoLayout.setVisibility(View.VISIBLE);
            }


            // Moves from the current screen's name to the new one, then records the new screen as
            // current.
            Global.moveToFragment(curFragment.getName(), fragment.getName(), fragment, true);
            curFragment = fragment;
        } else {
            // While input is blocked, the bar is set back to the stored item; that call re-enters
            // this method and returns at the first check.
            if (mainModel.selectedBottomNavItemID != id) {
                bottomNavigationView.setSelectedItemId(mainModel.selectedBottomNavItemID);
            }
        }
        return true;

    }
}
