/*
 * Builds Cycling Power control point requests and decodes control point replies and power
 * measurements for one pedal. The static builders return byte arrays for callers to write to the
 * device. Replies come back through readControlPoint_Characteristic, which updates the crank
 * length or calibration state and broadcasts the result through MainModel's local broadcast
 * manager. readMeasurement_Characteristic stores power, balance and the last two crank time
 * samples that isEventValid compares. clearValues restores the state from before the first
 * measurement, so the two-sample warm-up starts again.
 */
package de.elvivan.XPower.Model;

import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class CyclingPowerService {

    public static final UUID UUID = java.util.UUID.fromString("00001818-0000-1000-8000-00805F9B34FB");

    public static final String Measurement_Characteristic = "00002A63-0000-1000-8000-00805F9B34FB";
    public static final String Control_Point_Characteristic = "00002A66-0000-1000-8000-00805F9B34FB";

    /**
     * Broadcast after every calibration reply, carrying a device number extra and a
     * calibrationSuccess flag.
     */
    public static final String PEDAL_CALIBRATED = "de.elvivan.ExactApp.model.CyclingPowerService.PEDAL_CALIBRATED";

    private final static byte Set_Crank_Length = 0x04;
    private static final byte Get_Crank_Length = 0x05;
    public static final byte Offset_Calibration = 0x0C;

    private final DeviceItem deviceItem;
    /**
     * Taken from bytes 5 and 6 of a successful calibration reply; a shorter reply keeps the
     * earlier value.
     */
    private int calibrationResponse = 0;
    int crankLength = 0;
    public int power = 0;

    /**
     * -1 means no sample yet; real samples are 16-bit values from 0 to 65535, so they can never
     * equal it.
     */
    private int previousAccumulatedCrankTime = -1;
    private int accumulatedCrankTime = -1;
    public int powerBalanceRefLeftPedal = 0xFF;

    private boolean calibrated = false;
    boolean isCrankLenghtReceived = false;

    public CyclingPowerService(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
    }

    /**
     * Sends twice the length as a little-endian 16-bit value after the opcode. For example, 172.5
     * mm gives 345 = 0x0159, so the bytes are 0x04, 0x59, 0x01. Lengths outside 110 to 237 return
     * three zero bytes.
     */
    static byte[] set_Crank_Length(double crankLengthInMm){
        byte[] setCrankLengthArray = new byte[3];
        if (crankLengthInMm >= 110 && crankLengthInMm <= 237) {
            // The cast truncates: 172.7 mm gives 345.4, which becomes 345.
            int crankLengthUnit = (int) (crankLengthInMm * 2);
            setCrankLengthArray[0] = Set_Crank_Length;
            setCrankLengthArray[1] = (byte) (crankLengthUnit & 0xff);
            setCrankLengthArray[2] = (byte) ((crankLengthUnit >> 8) & 0xff);

            }
        return setCrankLengthArray;
    }

    static byte[] get_Crank_Length(){
        byte[] getCrankLengthArray = {Get_Crank_Length} ;

        Log.d("Crank length request", "True");

        return getCrankLengthArray;
    }

    public static byte[] Start_Offset_Calibration() {

        byte[] startOffsetCalibrationArray = {Offset_Calibration};

        return startOffsetCalibrationArray;

    }

    public void readControlPoint_Characteristic(byte[] value){

        // A reply needs at least two bytes, because the request code echoed in byte 1 selects the
        // branch.
        if (value == null || value.length < 2) {
            return;
        }

        switch (value[1]) {
            // There is no break here, so a set reply is parsed exactly like a get reply.
            case Set_Crank_Length:
                Log.d("Crank Length Set:", "True");
            case Get_Crank_Length:

                //Get Crank Length
                if (value.length > 4 ) {
                    // Bytes 3 and 4 form a little-endian signed value that is multiplied by 10
                    // before being halved. Raw 345 gives 345*10/2 = 1725.
                    crankLength = ((short) ((value[3] & 0xFF) | ((value[4] & 0xFF) << 8))) * 10/2;
                    Log.d("Crank Length:", Integer.toString(crankLength));
                    isCrankLenghtReceived = true;
                    Intent intent = new Intent (DeviceItem.Crank_Length_Received);
                    MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);


                    deviceItem.setDataReceived(DeviceData.CrankLength);

                }
                break;
            case Offset_Calibration:
                Log.d("Offset_Calibration", "received");
                // Success needs a third byte equal to 0x01. A shorter reply counts as a failure
                // but is still broadcast below.
                boolean calibrationSuccess = value.length > 2 && value[2] == 0x01;
                if (calibrationSuccess) {
                 Log.d("Offset_Calibration", "success");
                 calibrated = true;
                 if (value.length > 6) {
                     calibrationResponse = ((value[5] & 0xFF) | ((value[6] & 0xFF) << 8)) ;
                 }
                 Log.d("CalibrationResp", String.valueOf(calibrationResponse));
                 Log.d("CalibrationDev", String.valueOf(deviceItem.isRightPedal()?0:1));}

             Intent intent = new Intent(PEDAL_CALIBRATED);
             // The device number is 0 for the right pedal and 1 for any other.
             intent.putExtra(SRMService.DeviceNumber, deviceItem.isRightPedal()?0:1);
             intent.putExtra("calibrationSuccess", calibrationSuccess);
                MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);


            break;
        }

    }

    public boolean isEventValid(){
        // if no previous value exists or no cad is registered , event is not valid
        return ((previousAccumulatedCrankTime != -1) && (accumulatedCrankTime != -1) && (overlapping(previousAccumulatedCrankTime,accumulatedCrankTime)>0));
    }

    /**
     * Equal samples give 0, so an unchanged crank time means isEventValid reports no new event.
     */
    private int overlapping(int previousAccumulatedCrankTime,int accumulatedCrankTime){
        // A 16-bit counter that wrapped: previous 65000 and current 200 give 536 + 200 = 736.
        if (accumulatedCrankTime < previousAccumulatedCrankTime) // in case of roll-over
            return (0x10000 - previousAccumulatedCrankTime) + accumulatedCrankTime;
        else
            return (accumulatedCrankTime - previousAccumulatedCrankTime);
    }

    /**
     * Power is bytes 2 and 3 read little-endian as a signed 16-bit value: 0x2C, 0x01 gives 300,
     * and 0xFF, 0xFF gives -1. The balance is byte 4 unsigned, and the crank time is bytes 8 and 9
     * unsigned.
     */
    public void readMeasurement_Characteristic(byte[] value) {
        // Byte 9 is the highest index read, so any shorter value is ignored completely and changes
        // nothing.
        if (value == null || value.length < 10) {
            return;
        }
        //Power
        power = (short) ((value[2] & 0xFF) | ((value[3] & 0xFF) << 8)) ;
        //Power Balance Reference
        powerBalanceRefLeftPedal = (value[4] & 0xFF);


            // The first measurement only fills the previous sample, so isEventValid stays false
            // until a second measurement arrives.
            if (previousAccumulatedCrankTime==-1) // in case of first round
                previousAccumulatedCrankTime = ((value[8] & 0xFF) | ((value[9] & 0xFF) << 8));
            else {
                if (accumulatedCrankTime == -1) { // in case of second round
                    accumulatedCrankTime = ((value[8] & 0xFF) | ((value[9] & 0xFF) << 8));
                } else {
                    // From the third measurement on, the two samples shift along so they always
                    // hold the latest pair.
                    previousAccumulatedCrankTime = accumulatedCrankTime;
                    accumulatedCrankTime = ((value[8] & 0xFF) | ((value[9] & 0xFF) << 8));
                }
            }
        }

    void clearValues() {
        crankLength = 0;
        power = 0;
        powerBalanceRefLeftPedal = 0;
        calibrated = false;
        isCrankLenghtReceived = false;
        previousAccumulatedCrankTime = -1;
        accumulatedCrankTime = -1;
    }
}
