/*
 * After scanning and picking the first pedal, opens four installation screens directly through
 * Global.moveToFragment, with no screen leading to them, and checks that each one resumes and
 * shows text in its editText.
 */
package de.elvivan.XPower;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.elvivan.XPower.controller.Installation.LoadCalibrationDriveSide;
import de.elvivan.XPower.controller.Installation.LoadCalibrationIntro;
import de.elvivan.XPower.controller.Installation.LoadCalibrationNonDriveSide;
import de.elvivan.XPower.controller.Installation.MountingPedal;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest {

    @Test
    public void screensWithoutCallerOpen() {
        Phone phone = new Phone();
        phone.pedals(false);
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
        phone.idle(2000);

        for (BaseFragment screen : new BaseFragment[]{new LoadCalibrationIntro(), new LoadCalibrationDriveSide(),
                new LoadCalibrationNonDriveSide(), new MountingPedal()}) {
            // Each screen is pushed under the tag "Step" with its own getName(), and the 200 ms
            // idle lets it reach the resumed state.
            Global.moveToFragment("Step", screen.getName(), screen, true);
            phone.idle(200);
            assertTrue(screen.isResumed());
            // A non-empty editText shows that the screen filled in its text once it was shown.
            assertFalse(((TextView) phone.view("editText")).getText().toString().isEmpty());
        }
    }
}
