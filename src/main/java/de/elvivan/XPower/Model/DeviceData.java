/*
 * Names the kinds of data passed to DeviceItem.setDataReceived when a characteristic reader has
 * stored a new value.
 */
package de.elvivan.XPower.Model;

public enum DeviceData {
    BatteryLevel,
    CrankLength,
    FWVersion,
    HWVersion,
    SerialNumber,
    OffsetCharacteristic,
    Temperature,
    LifeTime,
    SlaveSerial,
    StandbyTime,
    ZwiftMode,
    SingleLegMode,
    Sensitivity,
    MountingAngleOffet,
    TorqueThreshold,
    SecondBridgeSensitivity,
    CyclingPowerServiceCP,
    SRMServiceCP,
    SRMServiceTemperature,
    SRMServiceBattery,
    SRMServiceOffset,
    MACThreshold,
    LastCalibrationRefAngle,
    DeviceBodyType,
    ModelNumber,
    Sid
}
