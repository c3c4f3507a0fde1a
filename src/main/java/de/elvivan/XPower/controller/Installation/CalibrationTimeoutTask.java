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
        // Counts are read from the timer thread without synchronization. Answers add 1 (right)
        // and 2 (left), so all answers to n requests sum to 2n - 1.
        if (zeroCalibration.calibratedCount != 2 * zeroCalibration.calibrateSendCount - 1) {
            zeroCalibration.mainModel.mainActivity.runOnUiThread(() -> {
                zeroCalibration.setResultOfCalibration(false);
            });
        }
    }
}
