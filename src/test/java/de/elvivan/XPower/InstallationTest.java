/*
 * Walks the installation wizard from Welcome to PedalMainContainer with one right pedal and one
 * not yet paired left pedal. Each step is checked through MainModel.currentFragment and the
 * pedals' registers and offsets. The wizard pairs the left pedal into the right one, sets crank
 * lengths together and then apart, runs the zero calibration, with a 15 s timeout, and the angle
 * calibration in both intro modes. A table then checks where Back leads from each step.
 */
package de.elvivan.XPower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.controller.PedalMainContainer;
import de.elvivan.XPower.controller.Installation.AngleCalibration;
import de.elvivan.XPower.controller.Installation.AngleCalibrationIntro;
import de.elvivan.XPower.controller.Installation.CrankLength;
import de.elvivan.XPower.controller.Installation.SetSlave;
import de.elvivan.XPower.controller.Installation.Success;
import de.elvivan.XPower.controller.Installation.Welcome;
import de.elvivan.XPower.controller.Installation.ZeroCalibration;
import de.elvivan.XPower.helper.Global;

import host.PedalDevice;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {

    @Test
    public void installationPairsSetsCranksAndCalibrates() {
        Phone phone = new Phone();
        phone.tap("infoImageView");
        // Expert mode is switched on in Settings, which the angle calibration step below relies
        // on.
        phone.tap("exportModeSwitch");
        phone.back();
        // A right pedal with no partner yet, and an unpaired left pedal nearby.
        phone.pedals(false);
        PedalDevice right = phone.pedal("right");
        // The left pedal is added by hand, so the right pedal does not report it as a partner
        // until the wizard pairs them.
        PedalDevice left = new PedalDevice("SRM_XP_L_5678", "C0:11:22:33:56:78", "5678", -1);
        left.inRange = true;
        phone.pedals.add(left);
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
        assertTrue(phone.idleUntil(() -> text(phone, "serNumRightTextView").equals("1234"), 20000));

        phone.tap("action_item2");
        phone.tap("nextButton");
        assertTrue(shown() instanceof SetSlave);
        // The right pedal starts with no partner, so dual mode starts off.
        assertFalse(((Switch) phone.view("dualModeSwitch")).isChecked());
        phone.touch("dualModeSwitch");
        // Confirms the dialog the switch opens; the scan list that follows is picked like the
        // first one.
        phone.dialogButton(true);
        phone.idle(1500);
        phone.pick("list", 0);
        assertTrue(phone.idleUntil(() -> left.isConnected() && shownText(phone, "leftSerialEditTextView").equals("5678")
                && de.elvivan.XPower.Model.MainModel.getInstance().slavePedal.getIsCrankLengthReceived(), 20000));
        // After pairing, register 0x09 of the right pedal holds the left pedal's serial 5678.
        assertEquals(5678L, (long) right.registers.get(0x09));

        phone.tap("nextButton");
        assertTrue(shown() instanceof CrankLength);
        // Index 40 of the right spinner is 1750; while the sides are linked it is written to both
        // pedals and independentSwitch stays off.
        phone.pick("crankLengthSpinnerRight", 40);
        assertTrue(phone.idleUntil(() -> right.registers.get(0x32) == 1750L && left.registers.get(0x32) == 1750L
                && de.elvivan.XPower.Model.MainModel.getInstance().slavePedal.getCrankLength() == 1750
                && !((Switch) phone.view("independentSwitch")).isChecked(), 5000));
        // The 1 s pause lets the answers to both writes arrive before the switch changes, so they
        // do not land after it.
        phone.idle(1000); // the answers to writes still under way
        phone.tap("independentSwitch");
        // With the sides independent, index 38 sets only the left pedal to 1700 (25 per position:
        // 40 → 1750, 38 → 1700), and the right one keeps 1750.
        phone.pick("crankLengthSpinnerLeft", 38);
        assertTrue(phone.idleUntil(() -> left.registers.get(0x32) == 1700L, 5000));
        assertEquals(1750L, (long) right.registers.get(0x32));

        // A right pedal that does not answer fails the run after 15 s; Next waits for a success.
        phone.tap("nextButton");
        assertTrue(shown() instanceof ZeroCalibration);
        assertFalse(phone.view("nextButton").isEnabled());
        right.calibration = "silent";
        phone.tap("calibrateButton");
        // 13 s is short of the 15 s timeout, so no failure yet; another 2.5 s brings it to 15.5 s,
        // past the timeout.
        phone.idle(13000);
        assertFalse(text(phone, "calibrateButton").equals("Calibration failed"));
        phone.idle(2500);
        assertEquals("Calibration failed", text(phone, "calibrateButton"));
        assertFalse(phone.view("nextButton").isEnabled());
        right.calibration = "ok";
        // The 5 s pause lets the failed message clear before the second try.
        phone.idle(5000);
        phone.tap("calibrateButton");
        phone.idle(500);
        assertEquals("Calibration successful", text(phone, "calibrateButton"));
        assertTrue(phone.view("nextButton").isEnabled());

        // Expert mode: the intro picks the left pedal's offset for the angle calibration.
        phone.tap("nextButton");
        assertTrue(shown() instanceof AngleCalibrationIntro);
        phone.tap("asyncButton");
        phone.tap("nextButton");
        phone.tap("calibrateButton");
        phone.idle(500);
        // In the async intro mode the calibration leaves left.offsets[8] at 0 and writes 180 to
        // the right pedal.
        assertEquals(0, left.offsets[8]);
        assertEquals(180, right.offsets[8]);
        phone.back();
        phone.tap("syncButton");
        phone.tap("nextButton");
        phone.tap("calibrateButton");
        phone.idle(500);
        assertEquals("Calibration successful", text(phone, "calibrateButton"));
        // After going back and choosing sync, the left pedal gets 180 too.
        assertEquals(180, left.offsets[8]);

        phone.tap("nextButton");
        assertTrue(shown() instanceof Success);
        phone.tap("nextButton");
        assertTrue(shown() instanceof PedalMainContainer);

        // Back on each step goes where its onBackPressed says.
        Fragment[][] backs = {{new Welcome(), new PedalMainContainer()}, {new SetSlave(), new Welcome()},
                {new CrankLength(), new Welcome()}, {new ZeroCalibration(), new CrankLength()},
                {new AngleCalibrationIntro(), new ZeroCalibration()}, {new AngleCalibration(), new AngleCalibrationIntro()},
                {new Success(), new AngleCalibration()}};
        for (Fragment[] back : backs) {
            // Shows each step fresh on its own, so the Back target does not depend on the order
            // the wizard went through.
            Global.moveToFragment("Step", "Step", back[0], true);
            phone.idle(100);
            phone.back();
            assertEquals(back[1].getClass(), shown().getClass());
        }
    }

    /**
     * Reads the screen from MainModel.currentFragment, not from the fragment manager, so it
     * depends on moveToFragment keeping that field in step.
     */
    private static Fragment shown() {
        return MainModel.getInstance().currentFragment;
    }

    private static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    /** The text of the view, or "" while it is not shown. */
    private static String shownText(Phone phone, String id) {
        try {
            return text(phone, id);
        } catch (IllegalArgumentException notShown) {
            return "";
        }
    }
}
