/*
 * Lists Bluetooth LE devices found by a low-latency scan and turns a tap into a pedal selection.
 * mScanCallback skips addresses already shown, records names containing SRM_XP in
 * mainModel.deviceItemList, and posts to the adapter names containing the right pedal's name (the
 * left one in left-pedal mode) or DFU. A tap either makes the device the main pedal and opens a
 * new Pedal fragment, or, in left-pedal mode, sends its serial to the main pedal as slave and
 * navigates on. newInstance sets the origin and mode; scanning starts in onCreateView and on a
 * downward fling at the list top, and stops on pause, back and tap.
 */
package de.elvivan.XPower.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.FragmentManager;

import de.elvivan.XPower.DeviceListAdapter;
import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;
import de.elvivan.XPower.Views.MyToast;
import de.elvivan.XPower.controller.Installation.SetSlave;
import de.elvivan.XPower.controller.Installation.Welcome;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Returned by getName and passed as the source name to every Global.moveToFragment call.
     */
    public final static String name = "DeviceList";
    /**
     * Holds the rows shown; scan results are added through Handler posts, and the rows are emptied
     * whenever a new scan starts.
     */
    private ArrayAdapter<DeviceItem> mAdapter;
    private AbsListView mListView;
    /**
     * Set from the hosting activity in onResume and cleared in onPause; onItemClick reports a tap
     * only while it is set.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The MainModel singleton, cached in onCreate; the later lifecycle methods and callbacks
     * dereference it without a check.
     */
    private MainModel mainModel;
    //to detect slide down on listview when at the top
    private GestureDetector mGestureDetector;
    /**
     * Made visible each time a scan is started.
     */
    private ProgressBar scanProgressBar;
    //back button
    private String comingFromControllerName;
    //use extra intent for Left pedal
    private boolean searchLeftPedal;
    /**
     * Action of the local broadcast that carries a chosen left pedal's serial under the extra
     * SlaveSerial.
     */
    private final static String LeftPedal_SELECTED = "de.elvivan.ExactApp.controller.DeviceListFragment.LeftPedal_SELECTED";

    /**
     * List title, nudged vertically by each fling and animated back to rest.
     */
    private TextView textView;

    /*
     *  listen for swipes down
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        // Returning true makes the touch listeners, which return the detector's result, consume
        // ACTION_DOWN, so the view keeps receiving the move and up events the detector needs to
        // recognize a fling.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The list is scrolled with the fling velocity, and the title moves to a translation
            // of round(velocityY / 25) pixels over 200 ms, e.g. 2500 px/s gives 100 px and -1000
            // px/s gives -40 px.
            mListView.fling((int) velocityY);

            ObjectAnimator animation = ObjectAnimator.ofFloat(textView, "translationY", Math.round(velocityY / 25));
            animation.setDuration(200);
            animation.start();
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once the nudge ends, the title is animated back to translation 0 over
                    // another 200 ms.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(textView, "translationY", 0);
                    animation.setDuration(200);
                    animation.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // Only a slide down with the list at its top resets the list.
            if (velocityY <= 0 || mListView.canScrollVertically(-1)) {
                return true;
            }
            if (mainModel.bTAdapter != null
                    && mainModel.bTAdapter.isDiscovering()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }
            // Both the adapter and deviceItemList are emptied because mScanCallback deduplicates
            // against them, so devices already seen can be listed again by the new scan.
            mAdapter.clear();
            mainModel.deviceItemList.clear();
            scanProgressBar.setVisibility(View.VISIBLE);
            // onPause may have stopped the scan, so it is started again for the new results.
            BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                // Stopping first keeps the callback from being registered twice; starting a scan
                // with a callback already in use makes Android report SCAN_FAILED_ALREADY_STARTED,
                // which onScanFailed would only log.
                bluetoothLeScanner.stopScan(mScanCallback);
                // An empty filter list reports every advertiser, leaving name filtering to
                // mScanCallback; a report delay of 0 delivers each result to onScanResult as it
                // arrives instead of in batches.
                bluetoothLeScanner.startScan(new ArrayList<>(), new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build(), mScanCallback);
            }
            // On many Android versions an LE scan returns no results while location services are
            // off, so the system location settings are opened in that case.
            if (!LocationManagerCompat.isLocationEnabled((LocationManager)mainModel.mainActivity.getSystemService(Context.LOCATION_SERVICE))) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            return true;
        }
    };

    /**
     * Navigates back to the screen named by comingFromControllerName, which must have been set
     * through newInstance.
     */
    private void moveBackward() {
        moveTo(comingFromControllerName, true);
    }

    /**
     * The name is matched case-insensitively and must not be null. For Main, SetSlave and Welcome
     * the fragment is replaced only when isBack is true, while the On_Change_Controller broadcast
     * with a menu item id is sent either way; Start and ImportantInfo always replace the fragment
     * and send nothing, and an unknown name does nothing. For example, moveTo("Welcome", false)
     * only broadcasts action_item2.
     */
    private void moveTo(String name, boolean isBack) {
        Intent localIntent = null;
        if (name.equalsIgnoreCase("Main")) {
            if(isBack) {
                Global.moveToFragment(DeviceListFragment.name, "Main", new PedalMainContainer(), true);
            }
            localIntent = new Intent("de.elvivan.ExactApp.model.DeviceItem.On_Change_Controller");
            localIntent.putExtra("id", R.id.action_item1);
        } else if (name.equalsIgnoreCase("Start")) {
            Global.moveToFragment(DeviceListFragment.name, "Start",
                    new StartFragment(), true);
        } else if (name.equalsIgnoreCase("SetSlave")) {
            if(isBack) {
                Global.moveToFragment(DeviceListFragment.name, "SetSlave", new SetSlave(), true);
            }
            localIntent = new Intent("de.elvivan.ExactApp.model.DeviceItem.On_Change_Controller");
            localIntent.putExtra("id", R.id.action_item2);
        } else if (name.equalsIgnoreCase("Welcome")) {
            if(isBack) {
                Global.moveToFragment(DeviceListFragment.name, "Welcome", new Welcome(), true);
            }
            localIntent = new Intent("de.elvivan.ExactApp.model.DeviceItem.On_Change_Controller");
            localIntent.putExtra("id", R.id.action_item2);
        } else if(name.equalsIgnoreCase("ImportantInfo")) {
            ImportantInfoFragment importantInfoFragment = new ImportantInfoFragment();
            // The info screen is given the Bluetooth error text before it is shown.
            importantInfoFragment.setActivityText(mainModel.mainActivity.getResources().getString(R.string.error_bluetooth));
            Global.moveToFragment(DeviceListFragment.name, "ImportantInfo", importantInfoFragment, true);
        }

        if (localIntent != null) {
            MainModel.getInstance().localBroadcastManager.sendBroadcast(localIntent);
        }

    }

    /**
     * The scan is stopped in every mode; only in left-pedal mode is back handled here, by
     * returning to the origin screen and reporting true, otherwise false is returned.
     */
    @Override
    public boolean onBackPressed() {
        BluetoothManager bluetoothManager = (BluetoothManager) mainModel.mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(mScanCallback);
        if (searchLeftPedal)
        {
            moveBackward();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // Without a classic adapter in MainModel a fixed test item is posted to the list; the post
        // runs on this thread's looper after onResume returns, and happens on every resume.
        if(MainModel.getInstance().bTAdapter == null){
            DeviceItem value = new DeviceItem("Exakt_R9999","Test Device");
            Handler handler = new Handler();
            handler.post(() -> mAdapter.add(value));
        }
        try {
            // The hosting activity must implement OnFragmentInteractionListener; otherwise the
            // cast fails and a ClassCastException naming the activity is thrown.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (final ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
        // The slideDownStartScanning hint is shown as a long MyToast on every resume.
        MyToast.makeText(mainModel.mainActivity.getBaseContext(),
                getString(
                        R.string.slideDownStartScanning),
                Toast.LENGTH_LONG).show();

        super.onResume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Cached here before any view is created, since onCreateView and the scan callback use it.
        mainModel = MainModel.getInstance();
        Log.d("DEVICELIST", "DeviceList populated\n");

        mAdapter = new DeviceListAdapter(getActivity());

        //to detect swipe down on listview's top
        mGestureDetector = new GestureDetector(getActivity(), mGestureListener);

        Log.d("DEVICELIST", "Adapter created\n");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The scan starts here, once per view creation. onPause stops it, and onResume does not
        // start it again; a slide down does.
        final View view = inflater.inflate(R.layout.fragment_deviceitem_list, container, false);
        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mAdapter.clear();
        scanProgressBar = view.findViewById(R.id.progressBar2);
        mListView.setOnItemClickListener(this);
        textView = view.findViewById(R.id.listViewTitleTextview);

        // Touches on both the root view and the list go to the gesture detector, so a fling on
        // either can restart the scan; when the detector returns true the view's own touch
        // handling is skipped for that event, and onFling scrolls the list through
        // mListView.fling.
        view.setOnTouchListener((v, event) -> mGestureDetector.onTouchEvent(event));

        view.setOnClickListener(v -> {});

        mListView.setOnTouchListener((v, event) -> mGestureDetector.onTouchEvent(event));

        if (mainModel.bTAdapter != null
                && mainModel.bTAdapter.isDiscovering()) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        mAdapter.clear();
        // Cleared with the adapter so the scan callback's deduplication starts from nothing for
        // this view.
        mainModel.deviceItemList.clear();
        scanProgressBar.setVisibility(View.VISIBLE);
        if (!LocationManagerCompat.isLocationEnabled((LocationManager)mainModel.mainActivity.getSystemService(Context.LOCATION_SERVICE))) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

        // Same settings as the rescan in onFling: low latency and results delivered one by one.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        ArrayList<ScanFilter> filters = new ArrayList<>();

        BluetoothManager bluetoothManager = (BluetoothManager) mainModel.mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager the scan cannot start, so the Bluetooth error screen is shown
        // instead. With Bluetooth off there is no scanner; a slide down scans once it is on.
        if(bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) bluetoothLeScanner.startScan(filters, settings, mScanCallback);
        } else {
            // isBack has no effect for ImportantInfo, which always replaces this fragment.
            moveTo("ImportantInfo", false);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        BluetoothManager bluetoothManager = (BluetoothManager) mainModel.mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothLeScanner bluetoothLeScanner  = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(mScanCallback);
        // Clearing the listener stops onItemClick from reporting to the activity until onResume
        // sets it again.
        mListener = null;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The scan is stopped before the tapped item is handled, in both modes.
        BluetoothManager bluetoothManager = (BluetoothManager) mainModel.mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(mScanCallback);

        Log.d("DEVICELIST", "onItemClick position: " + position + " id: " + id + " name: " + mAdapter.getItem(position).getDeviceName() + "\n");

        // The activity is told the tapped device's name before the mode-specific handling.
        if (null != mListener) {
            mListener.onFragmentInteraction(mAdapter.getItem(position).getDeviceName());
        }

        final DeviceItem selectedDevice = mAdapter.getItem(position);
        if (selectedDevice == null) return;

        // In left-pedal mode the tapped device becomes the main pedal's slave; otherwise it
        // becomes the main pedal itself.
        if (searchLeftPedal) {
            //set slave from slave device
            String slaveDeviceName = selectedDevice.deviceName;
            // Only a left pedal's name, leftDeviceName + "_" + a decimal serial, can be paired; a
            // listed DFU device is not.
            if (slaveDeviceName != null && slaveDeviceName.matches(getString(R.string.leftDeviceName) + "_\\d+")) {
                // The slave serial is the device name after its first nine characters.
                String slave = slaveDeviceName.substring(9);

                // Example: for a name whose ninth character is the underscore, such as an
                // eight-character prefix followed by _4711, slave is 4711. The broadcast goes out
                // before the dialog, so it is sent even if the user later answers no.
                Intent localIntent = new Intent(LeftPedal_SELECTED);
                localIntent.putExtra("SlaveSerial", slave);
                MainModel.getInstance().localBroadcastManager.sendBroadcast(localIntent);

                // The dialog is shown only for a main pedal that is not single-sided; a
                // single-sided one takes the same steps as a yes answer without asking.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainModel.mainActivity);
                builder.setMessage(getString(R.string.slave_pedal_error_msg))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            //set left side pedal deviceName and address
                            dialog.cancel();
                            // Yes records the device, writes the set_Slave_Serial command to the
                            // main pedal through bluetoothLeService, then either sends the
                            // On_Change_Controller broadcast through moveTo("Welcome", false) or,
                            // when the origin was SetSlave, goes back.
                            mainModel.deviceItemList.add(selectedDevice);

                            // Integer.parseInt throws NumberFormatException for a serial above
                            // 2147483647, since the pattern accepts any number of digits.
                            mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal,SRMService.set_Slave_Serial(Integer.parseInt(slave)));
                            // compareTo == 0 is an exact, case-sensitive match, unlike the
                            // case-insensitive checks in moveTo.
                            if (!(comingFromControllerName.compareTo("SetSlave") == 0)) {
                                moveTo("Welcome", false);
                            } else {
                                moveBackward();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                            // No writes nothing to the pedal and returns to the origin screen.
                            dialog.cancel();
                            //close activity
                            moveBackward();
                        });
                AlertDialog alert = builder.create();

                if (!mainModel.mainPedal.isSingleSided()) {
                    alert.show();

                }
                else
                {
                    mainModel.deviceItemList.add(selectedDevice);

                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal,SRMService.set_Slave_Serial(Integer.parseInt(slave)));
                    if (!(comingFromControllerName.compareTo("SetSlave") == 0)) {
                        moveTo("Welcome", false);
                    } else {
                        moveBackward();
                    }
                }

            }
        }
        else
        {
            if (selectedDevice.deviceName != null) {
                //set left and right pedal deviceName and address
                mainModel.mainPedal.deviceName = selectedDevice.deviceName;
                mainModel.mainPedal.address = selectedDevice.address;
                // The slave is reset to empty strings, so no slave from an earlier selection stays
                // attached to the new main pedal.
                mainModel.slavePedal.deviceName = "";
                mainModel.slavePedal.address = "";

                // Cancel discovery on Bluetooth Adapter
                BluetoothManager bluetoothManager1 = (BluetoothManager) mainModel.mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter1 = bluetoothManager1.getAdapter();
                BluetoothLeScanner bluetoothLeScanner1 = bluetoothAdapter1.getBluetoothLeScanner();
                if (bluetoothLeScanner1 != null) bluetoothLeScanner1.stopScan(mScanCallback);

                // Classic discovery is cancelled as well when MainModel's adapter reports it
                // running.
                if (mainModel.bTAdapter != null && mainModel.bTAdapter.isDiscovering()) {
                    mainModel.bTAdapter.cancelDiscovery();
                }
                // move to Pedal Fragment
                FragmentManager fm = getActivity().getSupportFragmentManager();

                // A fresh Pedal fragment is stored in mainModel.pedal and replaces whatever is in
                // R.id.container; commit schedules the transaction rather than running it at once.
                mainModel.pedal = Pedal.newInstance();
                fm.beginTransaction().replace(R.id.container, mainModel.pedal).commit();
            }
        }
    }

    /**
     * Called for each advertisement the scan reports; with the settings used here results arrive
     * one at a time through onScanResult.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            short rssi = (short) result.getRssi();

            boolean alreadyShown = false;

            // Linear search of the shown rows by case-insensitive address; rows or results with a
            // null address never count as a match.
            for (int devCount = 0; devCount < mAdapter.getCount(); devCount++) {

                // compare address with all old devices
                DeviceItem deviceItem = mAdapter.getItem(devCount);
                if (device.getName() != null) {
                    Log.d("Scan Result:", device.getName());
                }
                if (deviceItem != null && deviceItem.getAddress() != null && device.getAddress() != null && deviceItem.getAddress().equalsIgnoreCase(device.getAddress())) {
                    //device is already in devicelist ->don't add again
                    alreadyShown = true;
                }
            }
            if (!alreadyShown) {

                // A null name or address from the device is replaced by an empty string before the
                // checks below.
                DeviceItem newDevice = new DeviceItem(device.getName() != null ? device.getName() : "", device.getAddress() != null ? device.getAddress() : "");
                newDevice.rssi = rssi;

                // deviceItemList is checked separately from the shown rows: it records each SRM_XP
                // device once, including ones whose names match neither findPedal nor DFU and so
                // are not shown.
                boolean isListed = false;
                for (DeviceItem item : mainModel.deviceItemList) {
                    // |= keeps isListed true once any recorded item has the same address, ignoring
                    // case.
                    isListed |= newDevice.address.equalsIgnoreCase(item.address);
                }
                //only add SRM_XP Pedals, each once
                if (newDevice.getDeviceName().contains("SRM_XP") && !isListed) {
                    mainModel.deviceItemList.add(newDevice);
                }

                // The right pedal's name is searched for by default and the left pedal's in
                // left-pedal mode.
                String findPedal = MainModel.getInstance().mainActivity.getResources().getString(R.string.rightDeviceName);

                if (searchLeftPedal) {
                    findPedal = MainModel.getInstance().mainActivity.getResources().getString(R.string.leftDeviceName);
                }

                //check searched pedal ("R" or "L") or "DFU" is inside the deviceName
                if (newDevice.getDeviceName().contains(findPedal) || newDevice.getDeviceName().contains("DFU")) {
                    Log.d("New Dev", device.getAddress());
                    // The add is posted to this thread's looper, so the row appears only after
                    // this callback returns.
                    Handler handler = new Handler();
                    handler.post(() ->
                            mAdapter.add(newDevice));
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Only logged; with a report delay of 0 the scan does not batch results.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; the progress bar stays visible and nothing here
            // retries until the next slide down.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the name of the tapped device, before the fragment handles the selection.
         */
        public void onFragmentInteraction(String name);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Creates the fragment in main-pedal mode; comingFromControllerName is where moveBackward
     * returns and is compared with SetSlave after a slave is set.
     */
    public static DeviceListFragment newInstance(String comingFromControllerName) {
        DeviceListFragment deviceListFragment = new DeviceListFragment();
        deviceListFragment.comingFromControllerName = comingFromControllerName;
        deviceListFragment.searchLeftPedal = false;
        return deviceListFragment;
    }

    /**
     * Passing true switches to left-pedal mode: only left pedal names and DFU devices are listed,
     * a tap sets the slave serial, and back returns to the origin screen.
     */
    public static DeviceListFragment newInstance(String comingFromControllerName, boolean searchLeftPedal) {
        DeviceListFragment deviceListFragment = new DeviceListFragment();
        deviceListFragment.comingFromControllerName = comingFromControllerName;
        deviceListFragment.searchLeftPedal = searchLeftPedal;
        return deviceListFragment;
    }
}
