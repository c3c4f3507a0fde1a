/*
 * Checks Global.getRelTimeString. 3725999 ms is 1 h 2 min 5.999 s and shows as 01:02:05, with the
 * fraction dropped. The second flag keeps seconds, the first keeps minutes, and 360059000 ms shows
 * 100 hours in three digits.
 */
package de.elvivan.XPower.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelTimeStringTest {

    @Test
    public void timeIsHoursMinutesSecondsOfTwoDigitsAtLeast() {
        assertEquals("01:02:05", Global.getRelTimeString(3725999, true, true));
        assertEquals("00:00:00", Global.getRelTimeString(999, true, true));
        assertEquals("01:02", Global.getRelTimeString(3725000, true, false));
        assertEquals("01", Global.getRelTimeString(3725000, false, false));
        assertEquals("100:00:59", Global.getRelTimeString(360059000L, true, true));
    }
}
