/*
 * Receives Android GATT callbacks for one pedal device. It decodes incoming characteristic values
 * into that device's service models and republishes each event as a local broadcast. Every
 * broadcast carries the device name, and those about a characteristic also carry its UUID and raw
 * bytes. On connect it saves the device in activity preferences as the last right or left pedal,
 * then starts service discovery; the device is only marked connected once discovery succeeds.
 * Reads and notifications run through processCharacteristicData before their broadcasts, so
 * receivers find the model fields already updated.
 */
package de.elvivan.XPower.Bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.elvivan.XPower.Model.BatteryService;
import de.elvivan.XPower.Model.CyclingPowerService;
import de.elvivan.XPower.Model.DeviceInformationService;
import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;

public class MyBluetoothGattCallback extends BluetoothGattCallback {

    public static final String ON_RSSI_READ = "de.elvivan.ExactApp.bluetooth.le.ON_RSSI_READ";
    public static final String ON_DESCRIPTOR_WRITE = "de.elvivan.ExactApp.bluetooth.le.ON_DESCRIPTOR_WRITE";

    public static final String ON_CHARACTERISTIC_READ = "de.elvivan.ExactApp.bluetooth.le.ON_CHARACTERISTIC_READ";
    static final String ON_CHARACTERISTIC_WRITE = "de.elvivan.ExactApp.bluetooth.le.ON_CHARACTERISTIC_WRITE";
    public static final String ON_CHARACTERISTIC_CHANGED = "de.elvivan.ExactApp.bluetooth.le.ON_CHARACTERISTIC_CHANGED";

    /**
     * Being private, this action can only be matched by other classes through its literal text,
     * although it is still broadcast on every connect.
     */
    private static final String ACTION_GATT_CONNECTED =  "de.elvivan.ExactApp.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "de.elvivan.ExactApp.bluetooth.le.ACTION_GATT_DISCONNECTED";
    /**
     * Unlike the other actions, this string has no ".bluetooth" segment, so a receiver must use
     * exactly this text to match it.
     */
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "de.elvivan.ExactApp.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "de.elvivan.ExactApp.bluetooth.le.ACTION_DATA_AVAILABLE";


    /**
     * The device name goes into every broadcast so that receivers listening to two pedals can tell
     * which one sent it.
     */
    public static final String EXTRA_DATA_DEVICENAME = "de.elvivan.ExactApp.bluetooth.le.EXTRA_DATA_DEVICENAME";
    public static final String EXTRA_DATA_UUID = "de.elvivan.ExactApp.bluetooth.le.EXTRA_DATA_UUID";
    public static final String EXTRA_DATA_VALUE = "de.elvivan.ExactApp.bluetooth.le.EXTRA_DATA_VALUE";


    /**
     * Taken from the singleton when the callback is built. Its mainActivity and
     * localBroadcastManager are used without checks, so both must be set before any callback
     * arrives.
     */
    private final MainModel mainModel = MainModel.getInstance();

    /**
     * The single device this callback serves; a separate instance is needed for each pedal.
     */
    private final DeviceItem deviceItem;

