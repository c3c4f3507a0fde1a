/*
 * Tracks one Bluetooth pedal: its connection status, which characteristics have been read, and the
 * service objects that hold its values. Once isRead sees the expected number of characteristics,
 * it runs a one-time cloud check. That check blocks while it runs, records errors in Preferences,
 * posts a firmware history entry when the versions differ, and may write new bridge sensitivities
 * over the SRM control point. srmService reports those writes back through update, which posts the
 * calibration history once no write is pending. Crank-length calls go to the Cycling Power or SRM
 * service depending on firmware version, and setConnected resets state and broadcasts the change.
 */
package de.elvivan.XPower.Model;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.util.Log;

import de.elvivan.XPower.Bluetooth.MyBluetoothGattCallback;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.Constants;
import de.elvivan.XPower.helper.Global;
import de.elvivan.XPower.helper.Utility;
import de.elvivan.XPower.io.Preferences;
import de.elvivan.XPower.io.RestAPI;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceItem implements Observer {

    public static final String CONNECTED_CHANGED = "de.elvivan.ExactApp.model.deviceItem.CONNECTED_CHANGED";
    public static final String FW_Version_Received = "de.elvivan.ExactApp.model.DeviceItem.FW_Version_Received";
    public static final String Crank_Length_Received = "de.elvivan.ExactApp.model.DeviceItem.Crank_Length_Received";
    /**
     * Each DeviceData kind appears at most once because a set ignores duplicates, so repeated
     * reads of one characteristic leave the size unchanged. isRead compares only this size against
     * a count. The synchronized wrapper locks single calls such as add, clear and size; iterating
     * over it needs a manual lock on the set.
     */
    private Set<DeviceData> dataReceived = Collections.synchronizedSet(EnumSet.noneOf(DeviceData.class));
    public boolean isDataRequested = false;
    /**
     * Makes checkDeviceInfo run once per readiness cycle; only clearValues sets it back to false.
     */
    private boolean evaluatingDeviceInfo = false;
    /**
     * Three states for each bridge write: null means no write expected, false means a write was
     * sent and awaits confirmation, true means the write was confirmed.
     */
    private Boolean evaluatingWriteOfSensitivityB1 = null;
    private Boolean evaluatingWriteOfSensitivityB2 = null;

    public enum Status {
        disconnected, connecting, connected, fwupdate, reset;
    }

    public int rssi;
    public String deviceName = "";
    public String address = "";
    private Status status = Status.disconnected;
    public long cadenceReceivedAtTimestamp = 0L;

    private RestAPI restAPIHelper = new RestAPI();

    public BluetoothGatt mBluetoothGatt;

    public int storageInterval = 1;

    public final SRMService srmService;
    public final CyclingPowerService cyclingPowerService;
    public final DeviceInformationService deviceInformationService;
    public final BatteryService batteryService;

    public int slavePedalOffset;

    /**
     * Only srmService is registered here as an observable of this item, so update receives write
     * results from that service alone.
     */
    public DeviceItem(String deviceName, String deviceAddress) {
        srmService = new SRMService(this);
        srmService.addObserver(this);
        cyclingPowerService = new CyclingPowerService(this);
        deviceInformationService = new DeviceInformationService(this);
        batteryService = new BatteryService(this);

        this.deviceName = deviceName;
        this.address = deviceAddress;
    }

    public void setDataReceived(DeviceData data) {
        this.dataReceived.add(data);
    }

    public Set<DeviceData> getDataReceived() {
        return dataReceived;
    }

    /**
     * A slaveSerial of -1 means no second pedal; MainModel.getPedals uses this to leave slavePedal
     * out.
     */
    public boolean isSingleSided() {
        return srmService.slaveSerial == -1;
    }

    /**
     * Posts one history entry and blocks the calling thread until the request thread ends. It then
     * reads code and response from the shared restAPIHelper. On a non-200 code, the response is
     * stored in Preferences under the serial number with key 2; if the response is not JSON, a
     * {"message": ...} object built from the parse error is stored instead. On 200 that stored
     * entry is deleted. An interrupt while waiting returns without touching Preferences.
     */
    private void commitHistoryToFactory(String serialNumber, String modelNumber, JSONObject completeJSONData) {
        Log.d("AURY", "ESEGUO HISTORY PER " + serialNumber + " per data: " + completeJSONData);

        Thread thread = restAPIHelper.requestLogHistory(serialNumber, modelNumber, completeJSONData);
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d("AURY", "ERRORE NEL THREAD DI REQUEST HISTORY " + e.getMessage());
                return;
            }
        }

        // code and response are read only after join returns, so they belong to this request;
        // checkDeviceInfo uses the same RestAPI instance.
        Log.d("AURY", "History result " + restAPIHelper.code);

        if (restAPIHelper.code != 200) { // 200 == successo, una volta eseguito rimuovo stored data.
            try {
                JSONObject errorMessage = new JSONObject(restAPIHelper.response);
                Preferences.addValue(serialNumber, 2, errorMessage);
            } catch (JSONException e) {
                try {
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("message", e.getMessage());
                    Preferences.addValue(serialNumber, 2, errorMessage);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        } else {
            //rimuovo associazione dato-dispositivo
            Preferences.deleteValue(serialNumber, 2);
        }
    }

    /**
     * Sends the serial, the model, the device firmware as an integer and the app's embedded
     * firmware layer, waits for the reply, then acts on it. Request errors are stored in
     * Preferences under key 1 and cleared on success. This runs on the thread that called isRead
     * and blocks it for the whole exchange, including any history post it makes.
     */
    private void checkDeviceInfo() {
        String serialNumber = deviceInformationService.serialNumber;
        String modelNumber = deviceInformationService.modelNumber;
        int fw = Utility.versionIntFromString(deviceInformationService.fwVersion, "\\.");
        String embeddedFwLevel = MainModel.getInstance().mainActivity.getResources().getString(R.string.embeddedfirmwarelayer);
        // The resource must hold a plain integer, otherwise parseInt throws before any request is
        // made.
        int mainFwLevel = Integer.parseInt(embeddedFwLevel);

        Thread thread = restAPIHelper.requestDeviceInfo(serialNumber, modelNumber, fw, mainFwLevel);
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.d("AURY", "ERRORE THREAD REQUEST DEVICE INFO " + e.getMessage());
                e.printStackTrace();
                return;
            }
        }

        try {
            // The body is parsed before the status is checked, so a non-JSON error body falls to
            // the catch below and is stored as a message object.
            JSONObject cloudJSON = new JSONObject(restAPIHelper.response);
            if (restAPIHelper.code != 200) {
                Log.d("AURY", "DEVICE INFO FALLITA. status=" + restAPIHelper.code);
                Preferences.addValue(serialNumber, 1, cloudJSON);
                return;
            }
            Preferences.deleteValue(serialNumber, 1); // information received. delete last errors
            if (cloudJSON.has("firmware")) {
                JSONObject firmwareObject = cloudJSON.getJSONObject("firmware");
                int cloudFwVersion = firmwareObject.getInt(Constants.FIRMWARE_VALUE);
                Log.d("AURY", "Controllo la versione di fw remoto=" + cloudFwVersion + " e locale=" + fw);
                if (cloudFwVersion != fw) { // check if cloud version is different. if so, commit offline history
                    Log.d("AURY", "Inserisco la history per fw pedale ");
                    // Posts the local version, not the cloud one, as {"operation": FIRMWARE,
                    // "data": {FIRMWARE_VALUE: fw}}; for example, cloud 5 and local 6 posts 6.
                    JSONObject internalValue = new JSONObject();
                    internalValue.put(Constants.FIRMWARE_VALUE, fw);

                    JSONObject completeJSONData = new JSONObject();
                    completeJSONData.put("operation", Constants.FIRMWARE);
                    completeJSONData.put("data", internalValue);
                    commitHistoryToFactory(serialNumber, modelNumber, completeJSONData);
                }
            } else
                Log.d("AURY", "Campo firmware non presente, ignorato");

            if (cloudJSON.has("calibrationFixed")) {
                Log.d("AURY", "Controllo la calibrazion fixed");
                // Sensitivities are written only when the cloud reports calibration as not yet
                // fixed and also supplies a calibration object.
                if (!cloudJSON.getBoolean("calibrationFixed") && cloudJSON.has("calibration")) {
                    JSONObject calibrationObject = cloudJSON.getJSONObject("calibration");
                    int compSensitivity1 = calibrationObject.getInt(Constants.CALIBRATION_FIXED_COMP_SENSITIVITY_1);
                    int compSensitivity2 = calibrationObject.getInt(Constants.CALIBRATION_FIXED_COMP_SENSITIVITY_2);

                    // A zero value is skipped, and a bridge is written only if its sensitivity was
                    // already read from the device. Setting the flag to false before the write
                    // marks it pending, so a confirmation for the other bridge cannot post the
                    // pair early.
                    if (compSensitivity1 != 0 && getDataReceived().contains(DeviceData.Sensitivity)) { // b1
                        Log.d("AURY", "Scrivo sensitivita per B1 nuova: " + compSensitivity1);
                        evaluatingWriteOfSensitivityB1 = false;
                        MainModel.getInstance().bluetoothLeService.accessSRMServiceControlPointCharacteristic(this, SRMService.setSensitivityB1(compSensitivity1));
                    }

                    if (compSensitivity2 != 0 && getDataReceived().contains(DeviceData.SecondBridgeSensitivity)) { // b2
                        Log.d("AURY", "Scrivo sensitivita per B2 nuova: " + compSensitivity2);
                        evaluatingWriteOfSensitivityB2 = false;
                        MainModel.getInstance().bluetoothLeService.accessSRMServiceControlPointCharacteristic(this, SRMService.setSensitivityB2(compSensitivity2));
                    }
                } else
                    Log.d("AURY", "Calibration fixed gia effettuata");
            } else
                Log.d("AURY", "Campo calibrationFixed non presente, ignorato");


        } catch (JSONException e) {
            // Any JSON failure is stored under key 1 as a message object, including a missing key
            // inside the firmware or calibration object.
            e.printStackTrace();
            try {
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("message", e.getMessage());
                Preferences.addValue(serialNumber, 1, errorMessage);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            Log.d("AURY", "Errore generico nella checkDeviceInfo " + e.getMessage());
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof ObservableValue) {
            ObservableValue observable_value = (ObservableValue) o;
            if (observable_value.operation == ObservableValue.OP_READ || observable_value.operation == ObservableValue.OP_READ_ERROR) {
                return;
            } else if (observable_value.operation == ObservableValue.OP_WRITE_ERROR) {
                evaluatingWriteOfSensitivityB1 = evaluatingWriteOfSensitivityB2 = null;
                return;
            }

            try {
                // Trace for two writes: B1 and B2 both start false. The B1 confirmation sets B1 to
                // true, but B2 is still false, so nothing is posted. The B2 confirmation sets B2
                // to true and sees B1 true, so it posts srmService.sensitivity with the new B2
                // value and resets both flags.
                switch (observable_value.type) {
                    case Sensitivity:
                        Log.d("AURY", "Scrittura B1 eseguita con successo al dispo ");

                        evaluatingWriteOfSensitivityB1 = true;
                        // The history entry is sent once no bridge write is still pending. With
                        // two writes, whichever confirmation arrives second posts the pair, taking
                        // the other bridge's value from srmService.
                        if (!Boolean.FALSE.equals(evaluatingWriteOfSensitivityB2)) {
                            JSONObject internalValue = new JSONObject();
                            // The cast requires sensitivity writes to carry an Integer value; any
                            // other type throws ClassCastException, which the JSONException
                            // handler does not catch.
                            internalValue.put(Constants.CALIBRATION_FIXED_COMP_SENSITIVITY_1, ((Integer) observable_value.value).intValue());
                            internalValue.put(Constants.CALIBRATION_FIXED_COMP_SENSITIVITY_2, srmService.second_brige_sensitivity);

                            JSONObject completeJSONData = new JSONObject();
                            completeJSONData.put("operation", Constants.CALIBRATION_FIXED);
                            completeJSONData.put("data", internalValue);
                            commitHistoryToFactory(deviceInformationService.serialNumber, deviceInformationService.modelNumber, completeJSONData);

                            // Resetting to null closes the pair, so a later lone confirmation is
                            // handled as a single write.
                            evaluatingWriteOfSensitivityB1 = evaluatingWriteOfSensitivityB2 = null;
                        }
                        break;
                    case SecondBridgeSensitivity:
                        evaluatingWriteOfSensitivityB2 = true;
                        Log.d("AURY", "Scrittura B2 eseguita con successo al dispo ");

                        if (!Boolean.FALSE.equals(evaluatingWriteOfSensitivityB1)) {
                            JSONObject internalValue = new JSONObject();
                            internalValue.put(Constants.CALIBRATION_FIXED_COMP_SENSITIVITY_1, srmService.sensitivity);
                            internalValue.put(Constants.CALIBRATION_FIXED_COMP_SENSITIVITY_2, ((Integer) observable_value.value).intValue());

                            JSONObject completeJSONData = new JSONObject();
                            completeJSONData.put("operation", Constants.CALIBRATION_FIXED);
                            completeJSONData.put("data", internalValue);
                            commitHistoryToFactory(deviceInformationService.serialNumber, deviceInformationService.modelNumber, completeJSONData);

                            evaluatingWriteOfSensitivityB1 = evaluatingWriteOfSensitivityB2 = null;
                        }
                        break;
                    default:
                        Log.d("AURY", "Scrittura di " + observable_value.type + " eseguita con successo al dispo ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("AURY", "ECCEZIONE update " + e.getMessage());
            }
        }
    }

    /**
     * Readiness counts only the size, not which kinds arrived. A right pedal needs every
     * DeviceData value; a left pedal needs three fewer, or four fewer when the main pedal is in
     * zwiftMode. With 20 values, a left pedal is ready at 17, or at 16 in zwiftMode. The first
     * true result calls checkDeviceInfo synchronously, so the caller waits for the network
     * exchange.
     */
    public boolean isRead() {
        int leftPedalCharacteristicsCount = DeviceData.values().length - 3;
        // zwiftMode is read from mainPedal even when this item is the slave.
        if (MainModel.getInstance().mainPedal.srmService.zwiftMode) {
            leftPedalCharacteristicsCount = DeviceData.values().length - 4;
        }
        boolean returnValue = false;

        if (isRightPedal()) {
            if (dataReceived.size() == DeviceData.values().length)
                returnValue = true;

            Log.d("R Pronto?", "dataReceived.size() == DeviceData.values().length " + dataReceived.size() + ", " + DeviceData.values().length);
        } else {
            if (dataReceived.size() == leftPedalCharacteristicsCount)
                returnValue = true;

            Log.d("L Pronto?", "dataReceived.size() == leftPedalCharacteristicsCount " + dataReceived.size() + ", " + leftPedalCharacteristicsCount);
        }

        if (returnValue) {
            Log.d("READY", "Dispositivo pronto");
            if (evaluatingDeviceInfo == false) {
                evaluatingDeviceInfo = true;
                checkDeviceInfo();
            }
        }

        return returnValue;
    }

    /**
     * Setting evaluatingDeviceInfo back to false lets the cloud check run again the next time
     * isRead is satisfied.
     */
    public void clearValues() {
        evaluatingDeviceInfo = false;
        srmService.clearValues();
        cyclingPowerService.clearValues();
        deviceInformationService.clearValues();
        batteryService.clearValues();

        dataReceived.clear();
    }

    public int getIndex() {
        if (isRightPedal())
            return 0;
        else
            return 1;
    }

    public int getCrankLength() {
        // Firmware below "1.1.3" keeps crank length in the Cycling Power service, and later
        // firmware keeps it in the SRM service.
        if (Global.compareVersions(deviceInformationService.fwVersion, "1.1.3") < 0) {
            return cyclingPowerService.crankLength;
        } else {
            return srmService.crankLength;
        }
    }

    /**
     * Uses the same "1.1.3" threshold as getCrankLength, so the flag reported comes from the
     * service whose value is returned.
     */
    public boolean getIsCrankLengthReceived() {
        if (Global.compareVersions(deviceInformationService.fwVersion, "1.1.3") < 0) {
            return cyclingPowerService.isCrankLenghtReceived;
        } else {
            return srmService.isCrankLenghtReceived;
        }
    }

    /**
     * Sends the read request to the control point of whichever service holds crank length for this
     * firmware; the reply is not awaited here.
     */
    public void requestCrankLength() {
        if (Global.compareVersions(deviceInformationService.fwVersion, "1.1.3") < 0) {
            MainModel.getInstance().bluetoothLeService.accessCyclingPowerServiceControlPointCharacteristic(this, CyclingPowerService.get_Crank_Length());
        } else {
            MainModel.getInstance().bluetoothLeService.accessSRMServiceControlPointCharacteristic(this, SRMService.get_Crank_Length());
        }
    }

    /**
     * The received flag is cleared before the write, so getIsCrankLengthReceived reports false
     * until that service sets it again.
     */
    public void set_Crank_Length(double crankLenght) {
        if (Global.compareVersions(deviceInformationService.fwVersion, "1.1.3") < 0) {
            cyclingPowerService.isCrankLenghtReceived =  false;
            MainModel.getInstance().bluetoothLeService.accessCyclingPowerServiceControlPointCharacteristic(this, CyclingPowerService.set_Crank_Length(crankLenght));
        } else {
            srmService.isCrankLenghtReceived =  false;
            MainModel.getInstance().bluetoothLeService.accessSRMServiceControlPointCharacteristic(this, SRMService.set_Crank_Length(crankLenght));
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isConnected() {
        return status.equals(Status.connected);
    }

    public boolean isDisconnected() {
        return status.equals(Status.disconnected);
    }

    public boolean isConnecting() {
        return status.equals(Status.connecting);
    }

    public boolean isFWUpdating() {
        return status.equals(Status.fwupdate);
    }

    public boolean isReseting() {
        return status.equals(Status.reset);
    }

    public String getAddress() {
        return address;
    }

    public void setStatus(Status newStatus) {
        this.status = newStatus;
    }

    public boolean isRightPedal() {
        // setConnected clears the name of a left pedal on disconnect but keeps a right pedal's
        // name, so a right pedal is still recognized as right afterwards.
        return deviceName.contains(MainModel.getInstance().mainActivity.getResources().getString(R.string.rightDeviceName));
    }

    /**
     * connected=true only sets the status. On disconnect, unless a firmware update is running,
     * this clears values, rssi and the data-requested flag, closes and releases the GATT handle,
     * and broadcasts ACTION_DATA_AVAILABLE. CONNECTED_CHANGED is broadcast in every case, and any
     * disconnect clears this item's queued commands, even during a firmware update.
     */
    public void setConnected(boolean connected) {
        if (connected) {
            status = Status.connected;
        } else if (status != Status.fwupdate) {
            status = Status.disconnected;
            clearValues();
            if (!isRightPedal())
                deviceName = "";
            rssi = 0;
            isDataRequested = false;
            final Intent intent = new Intent(MyBluetoothGattCallback.ACTION_DATA_AVAILABLE);
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
        }
        final Intent intent = new Intent(DeviceItem.CONNECTED_CHANGED);
        MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
        if (!connected) {
            MainModel.getInstance().bluetoothLeService.clearCommandQueue(this);
        }
    }

    /**
     * Changes only these three readings; dataReceived, status and the connection are left as they
     * are, unlike clearValues.
     */
    public void cadenceTimeout() {
        cyclingPowerService.power = 0;
        cyclingPowerService.powerBalanceRefLeftPedal = 255;
        srmService.cadence = 0;
    }

}
