/*
 * Holds the battery level that is decoded from a device's Battery Level characteristic.
 */
package de.elvivan.XPower.Model;

import java.util.UUID;

public class BatteryService {

    public static final UUID UUID = java.util.UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");

    public static final String Battery_Level_Characteristic = "00002A19-0000-1000-8000-00805F9B34FB";

    private final DeviceItem deviceItem;
    public byte batteryLevel = 0;


    public BatteryService(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
    }

    /**
     * Only the first byte is used. A null or empty value keeps the previous level.
     */
    public void readbatteryLevel_Characteristic(byte [] value){
        if (value != null && value.length > 0) {
            batteryLevel = value[0];
        }
    }

    void clearValues(){
        batteryLevel = 0;
    }
}
