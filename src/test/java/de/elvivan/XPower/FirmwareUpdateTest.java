/*
 * Runs the two-pedal firmware update flow and its entry checks against a connected pair.
 * connectedPair scans, picks the right pedal and waits until both pedals' battery levels are read.
 * The tests then open the Info tab (action_item4) and tap fwUpdateButton. phone.dfu feeds progress
 * and completion events into the app, and phone.dfuService is the intent handed to the DFU
 * service. That intent shows which pedal is being updated: the right pedal first, then the left
 * one after the right one completes. Input stays blocked through both updates.
 */
package de.elvivan.XPower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.elvivan.XPower.DFU.DfuService;
import de.elvivan.XPower.Model.DeviceData;
import de.elvivan.XPower.Model.MainModel;

import host.Phone;

import no.nordicsemi.android.dfu.DfuBaseService;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * Set in connectedPair from the MainModel singleton; getString also reads the activity through
     * it.
     */
    private MainModel mainModel;

    /** Scans, picks the right pedal and waits until both pedals are connected and their batteries read. */
    private Phone connectedPair(String firmware) {
        // The model is fetched right after the Phone is built and before the pedals are set, so
        // the firmware fields written next are seen on the first connection.
        Phone phone = new Phone();
        mainModel = MainModel.getInstance();
        phone.pedals(true);
        phone.pedal("right").firmware = firmware;
        phone.pedal("left").firmware = firmware;
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
        waitFor(phone, () -> mainModel.mainPedal.getDataReceived().contains(DeviceData.BatteryLevel)
                && mainModel.slavePedal.getDataReceived().contains(DeviceData.BatteryLevel));
        return phone;
    }

    /**
     * Polls at most 100 times with 200 ms each, so up to 20 s, and returns silently on timeout;
     * the assertions that follow report the failure.
     */
    private static void waitFor(Phone phone, BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.idle(200);
        }
    }

    private static String text(Phone phone, String idName) {
        return ((TextView) phone.view(idName)).getText().toString();
    }

    @Test
    public void updateRunsRightThenLeftPedalAndFinishes() {
        // Firmware 1.5.4 on both pedals makes the app offer the update and show its hint.
        Phone phone = connectedPair("1.5.4");
        phone.tap("okButton"); // the "please update" hint the Pedal screen shows once
        phone.tap("action_item4");
        phone.tap("fwUpdateButton");
        // The progress screen's percentageTextView appearing is the sign the update has started.
        waitFor(phone, () -> phone.activity.findViewById(R.id.percentageTextView) != null);

        // The right pedal was disconnected, then handed to the DFU service with the bundled zip.
        phone.dfu("progress", 0);
        assertEquals(DfuService.class.getName(), phone.dfuService.getComponent().getClassName());
        // The device address and name extras must be the right pedal's, since it is updated first.
        assertEquals(phone.pedal("right").address, phone.dfuService.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(phone.pedal("right").name, phone.dfuService.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // The file is passed as a raw resource id, and 0 is the default if the extra is missing.
        assertEquals(R.raw.xpower_firmware_revision_1_5_5, phone.dfuService.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        assertFalse(phone.pedal("right").isConnected());
        // Both flags must be set: the pedal is marked as updating and the app blocks input until
        // the whole update ends.
        assertTrue(mainModel.mainPedal.isFWUpdating() && mainModel.blockInput);
        phone.pedal("right").inRange = false; // it restarts into its bootloader
        phone.dfu("progress", 42);
        // Progress events are shown as the integer followed by " %", so 42 reads as "42 %".
        assertEquals("42 %", text(phone, "percentageTextView"));

        // Completion at 100 % moves on to the left pedal.
        phone.dfu("progress", 100);
        phone.dfu("complete", 0);
        // The activity text for the second stage is fwUpdating and left_pedal joined by a space.
        String leftText = getString(R.string.fwUpdating) + " " + getString(R.string.left_pedal);
        waitFor(phone, () -> text(phone, "activityTextView").equals(leftText));
        phone.dfu("progress", 0);
        assertEquals(phone.pedal("left").address, phone.dfuService.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The left pedal is disconnected before its own update, as the right one was.
        assertTrue(mainModel.slavePedal.isFWUpdating() && !phone.pedal("left").isConnected());

        // The left pedal's completion finishes the update: input free, pedals disconnected.
        phone.dfu("progress", 100);
        phone.dfu("complete", 0);
        assertFalse(mainModel.blockInput);
        assertFalse(mainModel.mainPedal.isFWUpdating() || mainModel.slavePedal.isFWUpdating());
        assertFalse(phone.pedal("right").isConnected() || phone.pedal("left").isConnected());
        // A null percentageTextView shows the progress screen was removed once the update ended.
        assertNull(phone.activity.findViewById(R.id.percentageTextView));
    }

    /**
     * Checks the hidden update button and its two refusals: low battery and a missing left pedal.
     */
    @Test
    public void updateButtonAfterSixTapsAndRefusedOnLowBatteryOrMissingLeftPedal() {
        Phone phone = connectedPair("1.5.5");
        phone.tap("action_item4");
        // With firmware already at 1.5.5 the button starts hidden.
        assertEquals(View.GONE, phone.activity.findViewById(R.id.fwUpdateButton).getVisibility());
        // Six taps on the right firmware version make the button appear; the test leaves the tab
        // and comes back so the screen is built again.
        for (int i = 0; i < 6; i++) {
            phone.tap("fwVersionRightTextView");
        }
        phone.tap("action_item1");
        phone.tap("action_item4");
        assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.fwUpdateButton).getVisibility());

        // A battery under 30 % (read again when the Info tab opens) asks for charging.
        phone.pedal("right").battery = 20;
        phone.tap("action_item1");
        phone.tap("action_item4");
        // The battery is read again when the Info tab opens, so waiting for 20 here proves the new
        // value arrived before the tap.
        waitFor(phone, () -> mainModel.mainPedal.srmService.batteryLevel == 20);
        phone.tap("fwUpdateButton");
        assertEquals(getString(R.string.pleaseChargePedals), text(phone, "activityTextView"));
        // After a refusal the right pedal stays connected and input stays free, so no update
        // began.
        assertTrue(mainModel.mainPedal.isConnected() && !mainModel.blockInput);
        phone.tap("okButton");

        // Without the left pedal of the pair, both pedals are asked for.
        phone.pedal("right").battery = 80;
        phone.tap("action_item1");
        phone.tap("action_item4");
        waitFor(phone, () -> mainModel.mainPedal.srmService.batteryLevel == 80);
        phone.pedal("left").leaveRange();
        // The left pedal must be seen as disconnected before the tap, or the check for both pedals
        // would pass.
        waitFor(phone, () -> !mainModel.slavePedal.isConnected());
        phone.tap("fwUpdateButton");
        assertEquals(getString(R.string.both_pedals_connected), text(phone, "activityTextView"));
        assertTrue(mainModel.mainPedal.isConnected() && !mainModel.blockInput);
    }

    /**
     * Reads strings through mainModel.mainActivity, so it needs connectedPair to have run first.
     */
    private String getString(int id) {
        return mainModel.mainActivity.getString(id);
    }
}
