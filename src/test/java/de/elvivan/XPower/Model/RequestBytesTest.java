/*
 * Checks the bytes that the SRMService and CyclingPowerService builders produce, and the Utility
 * version and range helpers, as plain JUnit. Vendor requests begin with 0xBB and a register; set
 * requests carry 0x01 third and the crank length get request carries 0x02, and any value follows
 * little-endian. Cycling Power requests begin with their own single op byte.
 */
package de.elvivan.XPower.Model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.elvivan.XPower.helper.Utility;

import org.junit.Test;

/** Request bytes of the pedal's control points and the app's range checks (no Android needed). */
public class RequestBytesTest {

    /**
     * Narrows each int to a byte, so values above 127 such as 0xBB can be written as unsigned hex.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void controlPointRequestsCarryLittleEndianPayloadsInRange() {
        // Crank length: tenths of a mm on the vendor control point, half mm on Cycling Power;
        // outside 110..237 mm the payload is zero.
        assertArrayEquals(bytes(0xBB, 0x32, 0x01, 0xBD, 0x06), SRMService.set_Crank_Length(172.5));
        // Above, 172.5 mm is 1725 tenths, 0x06BD, sent as BD 06. Here 110 mm, the lowest value in
        // range, gives 1100, 0x044C.
        assertArrayEquals(bytes(0xBB, 0x32, 0x01, 0x4C, 0x04), SRMService.set_Crank_Length(110));
        // 237.5 lies above the range, so both value bytes are zero.
        assertArrayEquals(bytes(0xBB, 0x32, 0x01, 0x00, 0x00), SRMService.set_Crank_Length(237.5));
        // Half millimetres: 172.5 becomes 345, 0x0159, sent as 59 01 after the leading 0x04.
        assertArrayEquals(bytes(0x04, 0x59, 0x01), CyclingPowerService.set_Crank_Length(172.5));
        // 237 gives 474, 0x01DA, and is still in range, while 109.5 on the next line falls below
        // it.
        assertArrayEquals(bytes(0x04, 0xDA, 0x01), CyclingPowerService.set_Crank_Length(237));
        assertArrayEquals(bytes(0, 0, 0), CyclingPowerService.set_Crank_Length(109.5));
        assertArrayEquals(bytes(0x0C), CyclingPowerService.Start_Offset_Calibration());

        // -1 as a four-byte little-endian int is FF FF FF FF, and 5678 is 0x162E.
        assertArrayEquals(bytes(0xBB, 0x09, 0x01, 0xFF, 0xFF, 0xFF, 0xFF), SRMService.set_Slave_Serial(-1));
        assertArrayEquals(bytes(0xBB, 0x09, 0x01, 0x2E, 0x16, 0x00, 0x00), SRMService.set_Slave_Serial(5678));
        assertArrayEquals(bytes(0xBB, 0x0C, 0x01, 0x01), SRMService.set_Single_Leg_Mode(true));
        assertArrayEquals(bytes(0xBB, 0x0B, 0x01, 0x00), SRMService.set_Zwift_Mode(false));
        // The short value 7 travels as a single byte.
        assertArrayEquals(bytes(0xBB, 0x30, 0x01, 0x07), SRMService.setTorque_threshold_for_cadence_detection((short) 7));
        // 1200 is 0x04B0, sent as B0 04; 180 on the next line becomes B4 00.
        assertArrayEquals(bytes(0xBB, 0x31, 0x01, 0xB0, 0x04), SRMService.setMotion_Assisted_Cadence_Threshold(1200));
        assertArrayEquals(bytes(0xBB, 0x20, 0x01, 0xB4, 0x00), SRMService.mounting_Angle_Calibration(180));
        assertArrayEquals(bytes(0xBB, 0x26, 0x01), SRMService.load_Calibration());
        assertArrayEquals(bytes(0xBB, 0x05, 0x01), SRMService.reset_Pedal());
        assertArrayEquals(bytes(0xBB, 0x32, 0x02), SRMService.get_Crank_Length());
    }

    @Test
    public void versionAndRangeChecks() {
        // Since 1.5.5 gives 105005 and 2.10.5 gives 210005, a minor of 10 still ranks above a
        // minor of 5. The two-part "1.5" gives -1.
        assertEquals(105005, Utility.versionIntFromString("1.5.5", Utility.SEPARATOR_DOT));
        assertEquals(210005, Utility.versionIntFromString("2.10.5", Utility.SEPARATOR_DOT));
        assertEquals(-1, Utility.versionIntFromString("1.5", Utility.SEPARATOR_DOT));
        assertEquals(-1, Utility.versionIntFromString("", Utility.SEPARATOR_DOT));
        // Firmware 1.1.10 is newer than 1.1.3, so the crank length is the vendor service's.
        DeviceItem pedal = new DeviceItem("SRM_XP_R_1234", "C0:11:22:33:12:34");
        pedal.deviceInformationService.fwVersion = "1.1.10";
        pedal.srmService.crankLength = 1725;
        pedal.cyclingPowerService.crankLength = 1700;
        assertEquals(1725, pedal.getCrankLength());

        // Offsets from 1380 to 1620 pass, with both ends included; one step beyond either end
        // fails.
        assertFalse(Utility.isSRMOffsetInRange(1379));
        assertTrue(Utility.isSRMOffsetInRange(1380));
        assertTrue(Utility.isSRMOffsetInRange(1620));
        assertFalse(Utility.isSRMOffsetInRange(1621));

        // A gap of 10 between the two values passes in either order, and a gap of 11 fails.
        assertTrue(Utility.isSRMTemperatureCompensationInRange(100, 110));
        assertTrue(Utility.isSRMTemperatureCompensationInRange(110, 100));
        assertFalse(Utility.isSRMTemperatureCompensationInRange(100, 111));
    }
}
