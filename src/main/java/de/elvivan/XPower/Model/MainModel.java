/*
 * Holds app-wide state in one lazily created instance: the current activity and fragments, the
 * broadcast manager and Bluetooth service that DeviceItem calls, UI flags, and two fixed pedal
 * items. getPedals and getPedal choose between those two items; deviceItemList is a separate
 * synchronized list.
 */
package de.elvivan.XPower.Model;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.elvivan.XPower.Bluetooth.BluetoothLeService;
import de.elvivan.XPower.controller.Pedal;
import de.elvivan.XPower.fit.DataRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainModel {
    private static MainModel mainModel = null;

    public Activity mainActivity;
    public View pedalLayout;
    public View logoLayout;

    public Fragment currentFragment;
    public FragmentActivity fragmentActivity;
    public LocalBroadcastManager localBroadcastManager;

    public int angleDelta;
    public boolean angleCadSwitchCalibration;
    public int leftAngle;
    public int rightAngle;
    public Boolean blockInput = false;
    public String lastFragment;
    public Boolean autoReconnect = false;
    public Pedal pedal;

    public final LiveModel liveModel = new LiveModel();

    /**
     * Both pedals are built once with an empty name and address. The fields are final, so the
     * items are filled in and reset in place rather than replaced.
     */
    public final DeviceItem mainPedal = new DeviceItem("", "");
    public final DeviceItem slavePedal = new DeviceItem("", "");

    public final char mainForceSeperator = ';';
    public final char decimalsSeperator = '.';

    public int selectedBottomNavItemID = 0;

    public boolean selectLeftPedalFragmentShown = false;
    public boolean isRecordingData = false;
    public boolean isLiveDataEnabled = false;
    public boolean supportTorqueData = true;

    public final List<DeviceItem> deviceItemList = Collections.synchronizedList(new ArrayList<DeviceItem>());

    public BluetoothLeService bluetoothLeService;
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, so code using bTAdapter must
     * allow for null.
     */
    public BluetoothAdapter bTAdapter = BluetoothAdapter.getDefaultAdapter();
    public BluetoothManager bluetoothManager = null;

    public DataRecorder dataRecorder;

    private MainModel() {
    }
    /**
     * Builds a new list on each call: mainPedal always, and slavePedal only when the main pedal's
     * slave serial is not -1.
     */
    public List<DeviceItem> getPedals() {

        List<DeviceItem> activePedals = new ArrayList<DeviceItem>();

        activePedals.add(mainPedal);
        if (!mainPedal.isSingleSided())
            activePedals.add(slavePedal);

        return activePedals;
    }

    /**
     * Any index other than 0 returns slavePedal, including negative values.
     */
    public DeviceItem getPedal(int index){
        return (index == 0 ? mainPedal : slavePedal);
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static MainModel getInstance() {
        if (mainModel == null)
            mainModel = new MainModel();
        return mainModel;
    }

}
