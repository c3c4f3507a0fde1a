package de.elvivan.XPower.Bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.elvivan.XPower.Model.CyclingPowerService;
import de.elvivan.XPower.Model.DeviceData;
import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.helper.NotificationCreator;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Foreground service that owns the GATT connections of both pedals. GATT allows one operation at
 * a time, so every read, write, subscription and RSSI request goes into the pedal's queue and the
 * next one is sent when MyBluetoothGattCallback broadcasts the answer to the previous one.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * A confirmed subscription of these characteristics marks the value Pedal.requestPedalInfo
     * waits for.
     */
    private static final Map<String, DeviceData> SUBSCRIPTIONS = new HashMap<>();

    static {
        SUBSCRIPTIONS.put(CyclingPowerService.Control_Point_Characteristic, DeviceData.CyclingPowerServiceCP);
        SUBSCRIPTIONS.put(SRMService.Control_Point_Characteristic, DeviceData.SRMServiceCP);
        SUBSCRIPTIONS.put(SRMService.Temperature_Characteristic, DeviceData.SRMServiceTemperature);
        SUBSCRIPTIONS.put(SRMService.Battery_Characteristic, DeviceData.SRMServiceBattery);
        SUBSCRIPTIONS.put(SRMService.Offset_Characteristic, DeviceData.SRMServiceOffset);
    }

    private interface Command {
        /** Returns false when GATT refused the operation, so no answer will come. */
        boolean send(BluetoothGatt gatt);
    }

    private static class CommandQueue {
        final ArrayDeque<Command> commands = new ArrayDeque<>();
        boolean busy = false;
    }

    private final IBinder mBinder = new LocalBinder();
    private final MainModel mainModel = MainModel.getInstance();
    private final Map<DeviceItem, CommandQueue> commandQueues = new HashMap<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceName = intent.getStringExtra(MyBluetoothGattCallback.EXTRA_DATA_DEVICENAME);
            DeviceItem answered = null;
            synchronized (commandQueues) {
                for (DeviceItem item : commandQueues.keySet()) {
                    if (item.deviceName.equals(deviceName)) {
                        answered = item;
                        queueOf(item).busy = false;
                    }
                }
            }
            if (answered == null) {
                return;
            }
            if (MyBluetoothGattCallback.ON_DESCRIPTOR_WRITE.equals(intent.getAction())) {
                DeviceData data = SUBSCRIPTIONS.get(intent.getSerializableExtra(MyBluetoothGattCallback.EXTRA_DATA_UUID).toString().toUpperCase());
                if (data != null) {
                    answered.setDataReceived(data);
                }
            }
            sendNext(answered);
        }
    };

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(MyBluetoothGattCallback.ON_CHARACTERISTIC_READ);
        filter.addAction(MyBluetoothGattCallback.ON_CHARACTERISTIC_WRITE);
        filter.addAction(MyBluetoothGattCallback.ON_DESCRIPTOR_WRITE);
        filter.addAction(MyBluetoothGattCallback.ON_RSSI_READ);
        mainModel.localBroadcastManager.registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(this));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public void connect(DeviceItem item) {
        BluetoothDevice device = mainModel.bTAdapter.getRemoteDevice(item.getAddress());
        item.setStatus(DeviceItem.Status.connecting);
        item.mBluetoothGatt = device.connectGatt(this, false, new MyBluetoothGattCallback(item), BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect(DeviceItem item) {
        if (item.mBluetoothGatt != null) {
            item.mBluetoothGatt.disconnect();
        }
    }

    public void readCharacteristic(DeviceItem item, UUID serviceUuid, String characteristicUuid) {
        enqueue(item, gatt -> {
            BluetoothGattCharacteristic characteristic = characteristicOf(gatt, serviceUuid, characteristicUuid);
            return characteristic != null && gatt.readCharacteristic(characteristic);
        });
    }

    public void subscribeCharacteristic(DeviceItem item, UUID serviceUuid, String characteristicUuid, boolean enable) {
        enqueue(item, gatt -> {
            BluetoothGattCharacteristic characteristic = characteristicOf(gatt, serviceUuid, characteristicUuid);
            if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                return false;
            }
            if (!enable) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            return gatt.writeDescriptor(descriptor);
        });
    }

    public void accessSRMServiceControlPointCharacteristic(DeviceItem item, byte[] value) {
        write(item, SRMService.UUID, SRMService.Control_Point_Characteristic, value, 1);
    }

    public void accessCyclingPowerServiceControlPointCharacteristic(DeviceItem item, byte[] value) {
        accessCyclingPowerServiceControlPointCharacteristic(item, value, 1);
    }

    /**
     * @param attempts how often the write is tried when GATT refuses it
     */
    public void accessCyclingPowerServiceControlPointCharacteristic(DeviceItem item, byte[] value, int attempts) {
        write(item, CyclingPowerService.UUID, CyclingPowerService.Control_Point_Characteristic, value, attempts);
    }

    public void readRemoteRssi(DeviceItem item) {
        enqueue(item, BluetoothGatt::readRemoteRssi);
    }

    public void clearCommandQueue(DeviceItem item) {
        synchronized (commandQueues) {
            CommandQueue queue = queueOf(item);
            queue.commands.clear();
            queue.busy = false;
        }
    }

    private void write(DeviceItem item, UUID serviceUuid, String characteristicUuid, byte[] value, int attempts) {
        enqueue(item, gatt -> {
            BluetoothGattCharacteristic characteristic = characteristicOf(gatt, serviceUuid, characteristicUuid);
            if (characteristic == null) {
                return false;
            }
            characteristic.setValue(value);
            for (int i = 0; i < attempts; i++) {
                if (gatt.writeCharacteristic(characteristic)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static BluetoothGattCharacteristic characteristicOf(BluetoothGatt gatt, UUID serviceUuid, String characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private CommandQueue queueOf(DeviceItem item) {
        CommandQueue queue = commandQueues.get(item);
        if (queue == null) {
            queue = new CommandQueue();
            commandQueues.put(item, queue);
        }
        return queue;
    }

    private void enqueue(DeviceItem item, Command command) {
        synchronized (commandQueues) {
            queueOf(item).commands.add(command);
        }
        sendNext(item);
    }

    /**
     * Sends queued commands until one is accepted by GATT; its answer's broadcast sends the next.
     */
    private void sendNext(DeviceItem item) {
        synchronized (commandQueues) {
            CommandQueue queue = queueOf(item);
            while (!queue.busy && !queue.commands.isEmpty()) {
                Command command = queue.commands.poll();
                BluetoothGatt gatt = item.mBluetoothGatt;
                if (gatt != null && item.isConnected()) {
                    queue.busy = command.send(gatt);
                    if (!queue.busy) {
                        Log.d("BluetoothLeService", "GATT refused a command of " + item.deviceName);
                    }
                }
            }
        }
    }
}
