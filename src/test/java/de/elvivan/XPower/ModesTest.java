/*
 * Works the mode switches on the main tab against two simulated pedals and reads the results back
 * from the right pedal's registers. These are 0x0C for single-leg mode, 0x09 for the paired serial
 * and 0x0B for Zwift mode, the same registers the vendor request bytes address. Turning a mode on
 * goes through a confirmation dialog, while turning single-leg mode off does not. A second test
 * checks that picking an update-mode pedal in the left pedal list leaves the list open.
 */
package de.elvivan.XPower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TextView;

import de.elvivan.XPower.controller.DeviceListFragment;
import de.elvivan.XPower.controller.StartFragment;

import host.PedalDevice;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    @Test
    public void modeSwitchesChangeThePedals() {
        Phone phone = new Phone();
        phone.pedals(true);
        PedalDevice right = phone.pedal("right"), left = phone.pedal("left");
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
        // The switches are touched only after the left serial label shows 5678.
        assertTrue(phone.idleUntil(() -> text(phone, "serNumLeftTextView").equals("5678"), 20000));

        // Single-leg mode: on after the confirmation, off at once.
        phone.touch("singleLegModeSwitch");
        phone.dialogButton(true);
        phone.idle(500);
        // Half a second after the confirmation is accepted, the pedal holds 1 and the switch is
        // checked.
        assertEquals(1L, (long) right.registers.get(0x0C));
        assertTrue(((Switch) phone.view("singleLegModeSwitch")).isChecked());
        phone.touch("singleLegModeSwitch");
        phone.idle(500);
        assertEquals(0L, (long) right.registers.get(0x0C));
        assertFalse(((Switch) phone.view("singleLegModeSwitch")).isChecked());

        // Dual mode off unpairs and drops the left pedal.
        phone.touch("dualModeSwitch");
        phone.dialogButton(true);
        phone.idle(2500);
        // Unpairing writes -1 as the paired serial, the left pedal disconnects and its connect
        // button reads "Not available".
        assertEquals(-1L, (long) right.registers.get(0x09));
        assertFalse(left.isConnected());
        assertEquals("Not available", text(phone, "connectLeftButton"));
        assertFalse(((Switch) phone.view("dualModeSwitch")).isChecked());

        // Dual mode on: the left pedal picked from the list is paired and connected.
        phone.touch("dualModeSwitch");
        phone.dialogButton(true);
        phone.idle(1500);
        // Turning dual mode back on opens the DeviceList fragment, and picking its first entry
        // pairs the left pedal, whose serial 5678 then lands in the right pedal's register.
        assertTrue(phone.activity.getSupportFragmentManager().findFragmentByTag("DeviceList") instanceof DeviceListFragment);
        phone.pick("list", 0);
        assertTrue(phone.idleUntil(left::isConnected, 20000));
        assertEquals(5678L, (long) right.registers.get(0x09));

        // Zwift mode: confirmation, progress overlay, then the start screen.
        phone.tap("action_item1");
        phone.touch("zwiftModeSwitch");
        phone.dialogButton(true);
        phone.idle(500);
        // Half a second after confirming, the overlay's percentage label exists and the register
        // already holds 1.
        assertNotNull(phone.view("percentageTextView"));
        assertEquals(1L, (long) right.registers.get(0x0B));
        phone.idle(5000);
        // After five more seconds the container holds StartFragment and the overlay slot is empty
        // again.
        assertTrue(phone.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StartFragment);
        assertNull(phone.activity.getSupportFragmentManager().findFragmentById(R.id.overlayFragment));
    }

    @Test
    public void leftPedalListIgnoresAPickedUpdateModePedal() {
        Phone phone = new Phone();
        PedalDevice dfu = new PedalDevice("SRM_XP_DFU", "C0:11:22:33:99:99", "9999", -1);
        // Marked in range so that the scan lists it.
        dfu.inRange = true;
        phone.pedals.add(dfu);
        // Opens the list directly in the "SetSlave" role, without going through the dual mode
        // switch.
        phone.activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, DeviceListFragment.newInstance("SetSlave", true)).commit();
        phone.idle(1500);
        phone.pick("list", 0);
        // Picking the update-mode pedal leaves the DeviceListFragment in place instead of moving
        // on.
        assertTrue(phone.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DeviceListFragment);
    }

    /**
     * Reads the shown text of the TextView found under the given view id name.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }
}
