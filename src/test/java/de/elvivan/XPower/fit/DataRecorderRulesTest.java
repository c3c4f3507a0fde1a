/*
 * Tests of DataRecorder fed directly, without a connected pedal. pair() fills MainModel with a
 * right main pedal, its left partner and the chart series, and measure() feeds power measurements.
 * The tests then either run DataRecorder.RecordTimerTask by hand as the per-second step or call
 * storeData with torque samples. Results are read from the recorder's statistics, from the live
 * chart series, or from the FIT file that recording writes, which recorded() decodes from external
 * storage. One test runs the per-second step on a second thread while samples are stored, to check
 * that the file comes out whole.
 */
package de.elvivan.XPower.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.MesgListener;
import com.garmin.fit.MesgNum;
import com.garmin.fit.SessionMesg;
import com.scichart.charting.model.dataSeries.IXyDataSeries;
import com.scichart.charting.model.dataSeries.XyDataSeries;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/** DataRecorder's statistics, torque messages and torque plot, fed directly. */
@RunWith(RobolectricTestRunner.class)
public class DataRecorderRulesTest {

    private final Phone phone = new Phone();
    private final MainModel mainModel = MainModel.getInstance();
    private final DataRecorder recorder = phone.dataRecorder;

    /** Two pedals of 172.5 mm, and the chart's five series a side that DataRecorder plots into. */
    private void pair() {
        // The right pedal is the main one, and slaveSerial names its left partner. crankLength is
        // in tenths of a millimetre, so 1725 is 172.5 mm.
        mainModel.mainPedal.deviceName = "SRM_XP_R_1234";
        mainModel.slavePedal.deviceName = "SRM_XP_L_5678";
        mainModel.mainPedal.srmService.slaveSerial = 5678;
        mainModel.mainPedal.deviceInformationService.fwVersion = "1.5.5";
        mainModel.mainPedal.srmService.crankLength = 1725;
        // Index 0 of dataSeriesList is the right side and index 1 the left, as the plot test reads
        // them.
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 5; i++) {
                mainModel.liveModel.dataSeriesList.get(side).add(new XyDataSeries<>(Double.class, Double.class));
            }
        }
    }

    /** A power measurement with its last crank event time. */
    private static void measure(DeviceItem pedal, int watts, int cadence, int crankTime) {
        // Power goes little-endian into bytes 2 and 3 and the crank event time into bytes 8 and 9.
        // Cadence is not in the bytes; it is set on srmService directly.
        pedal.cyclingPowerService.readMeasurement_Characteristic(
                new byte[]{0, 0, (byte) watts, (byte) (watts >> 8), 50, 0, 0, 0, (byte) crankTime, (byte) (crankTime >> 8)});
        pedal.srmService.cadence = cadence;
    }

    /** Documents/SRM/XPower (each test has its own external storage). */
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SRM/XPower");
    }

    /** The messages numbered num in the one FIT file recorded. */
    private static List<Mesg> recorded(int num) throws Exception {
        List<Mesg> messages = new ArrayList<>();
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        broadcaster.addListener((MesgListener) mesg -> {
            if (mesg.getNum() == num) {
                messages.add(mesg);
            }
        });
        // Takes the first .fit file listed; listFiles has no defined order, so this is only
        // certain when a test records a single file.
        try (InputStream in = new FileInputStream(folder().listFiles((dir, name) -> name.endsWith(".fit"))[0])) {
            // The broadcaster serves as both the message listener and the definition listener, and
            // only messages with the given number are kept.
            decode.read(in, broadcaster, broadcaster);
        }
        return messages;
    }

    @Test
    public void eachSecondWithANewRevolutionCountsInAveragesMaximaAndBestPowers() {
        pair();
        mainModel.isLiveDataEnabled = true;
        // Each run of this task stands for one timer second, so no real time has to pass.
        DataRecorder.RecordTimerTask second = recorder.new RecordTimerTask();

        measure(mainModel.mainPedal, 100, 80, 1000);
        second.run();
        // With only one crank event time seen so far, this first second is not counted.
        assertEquals(0, mainModel.liveModel.recordedTimeInMs);

        measure(mainModel.mainPedal, 100, 80, 2000);
        measure(mainModel.slavePedal, 50, 90, 2000);
        // These 30 seconds run at 100 W right and 50 W left, then 30 more at 300 W and 100 W. That
        // gives a right average of (30*100 + 30*300)/60 = 200, a left average of (50 + 100)/2 = 75
        // and a right cadence of (80 + 60)/2 = 70.
        for (int i = 0; i < 30; i++) {
            second.run();
        }
        measure(mainModel.mainPedal, 300, 60, 3000);
        measure(mainModel.slavePedal, 100, 70, 3000);
        for (int i = 0; i < 30; i++) {
            second.run();
        }

        assertEquals(60000, mainModel.liveModel.recordedTimeInMs);
        assertEquals(200, recorder.getAvrPower(0));
        assertEquals(75, recorder.getAvrPower(1));
        assertEquals(300, recorder.getMaxPower(0));
        assertEquals(70, recorder.getAvrCad(0));
        assertEquals(90, recorder.getMaxCad(1));
        // At 60 rpm the crank turns at 2π rad/s, so 300 W gives 300 / (2π) Nm; the combined torque
        // adds the left's 100 W at 70 rpm, converted the same way.
        assertEquals(300 / (2 * Math.PI), recorder.getMaxTorque(0), 0.001);
        assertEquals(400, recorder.combinedPower);
        assertEquals(90, recorder.combinedCadence);
        assertEquals(300 / (2 * Math.PI) + 100 / (70 * 2 * Math.PI / 60), recorder.combinedTorque, 0.001);
        // The 30 s window finds the second half's 300 + 100 = 400 W, and the 1 min window the mean
        // of all sixty seconds, (30*150 + 30*400)/60 = 275. The 4 min window stays 0, as only 60
        // seconds were recorded.
        assertEquals(400, (int) recorder.maxPowerValue.get(recorder.WINDOW_30_SEC));
        assertEquals((30 * 150 + 30 * 400) / 60, (int) recorder.maxPowerValue.get(recorder.WINDOW_1_MIN));
        assertEquals(0, (int) recorder.maxPowerValue.get(recorder.WINDOW_4_MIN));
    }

    @Test
    public void torqueOffsetsFillMessagesOfFifteenAndANewReferenceWhenOutOfByte() throws Exception {
        pair();
        // With -1 as slave serial the messages carry the right_pedal type, as checked below.
        mainModel.mainPedal.srmService.slaveSerial = -1;
        mainModel.supportTorqueData = true;
        // 32 samples in all: 10, 40, seven pairs of 39 and 40, then sixteen samples of 40.
        List<Double> torques = new ArrayList<>(Arrays.asList(10.0, 40.0));
        for (int i = 0; i < 7; i++) {
            torques.addAll(Arrays.asList(39.0, 40.0));
        }
        torques.addAll(java.util.Collections.nCopies(16, 40.0));

        recorder.startRecording();
        for (double torque : torques) {
            // Each sample is stored at a crank angle of 120 degrees.
            recorder.storeData(-1, torque, 65535, 65535, 120, 0, false);
        }
        recorder.stopRecording();

        List<TorqueMesg> messages = recorded(SRMMesgNum.SRM_TORQUE_MSG).stream().map(TorqueMesg::new).collect(Collectors.toList());

        // 10 Nm at 172.5 mm scale to 10 * 0.1725 * 25 = 43; 40 Nm is 129 over it: a new reference
        // of 40 * 0.1725 * 25 = 172.5, rounded 173, and offsets from there; a full message of
        // fifteen offsets makes the next part.
        assertEquals(3, messages.size());
        assertArrayEquals(new Byte[]{43}, messages.get(0).getTorqueOffset());
        assertNull(messages.get(0).getFieldIntegerValue(2));
        assertEquals(173, (int) messages.get(1).getFieldIntegerValue(2));
        Byte[] offsets = messages.get(1).getTorqueOffset();
        // The fifteen offsets are the first 40 at 0 and the fourteen samples of the pairs.
        assertEquals(15, offsets.length);
        // Each offset is taken from the previous sample: 39 Nm scales to 168.19, which is 4.31
        // below 172.5 and gives -4, and the next 40 climbs back by 4.
        assertArrayEquals(new Byte[]{0, -4, 4, -4}, Arrays.copyOf(offsets, 4));
        // The third message holds fifteen of the sixteen 40 Nm samples and has no reference of its
        // own.
        assertEquals(15, messages.get(2).getTorqueOffset().length);
        assertNull(messages.get(2).getFieldIntegerValue(2));
        for (int i = 0; i < 3; i++) {
            assertEquals(i, messages.get(i).getPartIndex());
            assertEquals(TorqueMesg.Type.right_pedal, messages.get(i).getType());
        }
    }

    @Test
    public void torqueMessageTimestampAndTypeSetTwiceKeepTheirNumbers() {
        TorqueMesg mesg = new TorqueMesg();
        mesg.setTimestamp(new DateTime(100));
        mesg.setTimestamp(new DateTime(200));
        mesg.setType(TorqueMesg.Type.right_pedal);
        mesg.setType(TorqueMesg.Type.left_pedal);
        // Setting a field a second time replaces its value, so the getters return the later
        // timestamp and type.
        assertEquals(200, (long) mesg.getTimestamp().getTimestamp());
        assertEquals(TorqueMesg.Type.left_pedal, mesg.getType());
    }

    @Test
    public void timestampsAreLocalTimeWithoutDaylightSavingOutsideIt() throws Exception {
        TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
        // Falls back to Sydney when Berlin is on summer time now, so the test runs in a zone
        // outside daylight saving.
        if (zone.inDaylightTime(new Date())) {
            zone = TimeZone.getTimeZone("Australia/Sydney");
        }
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(zone);
        try {
            // A new recorder, created after the default zone has been changed.
            DataRecorder local = new DataRecorder();
            long now = System.currentTimeMillis();
            local.startRecording();
            local.stopRecording();
            long start = new SessionMesg(recorded(MesgNum.SESSION).get(0)).getStartTime().getTimestamp();
            // The session start is expected in local seconds: now shifted by the zone's offset,
            // less a constant, within 2 s for the time the recording took.
            assertEquals((now + zone.getOffset(now)) / 1000 - 631065600, start, 2);
        } finally {
            // Restores the default zone so later tests in the same JVM are not shifted.
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void liveStatisticsTurnedOffReleaseTheirTimer() throws Exception {
        recorder.enableAvgMaxCalculation(true);
        recorder.enableAvgMaxCalculation(false);
        java.lang.reflect.Field timer = DataRecorder.class.getDeclaredField("liveDataRecordTimer");
        timer.setAccessible(true);
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled or its
        // thread has ended, so turning the statistics off must have stopped it.
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(recorder)).schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void recordingDoesNotStartWhenItsFileCannotBeOpened() throws Exception {
        mainModel.supportTorqueData = false;
        // Replaces the SRM/XPower folder with a plain file of the same name; the && fails the test
        // unless both the delete and the creation succeed.
        assertTrue(folder().delete() && folder().createNewFile());
        recorder.startRecording();
        // Recording must stay off when its file cannot be created there.
        assertFalse(mainModel.isRecordingData);
    }

    @Test
    public void timerSecondsWhileTorqueIsStoredAndTheRecordingStopsLeaveAWholeFile() throws Exception {
        pair();
        mainModel.supportTorqueData = true;
        measure(mainModel.mainPedal, 100, 80, 1000);
        measure(mainModel.mainPedal, 100, 80, 2000);
        recorder.startRecording();
        DataRecorder.RecordTimerTask second = recorder.new RecordTimerTask();
        // A thread-safe list, since the timer thread writes to it.
        List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Runs the per-second step over and over while recording is on, at the same time as the
        // storeData calls below.
        Thread timer = new Thread(() -> {
            try {
                while (mainModel.isRecordingData) {
                    second.run();
                }
            } catch (Throwable e) {
                failures.add(e);
            }
        });
        timer.start();
        for (int i = 0; i < 2000; i++) {
            // 2000 torque samples, alternating between 0 and 40 Nm.
            recorder.storeData(-1, i % 2 * 40, 65535, 65535, 120, 0, false);
        }
        recorder.stopRecording();
        // Waits until the loop sees isRecordingData off after stopRecording.
        timer.join();
        assertEquals(new ArrayList<Throwable>(), failures);
        // No exception on either thread and exactly one decodable session message mean the file
        // was finished whole.
        assertEquals(1, recorded(MesgNum.SESSION).size());
    }

    @Test
    public void torqueIsPlottedClockwiseFromTheTopAndEachRevolutionInTheNextSeries() {
        pair();
        List<IXyDataSeries<Double, Double>> right = mainModel.liveModel.dataSeriesList.get(0);
        mainModel.supportTorqueData = false;
        recorder.storeData(-1, 10, 65535, 65535, 0, 0, false);
        // With supportTorqueData off, storeData plots nothing.
        assertEquals(0, right.get(0).getCount());

        mainModel.supportTorqueData = true;
        recorder.storeData(-1, 10, 65535, 65535, 0, 0, false);
        recorder.storeData(-1, 0, 65535, 65535, 180, 0, false);
        // No torque but a tangential force of 200 N: 200 * 172.5 mm = 34.5 Nm.
        recorder.storeData(-1, 65535, 0, 200, 90, 0, false);
        // Points lie at radius 30 + torque, clockwise from the top. 10 Nm at 0 degrees gives (0,
        // 40), 0 Nm at 180 gives (0, -30), and 34.5 Nm at 90 gives (64.5, 0).
        assertEquals(Arrays.asList(0.0, 0.0, 64.5), rounded(right.get(0).getXValues()));
        assertEquals(Arrays.asList(40.0, -30.0, 0.0), rounded(right.get(0).getYValues()));

        // Over the top either way starts the next series; the sixth wraps to the first, cleared.
        double[] angles = {350, 10, 350, 10, 350};
        for (int i = 0; i < angles.length; i++) {
            recorder.storeData(-1, 10, 65535, 65535, angles[i], 0, false);
            // Going from 90 to 350, and then each step between 350 and 10, crosses the top, so the
            // index runs 1, 2, 3, 4 and wraps to 0.
            assertEquals((i + 1) % 5, (int) mainModel.liveModel.dataSeriesIndex.get(0));
        }
        // After the wrap, series 0 was cleared and holds only the last 350 point, series 4 holds
        // the single 10 point stored before it, and the left side stays empty.
        assertEquals(1, right.get(0).getCount());
        assertEquals(1, right.get(4).getCount());
        assertEquals(0, mainModel.liveModel.dataSeriesList.get(1).get(0).getCount());
    }

    /**
     * Rounds to three decimals so that sine and cosine residues, such as cos 90 degrees at about
     * 6e-17, compare equal to exact values.
     */
    private static List<Double> rounded(List<Double> values) {
        List<Double> result = new ArrayList<>();
        for (double value : values) {
            result.add(Math.round(value * 1000) / 1000.0);
        }
        return result;
    }
}
