/*
 * Drives the main tab end to end on a simulated phone with two pedals. It scans, picks the first
 * list entry and waits for the values to load, then checks serials, crank lengths and battery
 * icons. It then runs zero offset calibration once with success and once with failure, opens every
 * info dialog and finally enters installation. Pedal state lives in the PedalDevice objects, which
 * the test edits before and between taps.
 */
package de.elvivan.XPower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.controller.Installation.Welcome;

import host.PedalDevice;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

    @Test
    public void mainTabShowsBothPedalsAndCalibratesThem() {
        Phone phone = new Phone();
        phone.pedals(true);
        PedalDevice right = phone.pedal("right"), left = phone.pedal("left");
        left.battery = 40;
        // The test expects 1700 in this register to show as "170.0" on the left crank length
        // label, so the wait below ends only once that value has been shown.
        left.registers.put(0x32, 1700L);
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
        assertTrue(phone.idleUntil(() -> text(phone, "crankLengthLeftTextView").equals("170.0"), 20000));

        assertEquals("1234", text(phone, "serNumRightTextView"));
        assertEquals("5678", text(phone, "serNumLeftTextView"));
        assertEquals("172.5", text(phone, "crankLengthRightTextView"));
        assertEquals(R.drawable.battery_icon_full, icon(phone, "batteryRightImageView"));
        // The left pedal's battery of 40, set above, gives the ok icon, while the untouched right
        // pedal shows the full one.
        assertEquals(R.drawable.battery_icon_ok, icon(phone, "batteryLeftImageView"));

        // Both pedals calibrate: their stored offsets take the instant one.
        phone.tap("calibrateButton");
        phone.idle(1000);
        assertEquals("Calibration successful", text(phone, "calibrateButton"));
        assertEquals(right.offsets[0], right.offsets[1]);
        assertEquals(left.offsets[0], left.offsets[1]);
        // Five seconds later the button's label is back to its idle text.
        phone.idle(5000);
        assertEquals("Zero offset calibration", text(phone, "calibrateButton"));

        // One failing side fails the run.
        left.calibration = "fail";
        phone.tap("calibrateButton");
        phone.idle(1000);
        assertEquals("Calibration failed", text(phone, "calibrateButton"));

        String[][] infos = {{"infoDualModeButton", "Dual mode"}, {"infoZCButton", "Zwift mode"},
                {"infoSLMButton", "Single-leg mode"}, {"infoCalibrateButton", "Zero offset calibration"},
                {"infoInstallationButton", "Installation"}};
        // Each info button opens an AlertDialog whose title must match, and the positive button
        // closes it before the next tap.
        for (String[] info : infos) {
            phone.tap(info[0]);
            assertEquals(info[1], shadowOf((AlertDialog) phone.dialog()).getTitle().toString());
            phone.dialogButton(true);
        }

        phone.tap("installationButton");
        phone.idle(300);
        assertTrue(MainModel.getInstance().currentFragment instanceof Welcome);
    }

    /**
     * Reads the shown text of the TextView found under the given view id name.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    /**
     * Returns the resource id that Robolectric's shadow records for the ImageView's drawable, so
     * icons can be compared with R.drawable ids.
     */
    private static int icon(Phone phone, String id) {
        return shadowOf(((ImageView) phone.view(id)).getDrawable()).getCreatedFromResId();
    }
}
