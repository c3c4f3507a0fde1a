/*
 * Checks what follows once a pedal has been fully read. Its firmware version goes to the simulated
 * factory server's record under its serial. A failed check is kept in Preferences under the serial
 * at key 1, and a later success empties that entry. One test scans and picks both pedals; the
 * other builds read pedals directly with readPedal and stops and restarts the server between
 * reads.
 */
package de.elvivan.XPower.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.elvivan.XPower.io.Preferences;

import host.Phone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudCheckTest {

    /** A right pedal with firmware 1.5.5 whose values have all been read, as the first read sees it. */
    private static void readPedal(String serial) {
        DeviceItem pedal = new DeviceItem("SRM_XP_R_" + serial, "00:11:22:33:44:55");
        pedal.deviceInformationService.serialNumber = serial;
        pedal.deviceInformationService.modelNumber = "XP";
        pedal.deviceInformationService.fwVersion = "1.5.5";
        // Marking every DeviceData value as received is what makes isRead() true here.
        for (DeviceData data : DeviceData.values()) {
            pedal.setDataReceived(data);
        }
        assertTrue(pedal.isRead());
    }

    @Test
    public void readPedalsPostTheirFirmwareAndTakeTheFactoryCalibration() throws JSONException {
        Phone phone = new Phone();
        phone.pedals(true);
        // An error stored ahead of time for the right pedal's serial, which the successful check
        // must clear.
        Preferences.addValue("1234", 1, new JSONObject().put("message", "old device info error"));
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
        JSONObject left = phone.factoryServer.records.getJSONObject("5678");
        // Waits, for up to 60 seconds, until the left record's calibrationFixed flag is set, and
        // only then checks the results.
        assertTrue(phone.idleUntil(() -> left.optBoolean("calibrationFixed"), 60000));

        // The right pedal's firmware went to its record, and its old errors are gone.
        assertEquals(105005, phone.factoryServer.records.getJSONObject("1234").getJSONObject("firmware").getInt("value"));
        assertEquals(0, Preferences.getValue("1234", 1).length());
        // The left pedal took the factory's sensitivities, and the record keeps what it confirmed.
        assertEquals(1100L, (long) phone.pedal("left").registers.get(0x04));
        assertEquals(1110L, (long) phone.pedal("left").registers.get(0x16));
        assertEquals(1110, left.getJSONObject("calibration").getInt("compSensitivity2"));
    }

    @Test
    public void failedChecksAreKeptUnderTheSerialUntilTheNextSuccess() throws JSONException {
        Phone phone = new Phone();
        readPedal("9999");
        assertEquals("Unknown serial 9999", Preferences.getValue("9999", 1).getString("message"));

        // With the server stopped, the stored message names a ConnectException, and the record
        // keeps 105004 rather than the 105005 that readPedal reports.
        phone.factoryServer.stop();
        readPedal("1234");
        assertTrue(Preferences.getValue("1234", 1).getString("message").contains("ConnectException"));
        assertEquals(105004, phone.factoryServer.records.getJSONObject("1234").getJSONObject("firmware").getInt("value"));

        phone.factoryServer.start();
        readPedal("1234");
        // Once the server is back, a successful read empties the stored entry.
        assertEquals(0, Preferences.getValue("1234", 1).length());
    }
}
