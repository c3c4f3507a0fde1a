/*
 * Starts the app on a simulated phone and checks that MainModel holds the same activity, Bluetooth
 * LE service and data recorder that the phone created. It also checks that StartFragment fills the
 * container, and that settings open from the info icon and close with Back.
 */
package de.elvivan.XPower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.controller.InfoContainer;
import de.elvivan.XPower.controller.StartFragment;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsStartScreenWithServicesBound() {
        Phone phone = new Phone();
        MainModel mainModel = MainModel.getInstance();

        // assertSame demands the identical objects, not equal ones.
        assertSame(phone.activity, mainModel.mainActivity);
        assertSame(phone.bluetoothLeService, mainModel.bluetoothLeService);
        assertSame(phone.dataRecorder, mainModel.dataRecorder);
        assertTrue(phone.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StartFragment);

        // Settings open from the info icon and Back returns to the start screen.
        phone.tap("infoImageView");
        assertTrue(phone.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoContainer);
        phone.back();
        // Comparing the exact class instead of using instanceof fails if Back leaves a subclass of
        // StartFragment.
        assertEquals(StartFragment.class, phone.activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }
}
