/*
 * Checks Preferences' store of JSON values, filed by serial and number, written to the activity's
 * private preferences and read back by load.
 */
package de.elvivan.XPower.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Phone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void valuesAreKeptBySerialAndNumberAcrossLoads() throws JSONException {
        Phone phone = new Phone();
        assertTrue(Preferences.addValue("1234", 1, new JSONObject().put("message", "old")));
        // A second value for the same serial and number replaces the first.
        Preferences.addValue("1234", 1, new JSONObject().put("message", "new"));
        Preferences.addValue("1234", 2, new JSONObject().put("message", "history"));

        // Reloading from the activity's preferences shows the values were saved, not only held in
        // memory.
        Preferences.load(phone.activity);
        assertEquals("new", Preferences.getValue("1234", 1).getString("message"));
        assertEquals("history", Preferences.getValue("1234", 2).getString("message"));
        // An absent number or serial gives an empty JSON object rather than null.
        assertEquals(0, Preferences.getValue("1234", 3).length());
        assertEquals(0, Preferences.getValue("5678", 1).length());

        // Deleting the last entry keeps the serial's (empty) object; deleting an absent one fails.
        assertTrue(Preferences.deleteValue("1234", 1));
        assertTrue(Preferences.deleteValue("1234", 2));
        assertFalse(Preferences.deleteValue("1234", 2));
        assertFalse(Preferences.deleteValue("5678", 1));
        Preferences.load(phone.activity);
        assertEquals(0, Preferences.getValue("1234", 2).length());
        // The saved string keeps serial 1234 as an empty object under the devices key.
        assertEquals("{\"1234\":{}}", phone.activity.getPreferences(Activity.MODE_PRIVATE).getString("devices", ""));
    }
}
