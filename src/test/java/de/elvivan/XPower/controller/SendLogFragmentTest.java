/*
 * Robolectric tests of the send-log screen, driven through Phone: each test opens the pedal screen
 * and taps through to the form. It then types, picks and taps, and checks what the screen shows
 * and what reaches the factory server's list of uploaded logs. The cases cover a confirmation
 * dialog followed by a successful upload, a rejected upload, a failed upload, a server that never
 * answers, and recreating the fragment by class name.
 */
package de.elvivan.XPower.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;

import host.Phone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendLogFragmentTest {

    /** The app on the Info tab of a pedal, Send log tapped. */
    private static Phone openSendLog() {
        Phone phone = new Phone();
        MainModel.getInstance().pedal = Pedal.newInstance();
        phone.activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MainModel.getInstance().pedal).commit();
        phone.idle(100);
        phone.tap("action_item4");
        phone.tap("sendButton");
        return phone;
    }

    @Test
    public void logGoesToTheRegionsSupportAndBackToInfo() throws JSONException {
        Phone phone = openSendLog();
        // Tapped with the form still empty, the button opens a dialog and nothing is uploaded yet.
        phone.tap("sendLogButton");
        assertNotNull(phone.dialog());
        assertTrue(phone.factoryServer.logs.isEmpty());
        phone.dialogButton(true);

        phone.type("emailEditText", "rider@example.com");
        phone.type("commentEditText", "Power drops");
        // Index 2 of the support spinner is the region whose address is checked as supportEmail
        // below.
        phone.pick("supportSpinner", 2);
        phone.tap("sendLogButton");

        JSONObject log = phone.factoryServer.logs.get(0);
        assertEquals("rider@example.com", log.getString("email"));
        assertEquals("usa@vendor.example", log.getString("supportEmail"));
        // Only the start is compared, so any text after the typed comment is not pinned down.
        assertTrue(log.getString("message").startsWith("Power drops"));
        // After a successful upload the frame holds the Info container again.
        assertTrue(phone.activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof PedalInfoContainer);
    }

    @Test
    public void rejectedOrFailedUploadShowsTheAnswer() {
        Phone phone = openSendLog();
        // A single space counts as no address: FactoryServer trims it and answers 400 with this
        // message, and the text view shows that body unchanged.
        phone.type("emailEditText", " ");
        phone.tap("sendLogButton");
        assertEquals("{\"message\":\"The e-mail address is missing\"}", ((TextView) phone.view("activityTextView")).getText().toString());
        phone.tap("okButton");

        // With the server stopped the connection is refused, so the error names ConnectException
        // and no log is stored.
        phone.factoryServer.stop();
        phone.type("emailEditText", "rider@example.com");
        phone.tap("sendLogButton");
        assertTrue(((TextView) phone.view("activityTextView")).getText().toString().contains("ConnectException"));
        assertTrue(phone.view("okButton").isShown());
        assertTrue(phone.factoryServer.logs.isEmpty());
    }

    @Test
    public void slowServerLeavesTheScreenResponsive() throws Exception {
        Phone phone = openSendLog();
        phone.factoryServer.stop();
        // A bare ServerSocket takes the API's port; the system accepts connections into its
        // backlog, but nothing ever reads or answers.
        int port = java.net.URI.create(phone.activity.getString(R.string.rest_api_base_url)).getPort();
        try (java.net.ServerSocket silent = new java.net.ServerSocket(port)) {
            phone.type("emailEditText", "rider@example.com");
            long start = System.currentTimeMillis();
            phone.tap("sendLogButton");
            // The tap must return within five seconds even though the request gets no answer.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    /**
     * FragmentFactory.instantiate builds the class through its public no-argument constructor and
     * throws Fragment.InstantiationException if there is none.
     */
    @Test
    public void sendLogScreenCanBeRecreated() {
        // As the framework does when it restores the screen, e.g. after a rotation.
        assertTrue(new androidx.fragment.app.FragmentFactory().instantiate(getClass().getClassLoader(),
                SendLogFragment.class.getName()) instanceof SendLogFragment);
    }
}
