/*
 * Runs the app's pedal scan list, connection, reading and reconnection through a Phone object that
 * holds PedalDevice objects, and checks the results on the MainModel singleton and on views looked
 * up by id name. Each test builds a new Phone with start, then acts by tapping, picking and
 * swiping. It lets time pass either with idle for a fixed span or with idleUntil for a condition
 * under a time cap. Assertions cover the app side (mainPedal, slavePedal, buttons, fragments) and
 * the pedal side (request and keep-alive counts, subscriptions).
 */
package de.elvivan.XPower.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import de.elvivan.XPower.Model.DeviceData;
import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.controller.ImportantInfoFragment;
import de.elvivan.XPower.controller.Pedal;

import host.PedalDevice;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Scan, connect and read both pedals, reconnect and a dropped link, against the pedal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PedalConnectionTest {

    /**
     * Set by start from MainModel.getInstance(), so every assertion reads the same model the app
     * under test writes to.
     */
    private MainModel mainModel;

    /** Starts the app with a pedal pair, or a single right pedal, in range. */
    private Phone start(boolean pair) {
        Phone phone = new Phone();
        phone.pedals(pair);
        // The model is fetched only after the Phone and its pedals exist, so the field points at
        // the instance this test's app uses.
        mainModel = MainModel.getInstance();
        return phone;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, which turns a wrong
     * id into a test failure.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    /**
     * The shared path to a connection: tap Scan, give the scan 1.5 s to list advertising pedals,
     * then pick row 0, which in these tests is the right pedal.
     */
    private static void scanAndPick(Phone phone) {
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
    }

    @Test
    public void scanListsRightAndDfuPedalsAndRescansOnSwipe() {
        Phone phone = start(true);
        // A pedal whose name carries the DFU marker, added after start so it advertises beside the
        // pair.
        PedalDevice dfu = new PedalDevice("SRM_XP_DFU", "C0:11:22:33:99:99", "9999", -1);
        dfu.inRange = true;
        phone.pedals.add(dfu);
        phone.tap("buttonScan");
        phone.idle(1500);
        // phone.screen() is split at "list: " and then cut at the next newline, so only the list
        // row of the screen dump is compared: the right pedal and the DFU pedal, each at -60 dBm,
        // in that order.
        assertEquals("[SRM_XP_R_1234 -60 dBm, SRM_XP_DFU -60 dBm]", phone.screen().split("list: ")[1].split("\n")[0]);

        // A swipe down empties the list; the pedals still advertising fill it again.
        android.view.View list = phone.view("list");
        swipeDown(list);
        // The adapter count, not the shown rows, is checked, so the swipe must clear the data
        // itself.
        assertEquals(0, ((android.widget.ListView) list).getAdapter().getCount());
        phone.idle(1500);
        // After another 1.5 s both advertising pedals are listed again, which shows the swipe also
        // restarted the scan.
        assertEquals(2, ((android.widget.ListView) list).getAdapter().getCount());

        phone.pick("list", 0);
        assertEquals("SRM_XP_R_1234", mainModel.mainPedal.deviceName);
        assertEquals("C0:11:22:33:12:34", mainModel.mainPedal.address);
        // Picking the right pedal opens the Pedal screen in R.id.container as well as setting
        // mainPedal's name and address.
        assertTrue(phone.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Pedal);
    }

    /** A finger's quick slide down on the list, from its top. */
    private static void swipeDown(android.view.View list) {
        // All three events share one down time, as MotionEvent.obtain expects for a single
        // gesture.
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The move comes 40 ms after the press and 290 px lower, fast enough to count as a
        // pull-to-refresh swipe rather than a slow drag.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 40, android.view.MotionEvent.ACTION_MOVE, 10, 300, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /**
     * Checks that pausing and resuming the activity while a scan is running does not stop a later
     * swipe from scanning again.
     */
    @Test
    public void swipeDownAfterAPauseScansAgain() {
        Phone phone = start(false);
        phone.tap("buttonScan");
        phone.controller.pause().resume(); // e.g. back from the location settings
        phone.idle(100);
        swipeDown(phone.view("list"));
        phone.idle(1500);
        // start(false) puts only the right pedal in range, so one row means the rescan found it.
        assertEquals(1, ((android.widget.ListView) phone.view("list")).getAdapter().getCount());
    }

    /**
     * Checks that a DeviceListFragment built with its no-argument constructor and put in the
     * container still gets the scan results.
     */
    @Test
    public void scanListRecreatedByTheSystemTakesScanResults() {
        Phone phone = start(false);
        // The system recreates a screen with its no-argument constructor.
        phone.activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new de.elvivan.XPower.controller.DeviceListFragment()).commit();
        // No Scan tap happens here, so the single row must come from the scan the recreated
        // fragment takes part in.
        phone.idle(1500);
        assertEquals(1, ((android.widget.ListView) phone.view("list")).getAdapter().getCount());
    }

    /**
     * The xxhdpi qualifier makes the dimension resource scale, so the test notices if the toast
     * font size is applied twice.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void scanHintToastIsSizedOnceAndEndsItsThread() throws InterruptedException {
        Phone phone = start(false);
        // Counts live threads named "pool-…", the default naming of Executors thread factories, to
        // see whether the hint's background work leaves a thread behind.
        java.util.function.LongSupplier pools = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("pool-")).count();
        long before = pools.getAsLong();
        phone.tap("buttonScan");
        TextView hint = (TextView) ShadowToast.getLatestToast().getView();
        // getDimension already returns pixels for this density; the 0.5 px tolerance absorbs
        // rounding in TextView.getTextSize.
        assertEquals(phone.activity.getResources().getDimension(R.dimen.toastFontSize), hint.getTextSize(), 0.5);
        Thread.sleep(1500);
        // After 1.5 s of real time the pool thread count must be back to its value before the tap.
        assertEquals(before, pools.getAsLong());
    }

    /**
     * Checks the full read of both pedals after connecting to the right one: the left is found
     * through the right pedal's slave serial, then both are kept alive.
     */
    @Test
    public void connectReadsBothPedalsAndKeepsThemAlive() {
        Phone phone = start(true);
        scanAndPick(phone);
        // The 30 s cap covers connecting the right pedal, reading its slave serial, then
        // connecting and reading the left pedal.
        assertTrue(phone.idleUntil(() -> mainModel.slavePedal.isConnected() && mainModel.slavePedal.isRead(), 30000));

        assertTrue(mainModel.mainPedal.isRead());
        assertEquals("SRM_XP_L_5678", mainModel.slavePedal.deviceName);
        assertEquals(5678, mainModel.mainPedal.srmService.slaveSerial);
        assertEquals("1.5.5", mainModel.slavePedal.deviceInformationService.fwVersion);
        assertEquals(1725, mainModel.slavePedal.getCrankLength());
        assertEquals(0x0102030405060708L, mainModel.mainPedal.deviceInformationService.sid);
        // The extra 2.5 s lets the connect buttons' text catch up with the model state.
        phone.idle(2500);
        assertEquals("Connected", text(phone, "connectRightButton"));
        assertEquals("Connected", text(phone, "connectLeftButton"));

        // RSSI and keep-alive every 10 s.
        int keepAlives = phone.pedal("right").keepAlives;
        phone.pedal("right").rssi = -71;
        // 10.5 s spans at least one 10 s keep-alive and RSSI cycle, so the count must grow and the
        // new -71 reading must reach mainPedal.rssi.
        phone.idle(10500);
        assertTrue(phone.pedal("right").keepAlives > keepAlives);
        assertEquals(-71, mainModel.mainPedal.rssi);
        assertTrue(phone.pedal("left").keepAlives > 0);
    }

    /**
     * Firmware 1.5.4 on a single right pedal must give a single-sided state, a "not available"
     * left button and exactly one update hint.
     */
    @Test
    public void singleOldPedalShowsLeftNotAvailableAndTheUpdateHintOnce() {
        Phone phone = start(false);
        phone.pedal("right").firmware = "1.5.4";
        scanAndPick(phone);
        // Waits for the SlaveSerial read, because only that tells the app whether the pedal has a
        // partner.
        assertTrue(phone.idleUntil(() -> mainModel.mainPedal.getDataReceived().contains(DeviceData.SlaveSerial), 20000));
        // The extra 4.5 s lets the hint appear and gives it time to appear a second time if it
        // were going to.
        phone.idle(4500);

        assertTrue(mainModel.mainPedal.isSingleSided());
        assertEquals(phone.activity.getString(R.string.not_available), text(phone, "connectLeftButton"));
        List<androidx.fragment.app.Fragment> fragments = phone.activity.getSupportFragmentManager().getFragments();
        // Exactly one ImportantInfoFragment must be in the fragment manager; two would mean the
        // hint was shown twice.
        assertEquals(1, fragments.stream().filter(f -> f instanceof ImportantInfoFragment).count());
        assertEquals(phone.activity.getString(R.string.pleaseUpdateFirmware), text(phone, "activityTextView"));
    }

    /**
     * Compared as plain text, "1.5.10" would sort before "1.5.5"; the assertion needs the numeric
     * order, in which 1.5.10 is newer, so no update hint fragment is added.
     */
    @Test
    public void twoDigitNewerFirmwareIsNotTakenForOlder() {
        Phone phone = start(true);
        phone.pedal("left").firmware = "1.5.10";
        scanAndPick(phone);
        assertTrue(phone.idleUntil(() -> mainModel.slavePedal.isRead(), 30000));
        assertEquals(0, phone.activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ImportantInfoFragment).count());
    }

    /**
     * Two Phones run in turn: the first connects and stores the pedal's address, and the second,
     * started afresh, must offer that pedal on its Connect button.
     */
    @Test
    public void connectButtonReconnectsTheLastPedalAfterARestart() {
        Phone first = start(false);
        scanAndPick(first);
        assertTrue(first.idleUntil(() -> mainModel.mainPedal.isConnected(), 10000));

        // The second start builds a new app instance; only stored preferences carry over the last
        // pedal.
        Phone phone = start(false);
        Button connect = phone.view("buttonConnect");
        // The button text uses the stored pedal's name suffix "_1234" in the connect_x_pedal
        // string.
        assertEquals(phone.activity.getString(R.string.connect_x_pedal, "_1234"), connect.getText().toString());
        phone.tap("buttonConnect");
        assertTrue(phone.idleUntil(() -> mainModel.mainPedal.isRead(), 20000));
        // The address is stored under last_connected_main_pedal_address in the activity's private
        // preferences; "" is the default when nothing is stored.
        assertEquals("C0:11:22:33:12:34", phone.activity.getPreferences(Context.MODE_PRIVATE)
                .getString("last_connected_main_pedal_address", ""));
    }

    /**
     * Checks that losing the link wipes the read values and that the app reconnects by itself,
     * with no tap, once the pedal is back in range.
     */
    @Test
    public void droppedLinkClearsValuesAndReconnectsInRange() {
        Phone phone = start(false);
        scanAndPick(phone);
        assertTrue(phone.idleUntil(() -> mainModel.mainPedal.isRead(), 20000));

        phone.pedal("right").leaveRange();
        phone.idle(2500);
        assertFalse(mainModel.mainPedal.isConnected());
        // An empty serial number and an empty DeviceData set show the values were cleared on
        // disconnect, not just left stale.
        assertEquals("", mainModel.mainPedal.deviceInformationService.serialNumber);
        assertEquals(0, mainModel.mainPedal.getDataReceived().size());
        assertFalse(text(phone, "connectRightButton").equals("Connected"));

        // The pedal that comes back has another system id.
        phone.pedal("right").systemId = 0x0A0B;
        phone.pedal("right").inRange = true;
        assertTrue(phone.idleUntil(() -> mainModel.mainPedal.isRead(), 30000));
        assertEquals("1234", mainModel.mainPedal.deviceInformationService.serialNumber);
        // The system id comes back as 0x0A0B, not the value from the first read, so every value
        // was read again after reconnecting.
        assertEquals(0x0A0B, mainModel.mainPedal.deviceInformationService.sid);
    }

    /**
     * Checks BluetoothLeService's per-device command queue on a DeviceItem built directly, without
     * the scan screen.
     */
    @Test
    public void commandQueueSendsOneOperationAtATime() {
        Phone phone = start(false);
        PedalDevice pedal = phone.pedal("right");
        DeviceItem item = new DeviceItem(pedal.name, pedal.address);
        phone.bluetoothLeService.connect(item);
        // connect marks the item as connecting at once, before any answer from the pedal.
        assertTrue(item.isConnecting());
        assertTrue(phone.idleUntil(item::isConnected, 2000));

        int before = pedal.requests;
        phone.bluetoothLeService.readCharacteristic(item, de.elvivan.XPower.Model.DeviceInformationService.UUID, "00002A26-0000-1000-8000-00805F9B34FB");
        phone.bluetoothLeService.readCharacteristic(item, de.elvivan.XPower.Model.DeviceInformationService.UUID, "00002A25-0000-1000-8000-00805F9B34FB");
        phone.bluetoothLeService.readRemoteRssi(item);
        // Three operations were queued but only the first reached the pedal, because each waits
        // for the one before it to finish.
        assertEquals(before + 1, pedal.requests);
        phone.idle(200);
        // After 200 ms the two waiting operations have followed, one after another: before + 3
        // requests.
        assertEquals(before + 3, pedal.requests);
        // The second read fills the serial number "1234", so queued reads also deliver their
        // results to the item.
        assertEquals("1234", item.deviceInformationService.serialNumber);

        // A cleared queue sends nothing more; a confirmed subscription marks its value.
        phone.bluetoothLeService.readRemoteRssi(item);
        phone.bluetoothLeService.readRemoteRssi(item);
        phone.bluetoothLeService.clearCommandQueue(item);
        phone.bluetoothLeService.subscribeCharacteristic(item, de.elvivan.XPower.Model.SRMService.UUID,
                "7F510004-1B15-11E5-B60B-1697F925EC7B", true);
        phone.idle(200);
        // Trace from before + 3: the first RSSI read goes out at once on an empty queue (+1), the
        // second waits and is dropped by clearCommandQueue, and the subscription is sent (+1),
        // giving before + 5.
        assertEquals(before + 5, pedal.requests);
        assertTrue(item.getDataReceived().contains(DeviceData.SRMServiceOffset));
        assertTrue(pedal.isSubscribed(java.util.UUID.fromString("7F510004-1B15-11E5-B60B-1697F925EC7B")));
    }
}
