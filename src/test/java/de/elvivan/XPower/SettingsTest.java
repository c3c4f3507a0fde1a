/*
 * Checks that exportModeSwitch and torqueSwitch start off, that turning torque on sets MainModel's
 * supportTorqueData, and that both switches are still on after a second Phone is created.
 */
package de.elvivan.XPower;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import de.elvivan.XPower.Model.MainModel;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void expertAndTorqueModeAreKeptAcrossARestart() {
        Phone phone = new Phone();
        phone.tap("infoImageView");
        assertFalse(((Switch) phone.view("exportModeSwitch")).isChecked());
        assertFalse(((Switch) phone.view("torqueSwitch")).isChecked());
        phone.tap("exportModeSwitch");
        phone.tap("torqueSwitch");
        assertTrue(MainModel.getInstance().supportTorqueData);

        // A fresh Phone stands for a restart, and supportTorqueData is already true before the
        // settings screen is opened again.
        Phone restarted = new Phone();
        assertTrue(MainModel.getInstance().supportTorqueData);
        restarted.tap("infoImageView");
        assertTrue(((Switch) restarted.view("exportModeSwitch")).isChecked());
        assertTrue(((Switch) restarted.view("torqueSwitch")).isChecked());
    }
}
