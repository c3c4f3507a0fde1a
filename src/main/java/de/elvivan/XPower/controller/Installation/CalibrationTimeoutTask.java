package de.elvivan.XPower.controller.Installation;

import java.util.TimerTask;

/**
 * Fires once after the calibration timeout and reports failure only if answers are still missing.
 */
class CalibrationTimeoutTask extends TimerTask {
    final ZeroCalibration zeroCalibration;
    CalibrationTimeoutTask(ZeroCalibration zeroCalibration) {
        super();
        this.zeroCalibration=zeroCalibration;
    }
    public void run() {
        // Counts are read from the timer thread without synchronization.
        if (zeroCalibration.calibratedCount != zeroCalibration.calibrateSendCount) {
            zeroCalibration.mainModel.mainActivity.runOnUiThread(() -> {
                zeroCalibration.setResultOfCalibration(false);
            });
        }
    }
};
