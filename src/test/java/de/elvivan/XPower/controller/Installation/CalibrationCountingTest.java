package de.elvivan.XPower.controller.Installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.elvivan.XPower.Model.CyclingPowerService;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How ZeroCalibration counts the pedals' answers: one side, both sides, and the timeout. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationCountingTest {

    private Phone phone;
    private ZeroCalibration zero;

    @Test
    public void resultNeedsEveryAskedSideAndTimeoutFailsMissingAnswers() {
        phone = new Phone();
        zero = new ZeroCalibration();
        // commitNow creates the fragment's view before the first start() looks for the button.
        phone.activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, zero).commitNow();

        // One pedal asked: its answer decides.
        start(1);
        answer(0, true);
        assertEquals("Calibration successful", text());
        assertTrue(phone.view("nextButton").isEnabled());

        // Both pedals asked: the run ends with the second answer, and both must succeed.
        MainModel.getInstance().mainPedal.srmService.slaveSerial = 5678;
        start(2);
        answer(0, true);
        assertTrue(busy());
        answer(1, false);
        assertFalse(busy());
        assertEquals("Calibration failed", text());
        assertFalse(phone.view("nextButton").isEnabled());

        // All answers in: the timeout leaves the success alone.
        start(2);
        // The answers arrive in reverse order and still complete the run.
        answer(1, true);
        answer(0, true);
        assertEquals("Calibration successful", text());
        // The timeout task runs directly instead of waiting for its timer.
        new CalibrationTimeoutTask(zero).run();
        assertEquals("Calibration successful", text());

        // The right pedal never answers: the timeout fails the run.
        start(2);
        answer(1, true);
        assertTrue(busy());
        new CalibrationTimeoutTask(zero).run();
        assertFalse(busy());
        assertEquals("Calibration failed", text());

        phone.idle(5500); // lets the button restore timers end within the test
    }

    /** Presses Calibrate, once it is enabled again, as if this many pedals had been asked. */
    private void start(int asked) {
        // After a result, the button stays disabled until its label is restored, so this waits up
        // to 6 s.
        assertTrue(phone.idleUntil(() -> phone.view("calibrateButton").isEnabled(), 6000));
        phone.tap("calibrateButton");
        // These counts are set after the tap, overriding what the tap itself set, so the run
        // expects exactly this many answers.
        zero.calibratedCount = 0;
        zero.calibrateSendCount = asked;
    }

    private void answer(int deviceNumber, boolean success) {
        // Answers arrive as local PEDAL_CALIBRATED broadcasts keyed by device number. The short
        // idle lets the receiver run.
        MainModel.getInstance().localBroadcastManager.sendBroadcast(new Intent(CyclingPowerService.PEDAL_CALIBRATED)
                .putExtra(SRMService.DeviceNumber, deviceNumber).putExtra("calibrationSuccess", success));
        phone.idle(50);
    }

    private boolean busy() {
        // The run counts as busy while the wait progress bar is visible.
        return zero.getView().findViewById(R.id.pleaseWaitProgressBar).getVisibility() == View.VISIBLE;
    }

    private String text() {
        return ((TextView) phone.view("calibrateButton")).getText().toString();
    }
}
