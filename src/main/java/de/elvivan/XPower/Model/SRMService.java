/*
 * Decodes raw byte packets from a pedal sensor's characteristics, which are identified by the UUID
 * strings below, and builds the command frames sent to its control point. Each read method parses
 * little-endian fields into public fields, marks the value as received on the owning DeviceItem,
 * and announces results as Intents through MainModel's localBroadcastManager, or through
 * Observable notifications for sensitivity. The three torque/force parsers share revolution state
 * (prevCadCount, prevRefTime, oldRevTimeStamp) and the adcValues buffer, so packets must be fed in
 * arrival order. Every command frame starts with 0xBB, then a command id, then 0x01 to set or 0x02
 * to request, then any little-endian payload; responses come back through
 * readControlPoint_Characteristic keyed by that same id.
 */
package de.elvivan.XPower.Model;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;

/**
 * Observers are notified only for the two sensitivity responses; every other result leaves this
 * class as a local broadcast.
 */
public class SRMService extends Observable {
	/**
	 * Intent action names used by the parsers; the EXTRA_DATA_ keys below name the extras those
	 * Intents carry.
	 */
	public final static String INSTANT_TORQUE_SEND = "de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_TORQUE_SEND";
	public final static String INSTANT_Dual_Force_SEND = "de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_Dual_Force_SEND";
	public final static String TORQUE_SEND = "de.elvivan.ExactApp.model.SRMSERVICE.TORQUE_SEND";
	public final static String Torque_RECEIVED = "de.elvivan.ExactApp.model.SRMSERVICE.Torque_RECEIVED";
	public final static String Cadence_RECEIVED = "de.elvivan.ExactApp.model.SRMSERVICE.Cadence_RECEIVED";
	public final static String Sensitivity_Received = "de.elvivan.ExactApp.model.SRMSERVICE.Sensitivity_Received";

	public final static String EXTRA_DATA_TORQUE = "de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_TORQUE";
	public final static String EXTRA_DATA_ANGLE = "de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_ANGLE";
	public final static String EXTRA_DATA_Revtime = "de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Revtime";
	public final static String EXTRA_DATA_Radial_Force = "de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Radial_Force";
	public final static String EXTRA_DATA_Tangential_Force = "de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Tangential_Force";
	public static final String SLAVE_CHANGED = "de.elvivan.ExactApp.model.SRMSERVICE.SLAVE_CHANGED";
	public static final String Single_Leg_Mode_Changed = "de.elvivan.ExactApp.model.SRMSERVICE.Single_Leg_Mode_Changed";
	public final static String Load_Calibration_Success = "de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Success";
	public final static String Load_Calibration_Failed = "de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Failed";
	public final static String PEDAL_ANGLE_CALIBRATED = "de.elvivan.ExactApp.model.SRMSERVICE.PEDAL_ANGLE_CALIBRATED";

	/**
	 * Cadence_RECEIVED intents put the revolution time under this key, which is a different string
	 * from EXTRA_DATA_Revtime on dual-force intents, so a receiver has to read the key that
	 * matches the action.
	 */
	private static final String EXTRA_DATA_REVTIME = "de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_REVTIME";
	private static final String Slave_Serial_Changed = "de.elvivan.ExactApp.model.SRMSERVICE.Slave_Serial_Changed";

	/**
	 * Extra key holding the pedal number: 0 when deviceItem.isRightPedal() is true, 1 otherwise.
	 */
	public static final String DeviceNumber = "de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber";
	public static final String Zwift_Mode_Changed = "de.elvivan.ExactApp.model.SRMSERVICE.Zwift_Mode_Changed";

	public static final UUID UUID = java.util.UUID.fromString("7F510001-1B15-11E5-B60B-1697F925EC7B");
	public static final String Offset_Characteristic = "7F510004-1B15-11E5-B60B-1697F925EC7B";

	public static final String Temperature_Characteristic = "7F510005-1B15-11E5-B60B-1697F925EC7B";
	public static final String Torque_Characteristic = "7F510007-1B15-11E5-B60B-1697F925EC7B";
	public static final String Control_Point_Characteristic = "7F510010-1B15-11E5-B60B-1697F925EC7B";
	public static final String New_Dual_Force_Angle_Timestamp_Characteristic = "7F510019-1B15-11E5-B60B-1697F925EC7B";
	public static final String Torque_Angle_Timestamp_Characteristic = "7F510015-1B15-11E5-B60B-1697F925EC7B";
	public static final String Battery_Characteristic = "7F510017-1B15-11E5-B60B-1697F925EC7B";
	/**
	 * Command ids: each one goes at index 1 of a frame built below and is matched against data[1]
	 * of a control-point response.
	 */
	private static final byte Sensitivity= 0x04;
	private static final byte Second_Bridge_Sensitivity = 0x16;

