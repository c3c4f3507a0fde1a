/*
 * Covers the Live tab, recording, and the Files tab with sharing. The pedals are connected through
 * connected(), with torque mode set first when asked. Riding data comes from phone.ride, and the
 * tests wait on screen and model state with idleUntil. The recording test decodes the FIT file
 * with the Garmin FIT SDK and reads the two torque CSV files. The last two tests decode the older
 * torque packets directly and check that the Files tab is hidden without torque mode.
 */
package de.elvivan.XPower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.MesgListener;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.controller.PedalLiveAverageData;
import de.elvivan.XPower.controller.SCIChart.AnimatingLineChartFragment;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** The Live tab, recording and the Files tab, with both pedals connected and torque mode set. */
@RunWith(RobolectricTestRunner.class)
public class LiveRecordingFilesTest {

    /** Documents/SRM/XPower (each test has its own external storage). */
    private static File folder() {
        // The folder under the public Documents directory where the recording test reads FIT and
        // CSV files and the Files tab test creates its own.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SRM/XPower");
    }

    /** Torque mode switched in Settings, then both pedals scanned, connected and read. */
    private static Phone connected(boolean torqueMode) {
        Phone phone = new Phone();
        if (torqueMode) {
            phone.tap("infoImageView");
            phone.touch("torqueSwitch");
            phone.back();
        }
        phone.pedals(true);
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
        // 12 s is a fixed time for both pedals to connect and be read; there is no check that they
        // did.
        phone.idle(12000);
        return phone;
    }

    /** Lets the phone run until done holds (30 s at most): the pedals' time runs slower under load. */
    private static void idleUntil(Phone phone, BooleanSupplier done) {
        // 60 tries at 500 ms cap the wait at 30 s, and the final assertTrue fails the test if the
        // condition never held.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            phone.idle(500);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    @Test
    public void livePagesShowWhatThePedalsSend() throws Exception {
        Phone phone = connected(true);
        MainModel mainModel = MainModel.getInstance();
        phone.tap("action_item3");
        phone.ride(200, 90);
        // Waits for three things: left cadence data, more than 100 points in chart series 1, and a
        // running ride clock.
        idleUntil(phone, () -> !text(phone, "cadenceLeftTextView").equals("0")
                && mainModel.liveModel.dataSeriesList.get(1).stream().mapToInt(s -> s.getCount()).sum() > 100
                && !text(phone, "recordingTimeTextView").equals("00:00:00"));

        // Instant: each side's power, the sum, the balance, cadence and torque from them, the chart.
        assertEquals("100", text(phone, "powerRightTextView"));
        assertEquals("100", text(phone, "powerLeftTextView"));
        assertEquals("200", text(phone, "combinedPowerTextView"));
        assertEquals("50", text(phone, "powerBalanceRightTextView"));
        int cadence = Integer.parseInt(text(phone, "cadenceRightTextView"));
        assertTrue("cadence " + cadence, cadence > 80 && cadence < 100);
        // Torque is power over angular speed: at 90 rpm, ω = 90 × 2π / 60 ≈ 9.42 rad/s, so 100 W
        // gives about 10.6 Nm; the expected text is built with the displayed cadence.
        assertEquals(phone.activity.getString(R.string.NewtonMeters, (float) (100 / (cadence * 2 * Math.PI / 60))),
                text(phone, "torqueLeftTextView"));
        // The chart is looked for inside the first ViewPager page, whose fragment tag is "f0".
        assertTrue(phone.activity.getSupportFragmentManager().findFragmentByTag("f0").getChildFragmentManager()
                .findFragmentById(R.id.lin3) instanceof AnimatingLineChartFragment);
        assertTrue(mainModel.liveModel.dataSeriesList.get(0).stream().mapToInt(s -> s.getCount()).sum() > 100);
        assertEquals(phone.activity.getString(R.string.rideTime), text(phone, "timeLabel"));

        // Average: the averages, and the storage interval goes to every pedal.
        phone.execute("page viewPager 1");
        assertEquals("100", text(phone, "powerRightTextView"));
        assertEquals("200", text(phone, "combinedPowerTextView"));
        // Spinner index 2 means a storage interval of 3, and it must reach every connected pedal.
        phone.pick("storageIntervalSpinner", 2);
        for (DeviceItem pedal : mainModel.getPedals()) {
            assertEquals(3, pedal.storageInterval);
        }
        // A new view of the page keeps the interval.
        PedalLiveAverageData average = new PedalLiveAverageData();
        phone.activity.getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, average).commitNow();
        phone.idle(300);
        assertEquals(3, mainModel.mainPedal.storageInterval);
        phone.activity.getSupportFragmentManager().beginTransaction().remove(average).commitNow();

        // Max: the maxima.
        phone.execute("page viewPager 2");
        assertEquals("100", text(phone, "powerLeftTextView"));
        assertEquals("200", text(phone, "combinedPowerTextView"));

        phone.execute("page viewPager 0");
        // Zwift mode hides the power, a single pedal the left side.
        mainModel.mainPedal.srmService.zwiftMode = true;
        phone.idle(1000);
        assertEquals("n/a", text(phone, "powerRightTextView"));
        assertEquals("n/a", text(phone, "combinedPowerTextView"));
        mainModel.mainPedal.srmService.zwiftMode = false;
        // A slave serial of -1 makes the pedal single-sided, so the left values show "n/a" and the
        // right power stays.
        mainModel.mainPedal.srmService.slaveSerial = -1;
        phone.idle(1000);
        assertEquals("100", text(phone, "powerRightTextView"));
        assertEquals("n/a", text(phone, "powerLeftTextView"));
        assertEquals("n/a", text(phone, "cadenceLeftTextView"));
    }

