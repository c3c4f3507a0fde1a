/*
 * Pairs array positions with the keys of the element at that position. FIRMWARE is element 0, with
 * key value. CALIBRATION_FIXED is element 1, with two sensitivity keys and a creation key.
 */
package de.elvivan.XPower.helper;

public class Constants {
    // FIRMWARE ARRAY ELEMENTS
    public static final int FIRMWARE = 0;
    public static final String FIRMWARE_VALUE = "value";


    // CALIBRATION FIXED ARRAY ELEMENTS
    public static final int CALIBRATION_FIXED = 1;
    public static final String CALIBRATION_FIXED_COMP_SENSITIVITY_1 = "compSensitivity1";
    public static final String CALIBRATION_FIXED_COMP_SENSITIVITY_2 = "compSensitivity2";
    public static final String CALIBRATION_FIXED_CREATED = "created";

}