    public MyBluetoothGattCallback(DeviceItem deviceItem) {
        super();
        this.deviceItem = deviceItem;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Only successful writes are broadcast. The broadcast carries the descriptor's parent
        // characteristic, so receivers get that characteristic's UUID and cached value rather than
        // the descriptor's.
        if (status== BluetoothGatt.GATT_SUCCESS){
        broadcastUpdate(ON_DESCRIPTOR_WRITE,descriptor.getCharacteristic());
    }  }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Status is not checked; only the new state decides the branch, and states other than
        // connected and disconnected are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            broadcastUpdate(ACTION_GATT_CONNECTED);
            // getPreferences returns the activity's private preference file, so the saved pedals
            // can only be read back through that same activity.
            SharedPreferences preferences = mainModel.mainActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The two checks are independent substring matches against string resources, so a name
            // containing both texts is saved under both key pairs.
            if(deviceItem.deviceName.contains(mainModel.mainActivity.getResources().getString(R.string.rightDeviceName))){
                editor.putString("last_connected_main_pedal", deviceItem.getDeviceName());
                editor.putString("last_connected_main_pedal_address", deviceItem.getAddress());
                editor.apply();
            }
            if(deviceItem.deviceName.contains(mainModel.mainActivity.getResources().getString(R.string.leftDeviceName))){
                editor.putString("last_connected_slave_pedal", deviceItem.getDeviceName());
                editor.putString("last_connected_slave_pedal_address", deviceItem.getAddress());
                editor.apply();
            }
            // Discovery is started through the device's stored gatt rather than the callback
            // argument. Its result arrives in onServicesDiscovered, which is the point where the
            // device becomes connected.
            deviceItem.mBluetoothGatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The flag is cleared before broadcasting, so receivers that query the device see it
            // as disconnected.
            deviceItem.setConnected(false);
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // A failed discovery sends nothing and leaves the connected flag as it was.
        if (status == BluetoothGatt.GATT_SUCCESS){
            deviceItem.setConnected(true);
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        super.onReliableWriteCompleted(gatt, status);
        Log.d("RelWriteComp", String.valueOf(status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status== BluetoothGatt.GATT_SUCCESS) {

            // UUID.toString yields lowercase hex, so the comparison ignores case to match the
            // uppercase constant.
            if(characteristic.getUuid().toString().compareToIgnoreCase(CyclingPowerService.Control_Point_Characteristic)==0) {
                Log.d("CyclingPW", "sucess");
            }
            // ON_CHARACTERISTIC_WRITE is package-private, so only receivers in this class's own package
            // scope can name it.
            broadcastUpdate(ON_CHARACTERISTIC_WRITE, characteristic);
            }
        else{
            // Failed writes are only logged; no broadcast tells receivers about the failure.
            Log.d("CharWrite failed", characteristic.getUuid().toString());
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The model is updated first, then a specific read broadcast and the generic data
        // broadcast are both sent.
        if (status== BluetoothGatt.GATT_SUCCESS) {
            processCharacteristicData(characteristic);
            broadcastUpdate(ON_CHARACTERISTIC_READ, characteristic);
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }else{
            Log.d("CharRead failed", characteristic.getUuid().toString());
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        // The RSSI is stored whatever the status is. Both broadcasts carry only the device name.
        deviceItem.rssi = rssi;
        broadcastUpdate(ACTION_DATA_AVAILABLE);
        broadcastUpdate(ON_RSSI_READ);


        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications come with no status, so every change is decoded and broadcast.
        processCharacteristicData(characteristic);
        broadcastUpdate(ON_CHARACTERISTIC_CHANGED, characteristic);
        broadcastUpdate(ACTION_DATA_AVAILABLE,characteristic);
    }

    // send notification Broadcast
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA_DEVICENAME,deviceItem.deviceName);
        mainModel.localBroadcastManager.sendBroadcast(intent);
    }

    // send Characteristic Broadcast
    private void broadcastUpdate(final String action,final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // The UUID extra is put as a UUID object, not as a string.
        intent.putExtra(EXTRA_DATA_UUID, characteristic.getUuid());
        final byte[] value = characteristic.getValue();

        intent.putExtra(EXTRA_DATA_VALUE, value);
        intent.putExtra(EXTRA_DATA_DEVICENAME,deviceItem.deviceName);
        mainModel.localBroadcastManager.sendBroadcast(intent);
    }
     // call readout of characteristic in Service
    private void processCharacteristicData(final BluetoothGattCharacteristic characteristic){
        // The UUID is uppercased because every case label is an uppercase constant. UUIDs not
        // listed are ignored. A new characteristic needs a compile-time constant different from
        // every other label, or the switch will not compile.
        switch (characteristic.getUuid().toString().toUpperCase()) {
            case BatteryService.Battery_Level_Characteristic:
                deviceItem.batteryService.readbatteryLevel_Characteristic(characteristic.getValue());
                break;
            case CyclingPowerService.Control_Point_Characteristic:
                deviceItem.cyclingPowerService.readControlPoint_Characteristic(characteristic.getValue());
                break;
            case CyclingPowerService.Measurement_Characteristic:
                deviceItem.cyclingPowerService.readMeasurement_Characteristic(characteristic.getValue());
                break;
            case DeviceInformationService.Firmware_Version_Characteristic:
                deviceItem.deviceInformationService.readFirmwareVersion_Characteristic(characteristic.getValue());
                break;
            case DeviceInformationService.Hardware_Version_Characteristic:
                deviceItem.deviceInformationService.readHardwareVersion_Characteristic(characteristic.getValue());
                break;
            case DeviceInformationService.Serial_Number_Characteristic:
                deviceItem.deviceInformationService.readSerialNumber_Characteristic(characteristic.getValue());
                break;
            case DeviceInformationService.Model_Number_Characteristic:
                deviceItem.deviceInformationService.readModellNumber_Characteristic(characteristic.getValue());
                break;
            case DeviceInformationService.Sid_Characteristic:
                deviceItem.deviceInformationService.readSid_Characteristic(characteristic.getValue());
                break;
            case SRMService.Battery_Characteristic:
                deviceItem.srmService.readBattery_Characteristic(characteristic.getValue());
                break;
            case SRMService.New_Dual_Force_Angle_Timestamp_Characteristic:
                deviceItem.srmService.readDual_Force_Angle_Timestamp_Characteristic(characteristic.getValue());
                break;
            case SRMService.Temperature_Characteristic:
                deviceItem.srmService.readTemperature_Characteristic(characteristic.getValue());
                break;
            case SRMService.Offset_Characteristic:
                deviceItem.srmService.readOffset_Characteristic(characteristic.getValue());
                break;
            case SRMService.Control_Point_Characteristic:
                deviceItem.srmService.readControlPoint_Characteristic(characteristic.getValue());
                break;
            case SRMService.Torque_Angle_Timestamp_Characteristic:
                deviceItem.srmService.readTorque_Angle_Timestamp_Characteristic(characteristic.getValue());
                break;
       }
    }




}
