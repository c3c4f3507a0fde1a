/*
 * Runs the Info tab with both pedals connected in torque mode and checks what it shows and what it
 * writes back. The test sets the right pedal's offsets and the left pedal's temperature, connects
 * through the scan list, then opens the tab. It then goes through the offsets and colours, the
 * expert spinners, force averages while riding, load calibration, reset and reconnect, and finally
 * recreating the activity while the calibration screen is open. The helpers text, color and
 * newtons read TextViews by id name.
 */
package de.elvivan.XPower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import host.PedalDevice;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {

    /**
     * ARGB colour values compared with getCurrentTextColor: RED marks an offset out of range,
     * WHITE one in range.
     */
    private static final int RED = 0xFFE53935, WHITE = 0xFFFFFFFF;

    @Test
    public void infoTabShowsBothPedalsAndDrivesThem() {
        Phone phone = new Phone();
        phone.tap("infoImageView");
        phone.tap("torqueSwitch");
        phone.back();
        phone.pedals(true);
        PedalDevice right = phone.pedal("right"), left = phone.pedal("left");
        // The right pedal's offsets are in range, the left pedal's (about 1000) are not.
        int[] offsets = {1500, 1490, 1495, 215, 1505, 1500, 1502};
        // Only the first seven entries of right.offsets are overwritten; any later entries keep
        // their values.
        System.arraycopy(offsets, 0, right.offsets, 0, offsets.length);
        left.temperature = 180;
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
        // Waits both for the pedal-side connection of the left pedal and for its serial on the
        // screen, so the Info tab has data for both sides.
        assertTrue(phone.idleUntil(() -> left.isConnected() && text(phone, "serNumLeftTextView").equals("5678"), 20000));
        phone.tap("action_item4");

        assertEquals("1234", text(phone, "serialRightTextView"));
        assertEquals("5678", text(phone, "serialLeftTextView"));
        assertEquals("1.5.5", text(phone, "fwVersionLeftTextView"));
        assertEquals("80 %", text(phone, "batteryRightTextView"));
        assertEquals("21.5 °C", text(phone, "temperatureRightTextView"));
        // The left temperature 180 shows as "18.0 °C", one tenth of the stored number.
        assertEquals("18.0 °C", text(phone, "temperatureLeftTextView"));
        // offsetRightTextView shows offsets[1] (1490) and offsetCompRightTextView shows offsets[2]
        // (1495).
        assertEquals("1490", text(phone, "offsetRightTextView"));
        assertEquals("1495", text(phone, "offsetCompRightTextView"));
        assertEquals(WHITE, color(phone, "offsetCompRightTextView"));
        assertEquals(WHITE, color(phone, "liveoffsetSecondBridgeRightTextView"));
        assertEquals("1002", text(phone, "offsetCompLeftTextView"));
        // A compensated offset of 1002 is shown in RED, as is the matching live value of its
        // second bridge.
        assertEquals(RED, color(phone, "offsetCompLeftTextView"));
        assertEquals(RED, color(phone, "liveoffsetSecondBridgeLeftTextView"));

        // Torque mode's expert spinners write the picked value to their pedal.
        phone.pick("motionAssistedForceThresholdRightTextView", 7);
        phone.pick("macForceThresholdLeftTextView", 12);
        phone.idle(500);
        assertEquals(7L, (long) right.registers.get(0x30));
        // The registers that were not picked keep 5 and 300, so each spinner writes only its own
        // register on its own pedal.
        assertEquals(5L, (long) left.registers.get(0x30));
        assertEquals(1200L, (long) left.registers.get(0x31));
        assertEquals(300L, (long) right.registers.get(0x31));

        // Riding fills the 60-sample moving averages of the forces.
        phone.ride(200, 90);
        // Waits until the left force text has the form "<number> N" and is above 30 N, which needs
        // enough samples in the moving average.
        assertTrue(phone.idleUntil(() -> text(phone, "tangForceLeftTextView").matches("\\d+ N") && newtons(phone, "tangForceLeftTextView") > 30, 10000));
        // At a steady ride the radial force on the right stays below the tangential force.
        assertTrue(newtons(phone, "radForceRightTextView") < newtons(phone, "tangForceRightTextView"));

        // Load calibration shows the force on the gauge and the pedal's answer.
        phone.tap("loadCalibRightButton");
        phone.idle(500);
        assertNotNull(phone.view("loadGaugeChart"));
        // newtons strips " N" and parses the rest, so a non-numeric text fails here with
        // NumberFormatException.
        assertTrue(newtons(phone, "forceTextView") > 0);
        assertEquals("Calibration successful", text(phone, "statusTextView"));
        // The 3.5 s pause lets the result message clear before the next calibration starts.
        phone.idle(3500);
        phone.tap("loadCalibLeftButton");
        phone.idle(500);
        // The screen goes off and on: the calibration starts again and its answer shows.
        left.calibration = "fail";
        phone.controller.pause().resume();
        phone.idle(500);
        // The result shown after the pause and resume is the "fail" answer set just before, so the
        // calibration ran again after resume.
        assertEquals("Calibration failed", text(phone, "statusTextView"));
        phone.idle(3500);
        // Stops the pedals' ride data before the reset so later waits do not depend on it.
        phone.pedals.forEach(PedalDevice::stop);

        // Reset restarts both pedals (they drop the link), and both come back.
        int rightLinks = right.connections, leftLinks = left.connections;
        phone.tap("resetButton");
        // One tap sends exactly one reset to each of the two pedals.
        assertEquals(1, right.resets);
        assertEquals(1, left.resets);
        assertTrue(phone.idleUntil(() -> right.connections > rightLinks && left.connections > leftLinks
                && right.isConnected() && left.isConnected()
                && text(phone, "connectLeftButton").equals("Connected")
                && text(phone, "connectRightButton").equals("Connected"), 40000));

        // A rotation while the load calibration is shown recreates it for its pedal.
        phone.tap("loadCalibRightButton");
        phone.idle(300);
        // A dialog may or may not be shown here; if it is, it is confirmed so the calibration
        // screen stays in front.
        if (phone.dialog() != null) {
            phone.dialogButton(true); // Play services' dialog (see README)
        }
        android.os.Bundle state = new android.os.Bundle();
        // Saves state, then takes the activity down; setup(state) starts a new MainActivity from
        // that Bundle, as the system does after a rotation.
        phone.controller.saveInstanceState(state).pause().stop().destroy();
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup(state);
        phone.idle(500);
    }

    private static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    private static int color(Phone phone, String id) {
        return ((TextView) phone.view(id)).getCurrentTextColor();
    }

    private static int newtons(Phone phone, String id) {
        return Integer.parseInt(text(phone, id).replace(" N", ""));
    }
}