    @Test
    public void recordButtonWritesFitFileAndTorqueCsvs() throws Exception {
        Phone phone = connected(true);
        phone.tap("action_item3");
        phone.ride(200, 90);
        idleUntil(phone, () -> !text(phone, "cadenceLeftTextView").equals("0"));
        // A FIT file of the same second is there already: the new one gets a counted name.
        long now = System.currentTimeMillis();
        for (int s = 0; s < 20; s++) {
            assertTrue(new File(folder(), new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(now + s * 1000L)) + ".fit").createNewFile());
        }
        phone.tap("recordButton");
        assertEquals(phone.activity.getString(R.string.recordingTime), text(phone, "timeLabel"));
        // The clock text "HH:MM:SS" compares as plain text in time order, so ">= 00:00:03" means
        // at least 3 s recorded.
        idleUntil(phone, () -> text(phone, "recordingTimeTextView").compareTo("00:00:03") >= 0);
        phone.tap("recordButton");
        assertEquals(phone.activity.getString(R.string.startRecording), text(phone, "recordButton"));

        // Only names with the "_0" suffix match, so the 20 empty files are left out and exactly
        // one recording is expected.
        File[] fits = folder().listFiles((dir, name) -> name.matches("\\d{4}(_\\d\\d){5}_0\\.fit"));
        assertEquals(1, fits.length);
        Map<Integer, Integer> kinds = new TreeMap<>();
        List<RecordMesg> records = new ArrayList<>();
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        // The first listener counts messages by their global number; the other two collect record
        // and session messages for the checks below.
        broadcaster.addListener((MesgListener) mesg -> kinds.merge(mesg.getNum(), 1, Integer::sum));
        broadcaster.addListener((com.garmin.fit.RecordMesgListener) records::add);
        List<SessionMesg> sessions = new ArrayList<>();
        broadcaster.addListener((com.garmin.fit.SessionMesgListener) sessions::add);
        try (InputStream in = new FileInputStream(fits[0])) {
            assertTrue(decode.read(in, broadcaster, broadcaster));
        }
        // FILE_ID, SESSION and ACTIVITY must each appear once; message number 65305 and RECORD
        // must appear repeatedly.
        assertEquals(1, (int) kinds.get(MesgNum.FILE_ID));
        assertTrue(kinds.get(65305) > 2);
        assertTrue(kinds.get(MesgNum.RECORD) >= 2);
        assertEquals(1, (int) kinds.get(MesgNum.SESSION));
        assertEquals(1, (int) kinds.get(MesgNum.ACTIVITY));
        // The session lasts from start to stop: about as many seconds as records.
        float seconds = sessions.get(0).getTotalElapsedTime();
        // Records come about once a second, so the elapsed time and the record count may differ by
        // at most 2.
        assertTrue("session " + seconds + " s, " + records.size() + " records", seconds >= 2 && Math.abs(seconds - records.size()) <= 2);
        for (RecordMesg record : records) {
            assertEquals(200, (int) record.getPower());
            // 50 % with 128 added: in the FIT left_right_balance field the 0x80 bit marks the
            // share as the right pedal's.
            assertEquals(50 + 128, (int) record.getLeftRightBalance());
            assertTrue(record.getCadence() > 80);
        }

