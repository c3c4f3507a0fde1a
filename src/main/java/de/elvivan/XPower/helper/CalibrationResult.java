package de.elvivan.XPower.helper;

/**
 * A class which holds information about a calibration status.
 * If an status is true this means that it worked without any errors.
 */
public class CalibrationResult {
    /**
     * true means this side calibrated without error.
     */
    public boolean master;
    public boolean slave;

    public CalibrationResult(boolean master, boolean slave){
        this.master = master;
        this.slave = slave;
    }

}