	public static final byte Slave_Serial = 0x09;
	private static final byte LifeTime_Counter = 0x08;
	public static final byte Zwift_Mode = 0x0B;
	public static final byte Single_Leg_Mode = 0x0C;
	public static final byte Standby_Time = 0x13;

	private static final byte Crank_Length = 0x32;

	private static final byte Load_Calibration = 0x26;
	private static final byte Mounting_Angle_Calibration = 0x20;
	private static final byte Mounting_Angle_Offset = 0x25;
	private static final byte Torque_threshold_for_cadence_detection = 0x30;
	private static final byte Motion_Assisted_Cadence_Threshold = 0x31;
	private static final byte Reset = 0x05;
	private static final byte Reset_StandBy_Timer = (byte) 0xBC;
	private static final byte Last_Calibration_Reference_Angle = 0x38;
	private static final byte Device_Body_Type = 0x39;
	private static final byte Temperature_Offset_Drift = 0x07;
	/**
	 * -1 means no serial yet; clearValues restores it, and setSlaveSerial treats both 0 and -1 as
	 * "no serial".
	 */
	public long slaveSerial = -1;
	public long lifetimeCounter;
	public long standbyTime;
	public int current_angle;
	public int lastCalibrationReferenceAngle;
	public short mountingAngleOffset;
	public short torque_threshold_for_cadence_detection;
	public int temperature;
	public int cadence;
	public boolean zwiftMode = false;
	public int stored_offset;
	public int instant_offset;
	public int stored_compensated_offset;
	public int calibrationTemp;
	public int stored_mounting_angle;
	public int second_bridge_instant_offset;
	public int second_bridge_stored_offset;
	public int second_bridge_stored_compensated_offset;
	public int sensitivity;
	public int second_brige_sensitivity;
	public int actTorque;
	public int maxTorque;
	public boolean singleLegMode = false;
	/**
	 * Raw 16-bit value as reported by the device; set_Crank_Length sends ten times the requested
	 * length, e.g. 172.5 becomes 1725.
	 */
	public int crankLength = 0;
	public int motion_Assisted_Cadence_Threshold;
	public int batteryLevel;
	public int batteryVoltage;
	boolean isCrankLenghtReceived = false;
	public DeviceBodyType deviceBodyType;


	private boolean calibrated;
	private double cadSwitchOffset;
	private double cadSwitchAngle;
	private boolean isSlaveSerialReceived = false;
	/**
	 * Last revolution timestamp seen by the two torque parsers; 0 means none, so the next
	 * difference is reported as 0.
	 */
	private int oldRevTimeStamp = 0;
	private final DeviceItem deviceItem;
	/**
	 * Torque values gathered between revolutions; it is handed off either in a TORQUE_SEND intent
	 * or inside the next Cadence_RECEIVED intent, then replaced with a new list.
	 */
	private List<Integer> adcValues = new ArrayList<Integer>();
	public Map<Float, List<Integer>> revDataMap= new HashMap<>();
	public Map<Float, List<Integer>> revTimeMap= new HashMap<>();
	/**
	 * Starts at -1, which no unsigned byte equals, so the first packet always counts as a new
	 * revolution.
	 */
	private int prevCadCount = -1;
	/**
	 * -1 until the first reference time arrives; until then no cadence is computed.
	 */
	private int prevRefTime = -1;

	/**
	 * The DeviceItem supplies storageInterval and the pedal side and records which values have
	 * arrived.
	 */
	public SRMService(DeviceItem deviceItem) {
		this.deviceItem = deviceItem;
	}

	/**
	 * Needs at least 18 bytes holding nine unsigned 16-bit little-endian values; e.g. bytes
	 * 0x10,0x27 give 10000. A shorter array throws before setDataReceived runs.
	 */
	public void readOffset_Characteristic(byte[] data) {
		instant_offset = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
		stored_offset = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
		stored_compensated_offset = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
		calibrationTemp = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
		second_bridge_instant_offset = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8);
		second_bridge_stored_offset = (data[10] & 0xFF) | ((data[11] & 0xFF) << 8);
		second_bridge_stored_compensated_offset = (data[12] & 0xFF) | ((data[13] & 0xFF) << 8);
		current_angle = (data[14] & 0xFF) | ((data[15] & 0xFF) << 8);
		stored_mounting_angle= (data[16] & 0xFF) | ((data[17] & 0xFF) << 8);


