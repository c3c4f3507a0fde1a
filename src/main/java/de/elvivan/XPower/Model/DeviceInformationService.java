/*
 * Keeps the identity values read from one device's information characteristics and tells the
 * owning DeviceItem as each one arrives. Strings are built from the raw bytes with the platform
 * default charset. The firmware version also triggers a FW_Version_Received broadcast, but only
 * when its text differs from the stored one. clearValues resets every field to empty or zero, so a
 * later read of the same firmware counts as a change again.
 */
package de.elvivan.XPower.Model;

import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class DeviceInformationService {
    public static final UUID UUID = java.util.UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    public static final String Model_Number_Characteristic = "00002A24-0000-1000-8000-00805F9B34FB";
    public static final String Serial_Number_Characteristic = "00002A25-0000-1000-8000-00805F9B34FB";
    public static final String Firmware_Version_Characteristic = "00002A26-0000-1000-8000-00805F9B34FB";
    public static final String Hardware_Version_Characteristic = "00002A27-0000-1000-8000-00805F9B34FB";
    public static final String Sid_Characteristic = "00002A23-0000-1000-8000-00805F9B34FB";

    private final DeviceItem deviceItem;

    public DeviceInformationService(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
    }

    public String serialNumber = "";
    public String modelNumber = "";
    public String fwVersion = "";
    public String hwVersion = "";
    public long sid = 0;

    public void readSerialNumber_Characteristic(byte[] value){
        serialNumber = new String(value);
        deviceItem.setDataReceived(DeviceData.SerialNumber);
    }


    public void readModellNumber_Characteristic(byte[] value){
        modelNumber = new String(value);
        deviceItem.setDataReceived(DeviceData.ModelNumber);
    }

    public void readFirmwareVersion_Characteristic(byte[] value){

            // The broadcast only fires when the version text changes.
            if (!fwVersion.equals(new String(value))) {
                fwVersion = new String(value);
                Intent intent = new Intent(DeviceItem.FW_Version_Received);
                deviceItem.setDataReceived(DeviceData.FWVersion);
                MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
            }
    }

    public void readHardwareVersion_Characteristic(byte[] value){
        hwVersion = new String(value);
        deviceItem.setDataReceived(DeviceData.HWVersion);
    }

    /**
     * Bytes are read big-endian: 0x01, 0x02 gives 1 << 8 | 2 = 258. Masking with 0xFF keeps each
     * byte between 0 and 255, so sign bits cannot spill into higher bytes. An empty value gives 0.
     */
    public void readSid_Characteristic(byte[] value){
        short[] sidArray = new short[value.length];

        for (int i = 0;i < value.length; i++){
            sidArray[i] = (short) (value[i] & 0xFF);
        }
        // A new read replaces the old sid. More than 8 bytes shift past the width of a long.
        sid = 0;
        for (int i = 0;i < sidArray.length;i++){
            sid |=  (long) sidArray[sidArray.length - i - 1] << (i * 8);
        }
        Log.d("SPORT", "" + sid);
        deviceItem.setDataReceived(DeviceData.Sid);
    }

    void clearValues(){
        serialNumber = "";
        modelNumber = "";
        sid = 0;
        fwVersion = "";
        hwVersion = "";
    }
}