        // The first 19 characters are the yyyy_MM_dd_HH_mm_ss stem the CSV names share with the
        // FIT file.
        String stem = fits[0].getName().substring(0, 19);
        for (String side : new String[]{"right", "left"}) {
            List<String> lines = Files.readAllLines(new File(folder(), stem + "_" + side + ".csv").toPath());
            assertEquals("Index;EventTimeStamp[ms];RotTime[ms];Torque[Nm];Tang.Force[N];Rad.Force[N];Angle;AngleDelta;Power[watt];Cadence[rpm]", lines.get(0));
            assertTrue(lines.size() > 10);
            // lines.get(5) is the sixth line, the fifth data row after the header, so its index is
            // 4; its two timestamps are -1 and it has the header's 10 fields.
            assertEquals(10, lines.get(5).split(";").length);
            assertTrue(lines.get(5).startsWith("4;-1;-1;"));
        }
    }

    @Test
    public void filesTabListsCsvFilesNewestFirstAndSharesOne() throws Exception {
        // The folder is made before the app starts, so the Files tab finds the files when it first
        // lists them.
        assertTrue(folder().isDirectory() || folder().mkdirs());
        for (String name : new String[]{"2024_01_01_10_00_00_right.csv", "2024_03_01_10_00_00_left.csv", "2024_03_01_10_00_00.fit", "notes.txt"}) {
            Files.write(new File(folder(), name).toPath(), "Index\n".getBytes());
        }
        Phone phone = connected(true);

        phone.tap("action_item5");
        ListView list = phone.view("list");
        // Only the two .csv files are listed; the .fit and .txt files are left out.
        assertEquals(2, list.getCount());
        // The March file comes before the January file, so the list is newest first.
        assertEquals("2024_03_01_10_00_00_left.csv", ((File) list.getItemAtPosition(0)).getName());
        assertEquals("2024_01_01_10_00_00_right.csv", ((File) list.getItemAtPosition(1)).getName());

        phone.pick("list", 0);
        // Picking a row starts a chooser wrapping an ACTION_SEND intent.
        Intent chooser = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI through the app's file provider authority, not as a
        // file path.
        assertEquals("content", uri.getScheme());
        assertEquals("de.elvivan.fileprovider.XPower", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/2024_03_01_10_00_00_left.csv"));
    }

    @Test
    public void olderTorquePacketsGiveTheRevolutionTimeAndNoAngle() {
        Phone phone = new Phone();
        List<Intent> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SRMService.Cadence_RECEIVED);
        filter.addAction(SRMService.INSTANT_TORQUE_SEND);
        // Collects every cadence and instant torque broadcast the two packets cause.
        MainModel.getInstance().localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        DeviceItem pedal = new DeviceItem("SRM_XP_R_1234", "C0:11:22:33:12:34");
        // Older torque characteristic: cadence, one sample, timestamp 0x0100 then 0x0500, a sample.
        pedal.srmService.readTorque_Characteristic(new byte[]{90, 1, 0x00, 0x01, 10, 0});
        pedal.srmService.readTorque_Characteristic(new byte[]{91, 1, 0x00, 0x05, 10, 0});
        // idle(0) only runs what is already posted, so the broadcasts are delivered before they
        // are checked.
        phone.idle(0);

        // The revolution time extra is read by its full key string; -2 as the default tells a
        // missing extra from a real 0.
        String revTime = "de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_REVTIME";
        List<Integer> revTimes = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.getAction().equals(SRMService.Cadence_RECEIVED)) {
                revTimes.add(intent.getIntExtra(revTime, -2));
            } else {
                // That characteristic has no angle.
                assertEquals(65535.0, intent.getDoubleExtra(SRMService.EXTRA_DATA_ANGLE, 0), 0);
            }
        }
        // Each packet gives one cadence and one torque broadcast, 4 in all.
        assertEquals(4, sent.size());
        // The first packet has no earlier timestamp and gives 0; the second gives 1280 − 256 =
        // 1024.
        assertEquals(List.of(0, 1024), revTimes);
    }

    @Test
    public void filesTabHiddenWithoutTorqueMode() {
        Phone phone = new Phone();
        phone.pedals(true);
        phone.tap("buttonScan");
        phone.idle(1500);
        phone.pick("list", 0);
        BottomNavigationView tabs = phone.view("bottom_navigation");
        assertTrue(tabs.getMenu().getItem(3).isVisible());
        assertFalse(tabs.getMenu().getItem(4).isVisible());
    }
}