		deviceItem.setDataReceived(DeviceData.OffsetCharacteristic);
	}

	/**
	 * Parses a torque packet: data[1] gives the sample count, data[2..3] the 16-bit little-endian
	 * revolution timestamp, and samples are 16-bit little-endian pairs starting at data[4]. Samples are averaged in groups of deviceItem.storageInterval; a
	 * partial group left at the end of the packet is dropped, because counter and torqueSum are
	 * local.
	 */
	public void readTorque_Characteristic(byte[] data) {
		// Read as unsigned, so 0 to 255 samples; with 0 only the revolution branch below can run.
		int valueCount = data[1] & 0xff;
		double counter = 0;
		int torqueSum = 0;
		for (int i = 0; i < valueCount; i++) {
			counter++;
			torqueSum += (data[4 + i * 2] & 0xFF) | ((data[5 + i * 2] & 0xFF) << 8);
			if (counter >= deviceItem.storageInterval) {
				// With storageInterval 4 and samples 100, 101, 102, 103, the sum 406 divided by 4
				// is 101.5, which rounds to 102.
				adcValues.add((int) Math.round(torqueSum / counter));
				Intent intent = new Intent(INSTANT_TORQUE_SEND);
				intent.putExtra(EXTRA_DATA_TORQUE, (int) Math.round(torqueSum / counter));
				// This characteristic carries no angle: 65535 marks it as missing, as for the
				// forces on the torque/angle path.
				intent.putExtra(EXTRA_DATA_ANGLE, 65535.0);
				intent.putExtra(DeviceNumber, deviceItem.isRightPedal() ? 0 : 1);
				MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
				counter = 0;
				torqueSum = 0;
			}
			// Checked after every sample; a data[0] of 255 is the same marker that skips the
			// revolution branch below, so a full buffer is flushed only from packets without a
			// cadence value.
			if (adcValues.size() > 800 && (data[0] & 0xff) == 255) {
				Intent intent = new Intent(TORQUE_SEND);
				intent.putIntegerArrayListExtra(EXTRA_DATA_TORQUE, new ArrayList<>(adcValues));
				adcValues = new ArrayList<>();
				MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
			}
		}
		// Any data[0] other than 255 is taken as the cadence itself and closes a revolution, which
		// carries and empties adcValues.
		if ((data[0] & 0xff) != 255) {
			deviceItem.cadenceReceivedAtTimestamp = System.currentTimeMillis();
			Intent intent = new Intent(Cadence_RECEIVED);
			this.cadence = data[0] & 0xff;
			// A stamp of 0 means none is available: -1 is sent, and the 0 stored below makes the
			// next valid stamp report 0.
			int revTimeStamp = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
			int revTime = 0;
			if (revTimeStamp != 0) {
				if (this.oldRevTimeStamp != 0) {
					// Example: old stamp 65000 and new stamp 500 give -64500, and adding 65536
					// once yields 1036.
					revTime = revTimeStamp - this.oldRevTimeStamp;
					// Undoes the rollover of the 16-bit timestamp by adding 65536 until the
					// difference is no longer negative.
					while (revTime < 0) {
						revTime += 65536;
					}
				}
				intent.putExtra(EXTRA_DATA_REVTIME, revTime);
			} else {
				intent.putExtra(EXTRA_DATA_REVTIME, -1);
			}
			intent.putIntegerArrayListExtra(EXTRA_DATA_TORQUE, new ArrayList<>(adcValues));
			adcValues = new ArrayList<>();
			// Stored even when it is 0, which resets the difference chain.
			oldRevTimeStamp = revTimeStamp;
			MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
		}
	}

	public void readTemperature_Characteristic(byte[] data) {
		// The low byte is masked but the high byte is sign-extended, so the result is a signed
		// 16-bit value: bytes 0xF6,0xFF give -10.
		this.temperature = data[0]&0xFF | data[1]<<8;
		this.deviceItem.setDataReceived(DeviceData.Temperature);
	}

	public void readBattery_Characteristic(byte[] data) {
		this.batteryLevel= data[0]&0xFF;
		// Level is one unsigned byte; voltage is signed 16-bit like the temperature.
		this.batteryVoltage= data[1]&0xFF | data[2]<<8;
		this.deviceItem.setDataReceived(DeviceData.BatteryLevel);
	}

	/**
	 * Response layout: data[1] is the command id, data[2] a status or mode byte, and the payload
	 * starts at data[3]. Ids not listed fall through to default and are ignored.
	 */
	public void readControlPoint_Characteristic(byte[] data) {
		switch (data[1]) {
			case Sensitivity:
				this.sensitivity = (data[3]&0xFF)|(data[4]&0xFF)<<8;
				// Observable delivers nothing unless setChanged is called before notifyObservers.
				this.setChanged();
				// Observers get the parsed value, the raw status byte data[2] and the kind of
				// value.
				notifyObservers(new ObservableValue(this.sensitivity, data[2], DeviceData.Sensitivity));
				this.deviceItem.setDataReceived(DeviceData.Sensitivity);
				break;
			case Second_Bridge_Sensitivity:
				this.second_brige_sensitivity = (data[3]&0xFF)|(data[4]&0xFF)<<8;
				this.deviceItem.setDataReceived(DeviceData.SecondBridgeSensitivity);
				this.setChanged();
				notifyObservers(new ObservableValue(this.second_brige_sensitivity, data[2], DeviceData.SecondBridgeSensitivity));
				break;
			case Slave_Serial:
				// The four bytes are combined as an int before widening to long, so a top byte of
				// 0x80 or more gives a negative serial.
				this.setSlaveSerial((data[3]&0xFF)|(data[4]&0xFF)<<8|(data[5]&0xFF)<<16|(data[6]&0xFF)<<24);
				// This broadcast goes out on every serial response, while SLAVE_CHANGED goes out
				// only on a real change.
				Intent intent = new Intent(Slave_Serial_Changed);
				MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
				this.deviceItem.setDataReceived(DeviceData.SlaveSerial);
				break;
			case LifeTime_Counter:

				// Same int-then-long widening as the slave serial, so values with the top bit set
				// come out negative.
				this.lifetimeCounter = (data[3] & 0xFF)
						| ((data[4] & 0xFF)<<8)
						|((data[5] & 0xFF) << 16)
						|((data[6] & 0xFF) << 24);
				this.deviceItem.setDataReceived(DeviceData.LifeTime);
				break;
			case Zwift_Mode:
				// On only when data[3] is exactly 1; any other byte turns it off.
				this.zwiftMode = (data[3] == 1);
				intent = new Intent(Zwift_Mode_Changed);
				MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
				this.deviceItem.setDataReceived(DeviceData.ZwiftMode);
				break;

			case Single_Leg_Mode:
				this.singleLegMode = (data[3] == 1);
				intent = new Intent(Single_Leg_Mode_Changed);
				MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
				this.deviceItem.setDataReceived(DeviceData.SingleLegMode);
				break;

			case Crank_Length:
				// Accepted only when the unsigned status byte is below 3; otherwise nothing is
				// stored and no broadcast is sent.
				if((data[2] &0xFF)<3) {
					// The short cast makes raw values above 32767 negative.
					this.crankLength = (short) ((data[3] & 0xFF) | ((data[4] & 0xFF) << 8));
					Log.d("Crank Length:", Integer.toString(this.crankLength));
					this.isCrankLenghtReceived = true;
					Intent crankLengthSuccessIntent = new Intent(DeviceItem.Crank_Length_Received);
					MainModel.getInstance().localBroadcastManager.sendBroadcast(crankLengthSuccessIntent);
					this.deviceItem.setDataReceived(DeviceData.CrankLength);
				}
				break;
			case Standby_Time:

				this.standbyTime = (data[3] & 0xFF)
						| ((data[4] & 0xFF)<<8)
						|((data[5] & 0xFF) << 16)
						|((data[6] & 0xFF) << 24);
				this.deviceItem.setDataReceived(DeviceData.StandbyTime);
				break;


			case Load_Calibration:
				// Status 0x01 means success and stores data[3] as a signed offset from -128 to
				// 127; 0x03 means failure; any other status does nothing.
				if(data[2] == (byte) 0x01){
					intent = new Intent(Load_Calibration_Success);
					this.mountingAngleOffset = (short)data[3];
					MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
				}
				if(data[2] == (byte) 0x03){
					intent = new Intent(Load_Calibration_Failed);
					MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
				}
				break;
			case Torque_threshold_for_cadence_detection:
				// Signed byte, so the stored range is -128 to 127.
				this.torque_threshold_for_cadence_detection = (short)data[3];
				this.deviceItem.setDataReceived(DeviceData.TorqueThreshold);
				break;
			case Mounting_Angle_Offset:
				this.mountingAngleOffset = (short)data[3];

				this.deviceItem.setDataReceived(DeviceData.MountingAngleOffet);
				break;
			case Motion_Assisted_Cadence_Threshold:
				this.motion_Assisted_Cadence_Threshold =(data[3]&0xFF)|(data[4]&0xFF)<<8;
				this.deviceItem.setDataReceived(DeviceData.MACThreshold);
				break;
			case Mounting_Angle_Calibration:
				// No field changes; the broadcast carries the pedal number and whether data[3] is
				// 1.
				intent = new Intent(PEDAL_ANGLE_CALIBRATED);
				intent.putExtra(DeviceNumber, deviceItem.isRightPedal() ? 0 : 1);
				intent.putExtra("calibrationSuccess", data[3] == 1);
				MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
				break;

			case Last_Calibration_Reference_Angle:
				this.lastCalibrationReferenceAngle = (data[3]&0xFF)|(data[4]&0xFF)<<8;
				this.deviceItem.setDataReceived(DeviceData.LastCalibrationRefAngle);
				// Also copied to the DeviceItem so it can use it as the other pedal's offset.
				deviceItem.slavePedalOffset = this.lastCalibrationReferenceAngle;
				break;
			case Device_Body_Type:
				// Built from a signed byte; toString names 0 to 3 and labels any other value as
				// unknown.
				this.deviceBodyType = new DeviceBodyType((short)data[3]);
				this.deviceItem.setDataReceived(DeviceData.DeviceBodyType);
				break;

			default:
				break;
		}
	}

	/**
	 * Always stores the new value, but broadcasts SLAVE_CHANGED and sets isSlaveSerialReceived
	 * only when it is neither 0 nor -1 and differs from the old one: -1 then 12345 broadcasts,
	 * while a repeated 12345 does not.
	 */
	private void setSlaveSerial(long slaveSerial) {
		long previousSlaveSerial = this.slaveSerial;
		this.slaveSerial = slaveSerial;
		if (slaveSerial != 0 && slaveSerial != -1 && previousSlaveSerial != slaveSerial) {
			Intent intent = new Intent(SLAVE_CHANGED);
			MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
			this.isSlaveSerialReceived = true;
		}
	}
	/**
	 * Resets parsed values for a new session; prevCadCount, prevRefTime, oldRevTimeStamp,
	 * singleLegMode, standbyTime and the threshold fields keep their values.
	 */
	void clearValues() {

		this.instant_offset = 0;
		this.stored_offset = 0;
		this.stored_compensated_offset = 0;
		this.second_bridge_instant_offset = 0;
		this.second_bridge_stored_offset = 0;
		this.second_bridge_stored_compensated_offset = 0;
		this.lifetimeCounter = 0;
		this.slaveSerial = -1;
		this.cadence = 0;
		this.temperature = 0;
		this.zwiftMode = false;
		this.isSlaveSerialReceived = false;
		this.adcValues = new ArrayList<>();
		this.sensitivity = 0;
		this.second_brige_sensitivity = 0;

		this.current_angle = 0;
		this.stored_mounting_angle = 0;
		this.crankLength = 0;
		calibrated = false;
		isCrankLenghtReceived = false;
		this.batteryLevel = 0;
		this.batteryVoltage = 0;

	}

	/**
	 * Request frames end with 0x02 and carry no payload; the answer arrives through
	 * readControlPoint_Characteristic.
	 */
	public static byte[] requestTorque_threshold_for_cadence_detection() {
		return new byte[] { (byte) 0xBB, Torque_threshold_for_cadence_detection, (byte) 0x02 };
	}

	public static byte[] requestMotion_Assisted_Cadence_Threshold() {
		return new byte[] { (byte) 0xBB, Motion_Assisted_Cadence_Threshold, (byte) 0x02 };
	}

	public static byte[] requestLastCalibrationReferenceAngle() {
		return new byte[] { (byte) 0xBB, Last_Calibration_Reference_Angle, (byte) 0x02 };
	}

	public static byte[] requestDeviceBodyType() {
		return new byte[] { (byte) 0xBB, Device_Body_Type, (byte) 0x02 };
	}

	public static byte[] requestMountingAngleOffset() {
		return new byte[] { (byte) 0xBB, Mounting_Angle_Offset, (byte) 0x02 };
	}

	public static byte[] get_Slave_Serial() {
		return new byte[] { (byte) 0xBB, Slave_Serial, (byte) 0x02 };
	}

	public static byte[] set_Single_Leg_Mode(boolean isSingleMode) {
		// Set frames use 0x01 followed by the payload, here 1 or 0.
		return new byte[] { (byte) 0xBB, Single_Leg_Mode, (byte) 0x01, (byte) (((isSingleMode) ? 1 : 0)) };
	}

	public static byte[] setMotion_Assisted_Cadence_Threshold(int mot_ass_cad_threshold) {
		// Only the low 16 bits are sent, little-endian: 70000 (0x11170) is sent as 0x70,0x11.
		return new byte[] { (byte) 0xBB, Motion_Assisted_Cadence_Threshold, (byte) 0x01, (byte) (mot_ass_cad_threshold & 0xFF), (byte) ((mot_ass_cad_threshold >> 8) & 0xFF) };
	}

	public static byte[] set_Slave_Serial(int serial) {
		// Same little-endian byte order that readControlPoint_Characteristic uses to parse the
		// serial.
		return new byte[] { (byte) 0xBB, Slave_Serial, (byte) 0x01, (byte) (serial & 0xFF), (byte) ((serial >> 8) & 0xFF), (byte) ((serial >> 16) & 0xFF), (byte) ((serial >> 24) & 0xFF)};
	}

	/**
	 * Accepts 110.0 to 237.0 inclusive and sends ten times the value, truncated: 172.5 becomes
	 * 1725, sent as 0xBD,0x06. Outside the range the frame is still five bytes long, and its
	 * payload stays zero from array initialisation.
	 */
	static byte[] set_Crank_Length(double crankLength) {
		byte[] value = new byte[5];
		value[0] = (byte) 0xBB;
		value[1] = Crank_Length;
		value[2] = (byte) 0x01;
		if( (crankLength >= 110.0) && (crankLength <= 237.0)) {
			int intCrankLength = (int) (crankLength * 10);
			value[3] = (byte) (intCrankLength & 0xFF);
			value[4] = (byte) ((intCrankLength >> 8) & 0xFF);
		}
		return value;
	}

	static byte[] get_Crank_Length() {
		return new byte[] { (byte) 0xBB, Crank_Length, (byte) 0x02 };
	}
	public static byte[] get_Zwift_Mode() {
		return new byte[] { (byte) 0xBB, Zwift_Mode, (byte) 0x02 };
	}
	public static byte[] get_Single_Leg_Mode() {
		return new byte[] { (byte) 0xBB, Single_Leg_Mode, (byte) 0x02 };
	}
	public static byte[] get_LifeTime_Counter() {
		return new byte[] { (byte) 0xBB, LifeTime_Counter, (byte) 0x02 };
	}
	public static byte[] get_Sensitivity() {
		return new byte[] { (byte) 0xBB, Sensitivity, (byte) 0x02 };
	}
	public static byte[] getStandbyTime() {
		return new byte[] { (byte) 0xBB, Standby_Time, (byte) 0x02 };
	}
	public static byte[] get_SecondBridgeSensitivity() {
		return new byte[] { (byte) 0xBB, Second_Bridge_Sensitivity, (byte) 0x02 };
	}

	public static byte[] set_Zwift_Mode(boolean zwiftMode) {
		return new byte[] { (byte) 0xBB, Zwift_Mode, (byte) 0x01, (byte) ((zwiftMode) ? 1 : 0) };
	}

	public static byte[] setTorque_threshold_for_cadence_detection(short torque) {
		// The cast keeps only the low 8 bits of torque.
		return new byte[] { (byte) 0xBB, Torque_threshold_for_cadence_detection, (byte) 0x01, (byte) torque };
	}

	public static byte[] setSensitivityB1(int sensitivity) {
		return setSensitivity(sensitivity, Sensitivity);
	}

	public static byte[] setSensitivityB2(int sensitivity) {
		return setSensitivity(sensitivity, Second_Bridge_Sensitivity);
	}

	/**
	 * One builder for both bridges; type selects which sensitivity is written.
	 */
	private static byte[] setSensitivity(int sensitivity, byte type) {
		return new byte[] { (byte) 0xBB, type, (byte) 0x01, (byte) (sensitivity & 0xFF), (byte) ((sensitivity >> 8) & 0xFF) };
	}

	/**
	 * Reset frames have no payload.
	 */
	public static byte[] reset_Pedal() {
		return new byte[] { (byte) 0xBB, Reset, (byte) 0x01 };
	}

	public static byte[] reset_StandBy_Timer() {
		return new byte[] { (byte) 0xBB, Reset_StandBy_Timer, (byte) 0x01 };
	}

	public static byte[] load_Calibration() {
		return new byte[] { (byte) 0xBB, Load_Calibration, (byte) 0x01 };
	}

	public static byte[] mounting_Angle_Calibration(int currentDegree) {
		// currentDegree is sent as a 16-bit little-endian value.
		return new byte[] { (byte) 0xBB, Mounting_Angle_Calibration, (byte) 0x01, (byte) (currentDegree & 0xFF), (byte) ((currentDegree >> 8) & 0xFF) };
	}

	/**
	 * Inner (non-static) class, so each instance belongs to an SRMService; instances are created
	 * only from a Device_Body_Type response.
	 */
	public class DeviceBodyType {
		short value;
		public static final short INVALID = 0;
		public static final short MTB = 1;
		public static final short ROAD = 2;
		public static final short HANDBIKE = 3;

		DeviceBodyType(short deviceBodyType) {
			this.value = deviceBodyType;
		}

		@Override
		public String toString(){
			switch (value) {
				case INVALID:
					return "Invalid";
				case MTB:
					return "MTB";
				case ROAD:
					return "Raod";
				case HANDBIKE:
					return "Handbike";
				default:
					return "Unknow";
			}
		}

	}
	/**
	 * Layout: data[0] is a revolution counter, data[1..2] a reference time in 1/1024 s ticks,
	 * data[3] the record count, and 12-byte records start at data[8] with tangential force, radial
	 * force and angle at offsets 0, 2 and 4.
	 */
	public void readDual_Force_Angle_Timestamp_Characteristic(byte[] data) {
		int valueCount = data[3] & 0xff;
		int revTime = -1;
		// A changed counter byte marks a new revolution.
		if((data[0] & 0xff) != prevCadCount) {
			this.prevCadCount = data[0] & 0xff;
			deviceItem.cadenceReceivedAtTimestamp = System.currentTimeMillis();
			Intent intent = new Intent(Cadence_RECEIVED);
			int refTime = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
			int timeUsed = 0;
			// On the first revolution timeUsed stays 0, cadence is left unchanged and revTime
			// comes out as 0.
			if (this.prevRefTime != -1) {
				if (refTime < this.prevRefTime) {
					// Rollover example: previous 65000 and current 1000 give 1536 ticks, which is
					// 1.5 s, a cadence of 40 and a revTime of 1500 ms.
					timeUsed = (65536 + refTime - this.prevRefTime);
				} else {
					timeUsed = (refTime - this.prevRefTime);
				}
				double revtimeSeconds = timeUsed / 1024.0;
				Log.d("RefTime", String.valueOf(revtimeSeconds));
				this.cadence = (short) Math.round(60.0 / revtimeSeconds);
			}
			this.prevRefTime = refTime;
			revTime = (int) (timeUsed / 1024.0 * 1000);

			intent.putExtra(EXTRA_DATA_REVTIME, revTime);
			MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
		}
		// revTime stays -1 for packets without a new revolution; every record in the packet
		// carries the same value.
		for (int i = 0; i < valueCount; i++) {
			// Forces are signed 16-bit tenths: bytes 0xE8,0x03 give 100.0 and 0x18,0xFC give
			// -100.0.
			float radialForce = (float) ((data[10 + i * 12] & 0xFF | data[11 + i * 12] << 8) / 10.0);
			float tangentialForce = (float) ((data[8 + i * 12] & 0xFF | data[9 + i * 12] << 8) / 10.0);
			double currentAngle = (data[12 + i * 12] & 0xFF) | ((data[13 + i * 12] & 0xFF) << 8);
			Intent intent = new Intent(INSTANT_Dual_Force_SEND);
			intent.putExtra(EXTRA_DATA_Radial_Force, radialForce);
			intent.putExtra(EXTRA_DATA_Tangential_Force, tangentialForce);
			intent.putExtra(EXTRA_DATA_Revtime, revTime);
			intent.putExtra(DeviceNumber, deviceItem.isRightPedal() ? 0 : 1);
			intent.putExtra(EXTRA_DATA_ANGLE, currentAngle);
			MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
			if (MainModel.getInstance().dataRecorder != null) {
				// Torque is passed as 65535.0, the missing-value marker, because this packet has
				// no torque.
				MainModel.getInstance().dataRecorder.storeData(revTime, 65535.0, radialForce, tangentialForce, currentAngle, deviceItem.isRightPedal() ? 0 : 1, false);
			}
		}
	}
	/**
	 * Uses the same data[0] to data[3] header as the dual-force packet, with 8-byte records from
	 * data[8] holding signed torque in 1/32 units followed by an unsigned angle. Unlike
	 * readTorque_Characteristic, it does not average: only every storageInterval-th sample is
	 * emitted, and a trailing partial group is dropped.
	 */
	public void readTorque_Angle_Timestamp_Characteristic(byte[] data) {
		int valueCount = data[3] & 0xff;
		double counter = 0;
		for (int i = 0; i < valueCount; i++) {
			counter++;
			// Bytes 0x40,0x06 give 1600/32 = 50.0; bytes 0x00,0xFF give -256/32 = -8.0.
			double torque = (short) (data[8 + i * 8] & 0xff | data[9 + i * 8] << 8) / 32.0;
			double currentAngle = (data[10 + i * 8] & 0xFF) | ((data[11 + i * 8] & 0xFF) << 8);
			// Only the first record's angle updates the shared left/right angles. A left-pedal
			// packet then sets angleDelta to the absolute difference between the two.
			if( i==0) {
				if (deviceItem.isRightPedal()) {
					MainModel.getInstance().rightAngle = ((data[10] & 0xff) | ((data[11] & 0xFF) << 8));
				} else {
					MainModel.getInstance().leftAngle = ((data[10] & 0xff) | ((data[11] & 0xFF) << 8));
					if (MainModel.getInstance().rightAngle >= MainModel.getInstance().leftAngle) {
						MainModel.getInstance().angleDelta = MainModel.getInstance().rightAngle - MainModel.getInstance().leftAngle;
					} else {
						MainModel.getInstance().angleDelta = MainModel.getInstance().leftAngle - MainModel.getInstance().rightAngle;
					}
				}
			}
			// Lifts angleDelta into the range of 180 and above. A delta of 30 becomes 210.
			if ( MainModel.getInstance().angleDelta < 180){ MainModel.getInstance().angleDelta += 180;	}
			if (counter >= deviceItem.storageInterval) {
				// The buffer keeps rounded torque, while the broadcast below carries the unrounded
				// double.
				adcValues.add((int) Math.round(torque));
				Intent intent = new Intent(INSTANT_TORQUE_SEND);
				intent.putExtra(EXTRA_DATA_TORQUE, torque);
				if ( MainModel.getInstance().angleDelta < 180){ MainModel.getInstance().angleDelta += 180;	}
				intent.putExtra(EXTRA_DATA_ANGLE, currentAngle);
				intent.putExtra(DeviceNumber, deviceItem.isRightPedal() ? 0 : 1);
				MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
				if (MainModel.getInstance().dataRecorder != null) {
					// Rev time -1 and both forces 65535.0 mark fields this packet does not
					// provide.
					MainModel.getInstance().dataRecorder.storeData(-1, torque, 65535.0, 65535.0, currentAngle, deviceItem.isRightPedal() ? 0 : 1, false);
				}
				counter = 0;
			}
			if (adcValues.size() > 800 && (data[0] & 0xff) == 255) {
				Intent intent = new Intent(TORQUE_SEND);
				intent.putIntegerArrayListExtra(EXTRA_DATA_TORQUE, new ArrayList<>(adcValues));
				adcValues = new ArrayList<>();
				MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
			}
		}
		// Runs after the records, so torque from this packet goes into this revolution's
		// Cadence_RECEIVED intent.
		if ((data[0] & 0xff) != prevCadCount) {
			Log.d("CadCount", String.valueOf(data[0] & 0xff));
			this.prevCadCount = data[0] & 0xff;
			deviceItem.cadenceReceivedAtTimestamp = System.currentTimeMillis();
			Intent intent = new Intent(Cadence_RECEIVED);
			int refTime = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
			// The -1 start value is only read inside the branch that overwrites it; cadence is
			// derived as in the dual-force parser.
			int timeUsed = -1;
			if (this.prevRefTime != -1) {
				if (refTime < this.prevRefTime) {
					timeUsed = (65536 + refTime - this.prevRefTime);
				} else {
					timeUsed = (refTime - this.prevRefTime);
				}
				double revtimeSeconds = timeUsed / 1024.0;
				Log.d("RefTime", String.valueOf(revtimeSeconds));
				this.cadence = (short) Math.round(60.0 / revtimeSeconds);
			}
			this.prevRefTime = refTime;
			// Unlike the dual-force path, this revolution time stays in raw ticks rather than
			// milliseconds and is measured from oldRevTimeStamp, where 0 means unavailable.
			int revTime = 0;
			if (refTime != 0) {
				if (this.oldRevTimeStamp != 0) {
					revTime = refTime - this.oldRevTimeStamp;
					while (revTime < 0) {
						revTime += 65536;
					}
				}
				intent.putExtra(EXTRA_DATA_REVTIME, revTime);
			} else {
				intent.putExtra(EXTRA_DATA_REVTIME, -1);
			}
			intent.putIntegerArrayListExtra(EXTRA_DATA_TORQUE, new ArrayList<>(adcValues));
			adcValues = new ArrayList<>();
			oldRevTimeStamp = refTime;
			if (MainModel.getInstance().angleCadSwitchCalibration) {
				this.cadSwitchAngle = 0 / counter;
			} else {
				this.cadSwitchOffset = this.cadSwitchAngle - (0 / counter);
				if ((0 / counter) > cadSwitchOffset) {
					this.cadSwitchOffset = -cadSwitchOffset;
				}
			}
			this.cadSwitchAngle = 0xff & data[0];
			MainModel.getInstance().localBroadcastManager.sendBroadcast(intent);
		}
	}
}
