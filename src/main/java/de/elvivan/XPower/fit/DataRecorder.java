package de.elvivan.XPower.fit;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clients bind and receive this instance through LocalBinder, then call its public methods and
 * read the public statistics fields directly; the model also holds it as mainModel.dataRecorder.
 */
public class DataRecorder extends Service {

    private final IBinder mBinder = new LocalBinder();
    /**
     * Unix seconds at the FIT epoch; subtracting it from System.currentTimeMillis()/1000 gives the
     * second counts that FIT DateTime values take, and every timestamp here also adds mGMTOffset.
     */
    private final long fitReferenceDate = 631065600;
    private final LocationManager lm;
    private final LocationRequest locationRequest;
    private final FusedLocationProviderClient mfusedLocationProviderclient;
    private final LocationSettingsRequest locationSettingsRequest;
    /**
     * The last fix from locationCallback, written on the main looper and read by the timer thread;
     * latitude stays 0 until the first fix, which writeLatLng uses to skip position fields.
     */
    private double latitude;
    private double longitude;
    private float speed;
    private double altitude;
    /* offset of the local timezone to UTC in seconds, including the DST savings when in effect */
    private final int mGMTOffset;
    /**
     * Start of the current recording or live session in FIT-epoch seconds plus the local offset;
     * stopRecording derives all session durations from it.
     */
    private long startTimeStamp;
    /**
     * Null whenever no FIT file is open; startRecording creates new files only while it is null,
     * and stopRecording sets it back to null after closing.
     */
    private FileEncoder fitEncoder;

    private int refTorqueCount = 0;
    /**
     * The in-progress torque message per pedal index (0 or 1), filled offset by offset and
     * replaced by createNewTorqueMesg each time it is written out.
     */
    private final TorqueMesg[] torqueMesg = new TorqueMesg[2];
    private final int[] offsetSlot = new int[2]; // Index im aktuellen TorqueMesg
    private final byte torqueScalefactor = 25; // Skalierungsfaktor für TorqueOffset und RefTorque
    /**
     * Per pedal reference torque that the next offset is measured from, kept equal to what a
     * reader rebuilding the values from the stored offsets would get.
     */
    private final double[] refForce = new double[2];

    /**
     * Shared by startRecording and enableAvgMaxCalculation; a cancelled Timer cannot be
     * rescheduled, so each start builds a new one.
     */
    private Timer liveDataRecordTimer;
    private final MainModel mainModel;
    private final File storageDirFile;

    /**
     * CSV writer per pedal index, opened only by startRecording when torque data is supported;
     * storeData writes to it, and a missing writer only leads to a logged exception there.
     */
    private final OutputStreamWriter[] osw = new OutputStreamWriter[2];

    private int[] revDataCount = new int[2];
    /**
     * The decimal separator is forced to '.', so CSV numbers do not depend on the device locale;
     * the pattern prints at most two fraction digits, e.g. 5.0 as "5" and 12.3 as "12.3".
     */
    private final DecimalFormat df;

    /**
     * A single field for both pedals; storeData sets it just before a pedal's first CSV row and
     * resets it to -1 after every row, so only each file's first row holds a real millisecond
     * time.
     */
    private long eventTimeStamp = -1;
    private double prevAngle = 0;
    private int seriesIndexLeft = 0, seriesIndexRight = 0;

    /**
     * Checked by the timer task and storeData; while set, no FIT records or CSV rows are written,
     * but the files stay open.
     */
    private boolean recordingPaused = false;
    /**
     * Running prefix sums of total power, one entry per counted timer tick; entry k holds the sum
     * of ticks 0..k, so any window average needs only two lookups.
     */
    private List<Integer> partialPowerSum = new ArrayList<Integer>();
    /**
     * Window lengths in ticks of one second, used as keys of maxPowerValue.
     */
    public final int WINDOW_30_SEC = 30;
    public final int WINDOW_1_MIN = 60;
    public final int WINDOW_4_MIN = 240;
    public final int WINDOW_16_MIN = 960;

    /**
     * Statistksammelung innerhalb Recording
     */
    public int[] sumCount = new int[2];
    /**
     * Power summed per pedal index once per tick; getAvrPower divides it by sumCount.
     */
    public int[] powerSum = new int[2];
    /**
     * Power-Maximalwert bezogen auf Standard-Messintervall (1 Sekunde)
     */
    public int[] powerMax = new int[2];
    public int[] cadSum = new int[2];
    public int[] cadMax = new int[2];
    public float[] torqueSum = new float[2];
    public float[] torqueMax = new float[2];
    /**
     * Highest left-plus-right power seen in a single tick since the last reset, not an average.
     */
    public int combinedPower;
    /**
     * Highest cadence of either pedal in any tick since the last reset.
     */
    public int combinedCadence;
    /**
     * Highest left-plus-right torque derived from power and cadence in any tick since the last
     * reset.
     */
    public float combinedTorque;
    public Map<Integer, Integer> cpValues = new HashMap<>();
    /**
     * Number of CSV rows written per pedal in this recording; 0 also marks the row that gets the
     * real eventTimeStamp.
     */
    private int[] dataIndex = new int[2];
    /**
     * Variable für imaginäre Leistungsmaxima jeweiliger Messdauer
     * WINDOW_30_SEC = 30 Sekunden
     * WINDOW_1_MIN = 60 Sekunden
     * WINDOW_4_MIN = 240 Sekunden
     * WINDOW_16_MIN = 960 Sekunden
     */
    public Map<Integer, Integer> maxPowerValue = new HashMap<Integer, Integer>();

    /**
     * With setMaxWaitTime(1000) one result can carry several fixes; only the last one is kept, and
     * it overwrites all four fields.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            speed = location.getSpeed();
            altitude = location.getAltitude();
        }
    };

    /**
     * Both handled actions lead to the same storeData call with writeWithRevTime false; missing
     * extras arrive as the 65535 sentinel, or -1 for the rotation time.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws for an intent that has no action.
            if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_TORQUE_SEND")
                    && mainModel.supportTorqueData) {
                storeData(intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Revtime", -1),
                        intent.getDoubleExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_TORQUE", 65535.0),
                        intent.getFloatExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Radial_Force", 65535.0F),
                        intent.getFloatExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Tangential_Force", 65535.0F),
                        intent.getDoubleExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_ANGLE", 65535.0),
                        intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", 65535), false);
            }
            if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.INSTANT_Dual_Force_SEND")
                    && mainModel.supportTorqueData) {
                storeData(intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Revtime", -1),
                        intent.getDoubleExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_TORQUE", 65535.0),
                        intent.getFloatExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Radial_Force", 65535.0F),
                        intent.getFloatExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_Tangential_Force", 65535.0F),
                        intent.getDoubleExtra("de.elvivan.ExactApp.model.SRMSERVICE.EXTRA_DATA_ANGLE", 65535.0),
                        intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", 65535), false);
            }
        }
    };

    /**
     * Reads mainActivity from the MainModel singleton, so the model and its activity must be set
     * up before the service object is built.
     */
    public DataRecorder() {
        mainModel = MainModel.getInstance();
        storageDirFile = getPublicDocumentStorageDir("XPower");

        // The offset is taken once here and reused for every timestamp, so a DST change during the
        // service's life is not picked up.
        TimeZone timeZone = new GregorianCalendar().getTimeZone();
        // The DST savings count only when DST is in effect now. The offset is read once, when the
        // service is built.
        mGMTOffset = timeZone.getOffset(System.currentTimeMillis()) / 1000;

        lm = (LocationManager) mainModel.mainActivity.getSystemService(Context.LOCATION_SERVICE);
        mfusedLocationProviderclient = LocationServices.getFusedLocationProviderClient(mainModel.mainActivity);
        // Asks for high-accuracy fixes every 500 ms, delivered at the latest after 1000 ms.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(500);
        locationRequest.setFastestInterval(500);
        locationRequest.setMaxWaitTime(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');
        df = new DecimalFormat("####.##", symbols);

        // Seeds every window with 0 so readers of maxPowerValue find all four keys before the
        // first window fills.
        maxPowerValue.clear();
        maxPowerValue.put(WINDOW_30_SEC, 0);
        maxPowerValue.put(WINDOW_1_MIN, 0);
        maxPowerValue.put(WINDOW_4_MIN, 0);
        maxPowerValue.put(WINDOW_16_MIN, 0);
    }

    /**
     * Returns the running service itself, so bound clients in the same process call it without
     * IPC.
     */
    public class LocalBinder extends Binder {
        public DataRecorder getService() {
            return DataRecorder.this;
        }
    }

    /**
     * When the app task is swiped away, live statistics are switched off first so stopRecording
     * also cancels the timer, then the FIT file is finished and the foreground state dropped.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("DataRecorder onTaskRemoved");
        mainModel.isLiveDataEnabled = false;
        stopRecording();
        mainModel.dataRecorder.stopForeground(true);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The system is not asked to recreate the service after killing it; recording state is not
     * restored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Hänge an den Speicherordner /Documents/SRM/ das Verzeichnis albumName an
     *
     * @param albumName Verzeichnis Unterebene
     */
    private File getPublicDocumentStorageDir(String albumName) {
        // Resolves to Documents/SRM/<albumName> in public external storage.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SRM/" + albumName);
        file.setWritable(true);
        // mkdirs also returns false when the directory already exists, so this log line appears on
        // every start after the first.
        if (!file.mkdirs()) {
            Log.e(this.getClass().toString() + ":", "Directory not created");
        }
        return file;
    }

    /**
     * Runs the one-second statistics timer and location updates without opening any files;
     * enabling resets every statistic and the recorded time. Disabling cancels the timer shared
     * with startRecording, so the per-second FIT records of a running recording stop as well.
     */
    public void enableAvgMaxCalculation(boolean enable) {
        mainModel.isLiveDataEnabled = enable;
        mainModel.liveModel.recordedTimeInMs = 0;
        if (enable) {
            refTorqueCount = 0;

            maxPowerValue.clear();
            maxPowerValue.put(WINDOW_30_SEC, 0);
            maxPowerValue.put(WINDOW_1_MIN, 0);
            maxPowerValue.put(WINDOW_4_MIN, 0);
            maxPowerValue.put(WINDOW_16_MIN, 0);

            partialPowerSum.clear();
            combinedPower = 0;
            combinedCadence = 0;
            combinedTorque = 0;
            for (int i = 0; i < 2; i++) {
                powerSum[i] = 0;
                powerMax[i] = 0;
                sumCount[i] = 0;
                cadSum[i] = 0;
                cadMax[i] = 0;
                torqueSum[i] = 0;
                torqueMax[i] = 0;
                dataIndex[i] = 0;
            }

            // Same formula as in startRecording: local-time seconds counted from the FIT epoch.
            startTimeStamp = mGMTOffset - fitReferenceDate + System.currentTimeMillis() / 1000;

            if (liveDataRecordTimer != null)
                liveDataRecordTimer.cancel();
            liveDataRecordTimer = new Timer();
            RecordTimerTask recordTask = new RecordTimerTask();

            refForce[0] = 0;
            refForce[1] = 0;

            try {
                liveDataRecordTimer.scheduleAtFixedRate(recordTask, 0, 1000);
            } catch (Exception ex) {
                Log.e("resetTimer:", ex.getMessage());
            }

            // Location updates are requested only when both fine and coarse permission are
            // granted; otherwise the position fields keep their old values or 0.
            if (ActivityCompat.checkSelfPermission(mainModel.mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mainModel.mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mfusedLocationProviderclient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            }
        } else {
            if (liveDataRecordTimer != null)
                liveDataRecordTimer.cancel();
            mfusedLocationProviderclient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Only the flag changes; the timer keeps running and, with live statistics enabled, keeps
     * counting time.
     */
    public void pauseRecording() {
        recordingPaused = true;
    }

    public void resumeRecording() {
        recordingPaused = false;
    }

    /**
     * Integer division, e.g. powerSum 1001 over sumCount 4 gives 250; returns 0 before the first
     * tick so no division by zero occurs.
     */
    public int getAvrPower(int index) {
        if (sumCount[index] > 0)
            return powerSum[index] / sumCount[index];
        else
            return 0;
    }

    public int getMaxPower(int index) {
        return powerMax[index];
    }

    public int getAvrCad(int index) {
        if (sumCount[index] > 0)
            return cadSum[index] / sumCount[index];
        else
            return 0;
    }

    public int getMaxCad(int index) {
        return cadMax[index];
    }

    /**
     * Float division, so the fraction is kept, unlike the power and cadence averages.
     */
    public float getAvrTorque(int index) {
        if (sumCount[index] > 0)
            return torqueSum[index] / sumCount[index];
        else
            return 0;
    }

    public float getMaxTorque(int index) {
        return torqueMax[index];
    }

    /**
     * Startet einen Aufnahme Timer, versucht auf letzten Standort zu zugreifen, wenn möglich,
     * wird einer neuer gesetzt, alle Spezifischen Werte werden zurückgesetzt, falls bereits
     * aufgenommen wurde dann werden keine weitere Fit-Dateien erstellt.
     * Neben der Fit-Datei werden bei Torque-Unterstützung auch csv-Dateien angelegt.
     */
    public void startRecording() {
        // Statistics are reset on every call, but files are created only when no FIT encoder is
        // open, so a second call during a recording keeps the same files.
        mainModel.liveModel.recordedTimeInMs = 0;

        refTorqueCount = 0;

        maxPowerValue.clear();
        maxPowerValue.put(WINDOW_30_SEC, 0);
        maxPowerValue.put(WINDOW_1_MIN, 0);
        maxPowerValue.put(WINDOW_4_MIN, 0);
        maxPowerValue.put(WINDOW_16_MIN, 0);

        partialPowerSum.clear();
        combinedPower = 0;
        combinedCadence = 0;
        combinedTorque = 0;

        for (int i = 0; i < 2; i++) {
            powerSum[i] = 0;
            powerMax[i] = 0;
            sumCount[i] = 0;
            cadSum[i] = 0;
            cadMax[i] = 0;
            torqueSum[i] = 0;
            torqueMax[i] = 0;
            dataIndex[i] = 0;
        }

        if (fitEncoder == null) {
            Date date = Calendar.getInstance().getTime();
            // Second-resolution stamp shared by the FIT and CSV names of one recording.
            DateFormat dataformater = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String dateTxt = dataformater.format(date);

            String fitFilename = dateTxt + ".fit";

            try {
                // Zähler für Dateinamen, gemeinsam für csv- und Fit-Dateien
                int i = 0;
                // Each pedal starts a torque message with part index 0, whether or not CSV files
                // follow.
                for (DeviceItem pedal : mainModel.getPedals()) {
                    createNewTorqueMesg(pedal.getIndex(), true);

                    // falls DualForce Sensoren angeschlossen sind, output als csv File
                    if (mainModel.supportTorqueData) {
                        // The side in the name comes from isRightPedal, while the writer slot is
                        // the pedal's index.
                        String csvDatafilename = dateTxt + "_" + (pedal.isRightPedal() ? "right" : "left") + ".csv";

                        // ist diese Datei bereits belegt, versuche eine neue File zu erstellen
                        File dateiOSFile = new File(storageDirFile, csvDatafilename);
                        // If "<stamp>_left.csv" exists, tries "<stamp>_left_0.csv", then "_1" and
                        // so on; the counter carries over to the next pedal and to the FIT name,
                        // so later suffixes start where the earlier search stopped.
                        while (dateiOSFile.exists()) {
                            csvDatafilename = dateTxt + "_" + (pedal.isRightPedal() ? "right" : "left") + "_" + i + ".csv";
                            dateiOSFile = new File(storageDirFile, csvDatafilename);
                            i++;
                        }
                        // If opening fails, the catch below ends the recording before the timer or
                        // location updates start.
                        OutputStream os = new FileOutputStream(dateiOSFile);
                        osw[pedal.getIndex()] = new OutputStreamWriter(os);

                        // Kopfzeile schreiben
                        osw[pedal.getIndex()].write("Index"
                                + mainModel.mainForceSeperator + "EventTimeStamp[ms]"
                                + mainModel.mainForceSeperator + "RotTime[ms]"
                                + mainModel.mainForceSeperator + "Torque[Nm]"
                                + mainModel.mainForceSeperator + "Tang.Force[N]"
                                + mainModel.mainForceSeperator + "Rad.Force[N]"
                                + mainModel.mainForceSeperator + "Angle"
                                + mainModel.mainForceSeperator + "AngleDelta"
                                + mainModel.mainForceSeperator + "Power[watt]"
                                + mainModel.mainForceSeperator + "Cadence[rpm]\n");
                    }
                }

                // ist die FIT Datei bereits belegt, versuche eine neue File zu erstellen
                File fitFile = new File(storageDirFile, fitFilename);
                // Same collision search as the CSV files: with i already at 1, an existing
                // "<stamp>.fit" leads to "<stamp>_1.fit".
                while (fitFile.exists()) {
                    fitFilename = dateTxt + "_" + i + ".fit";
                    fitFile = new File(storageDirFile, fitFilename);
                    i++;
                }
                // If the encoder cannot be made, createFitFile throws and the recording does not
                // start.
                createFitFile(fitFilename);

            } catch (Exception ex) {
                // stopRecording closes any CSV writers already opened and returns without the
                // timer, location updates or isRecordingData being set.
                Log.e(this.getClass().toString() + ":", ex.getMessage());
                stopRecording();
                return;
            }

            // Taken after the files are open, so the session start in the FIT file matches the
            // first timer tick.
            startTimeStamp = mGMTOffset - fitReferenceDate + System.currentTimeMillis() / 1000;

            if (liveDataRecordTimer != null)
                liveDataRecordTimer.cancel();
            liveDataRecordTimer = new Timer();
            RecordTimerTask recordTask = new RecordTimerTask();

            refForce[0] = 0;
            refForce[1] = 0;

            try {
                liveDataRecordTimer.scheduleAtFixedRate(recordTask, 0, 1000);
                // Set here and again after the location request, so the flag is true whenever this
                // branch reaches the end, even if scheduling threw.
                mainModel.isRecordingData = true;
            } catch (Exception ex) {
                Log.e("resetTimer:", ex.getMessage());
            }
        }

        if (ActivityCompat.checkSelfPermission(mainModel.mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mainModel.mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mfusedLocationProviderclient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }

        mainModel.isRecordingData = true;
    }

    /**
     * Schließe die csv-Dateien, speicher die FIT Datei
     */
    public synchronized void stopRecording() {
        // beende die Writer der csv file's
        try {
            // An IOException from one writer skips the flush and close of any writer after it in
            // this loop.
            for (int i = 0; i < 2; i++) {
                if (osw[i] != null) {
                    osw[i].flush();
                    osw[i].close();
                }
            }
        } catch (IOException ex) {
            Log.e("Stop Rec", ex.getMessage());
        }

        mainModel.liveModel.recordedTimeInMs = 0;
        // Clearing the flag at once stops storeData from writing further CSV rows while the files
        // are being closed.
        if (mainModel.isRecordingData) {
            mainModel.isRecordingData = false;
        }
        // The timer stops unless the live statistics still use it.
        if (liveDataRecordTimer != null && !mainModel.isLiveDataEnabled)
            liveDataRecordTimer.cancel();

        // Session and activity messages are written only if a FIT file is open, so stopping twice
        // leaves the closed file untouched.
        if (fitEncoder != null) {
            // Durations below are whole seconds, e.g. a start at 1000 and an end at 1600 give 600
            // s for elapsed, moving and timer time alike.
            long endTimeStamp = mGMTOffset - fitReferenceDate + System.currentTimeMillis() / 1000;

            // Add a Session Message
            SessionMesg sessionMesg = new SessionMesg();
            sessionMesg.setStartTime(new DateTime(startTimeStamp));
            sessionMesg.setTimestamp(new DateTime(endTimeStamp));
            sessionMesg.setTotalElapsedTime((float) (endTimeStamp - startTimeStamp));
            sessionMesg.setTotalMovingTime((float) (endTimeStamp - startTimeStamp));
            sessionMesg.setTotalTimerTime((float) (endTimeStamp - startTimeStamp));
            sessionMesg.setSport(Sport.CYCLING);
            // Each message type written here uses its own local message number: 0 file id, 1 and 2
            // torque parts, 3 records, 4 session, 5 activity.
            sessionMesg.setLocalNum(4);
            writeMessageToFile(sessionMesg);

            // Add the Activity Message
            ActivityMesg activityMesg = new ActivityMesg();
            activityMesg.setNumSessions(1);
            activityMesg.setTimestamp(new DateTime(startTimeStamp));
            activityMesg.setLocalTimestamp(startTimeStamp);
            activityMesg.setType(Activity.MANUAL);
            activityMesg.setTotalTimerTime((float) (endTimeStamp - startTimeStamp));
            activityMesg.setLocalNum(5);
            writeMessageToFile(activityMesg);

            // Closing the encoder finishes the FIT file; after that nothing more can be written to
            // it.
            fitEncoder.close();
            // Null makes writeMessageToFile a no-op and lets the next startRecording create new
            // files.
            fitEncoder = null;
        }

        if (ActivityCompat.checkSelfPermission(mainModel.mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mainModel.mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mfusedLocationProviderclient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Synchronized with stopRecording, and the null check is inside the lock, so a timer tick
     * racing with a stop writes nothing once the encoder is closed.
     */
    private synchronized void writeMessageToFile(Mesg mesg) {
        if (fitEncoder != null)
            fitEncoder.write(mesg);
    }

    /**
     * Rethrows FitRuntimeException after logging, which sends startRecording into its catch; the
     * file id message is written first, before any other message.
     */
    private void createFitFile(String filename) {
        try {
            File file = new File(storageDirFile, filename);
            fitEncoder = new FileEncoder(file, Fit.ProtocolVersion.V1_0);
        } catch (FitRuntimeException e) {
            Log.d("CreateFitFile", e.getMessage());
            throw e;
        }

        //File Id ergänzen
        FileIdMesg fileIdMesg = new FileIdMesg();
        fileIdMesg.setManufacturer(Manufacturer.SRM);
        fileIdMesg.setProduct(13000);
        fileIdMesg.setLocalNum(0);
        writeMessageToFile(fileIdMesg);
    }

    /**
     * Stores one signed byte per sample: the difference to refForce, scaled by crank length and
     * torqueScalefactor. processTorqueScaleFactor runs first and keeps that difference within
     * ±127.
     */
    private void setTorqueOffset(DeviceItem pedal, int index, double value) {
        // With crank length 1725 the scale is 0.1725, so value 10 against refForce 9 gives round(1
        // * 0.1725 * 25) = round(4.31) = 4.
        byte offset = (byte) Math.round(((value - refForce[index]) * pedal.getCrankLength() / 1000 / 10) * torqueScalefactor);

        torqueMesg[index].setTorqueOffset(offsetSlot[index], offset);

        // Adds back what the byte really encodes instead of the raw value, e.g. 9 + 4 / 0.1725 /
        // 25 = 9.9275, so rounding errors do not add up over the following offsets.
        refForce[index] = (float) refForce[index] + offset / (pedal.getCrankLength() / 1000.0 / 10.0) / torqueScalefactor;
        offsetSlot[index]++;
    }

    /**
     * Empty messages are dropped rather than written; a new message always replaces the old one,
     * with part index 0 when addNext is true and the next part index otherwise.
     */
    private void writeTorqueMesg(int index, boolean addNext) {
        /* schreibe aktuell Torque-Daten in Datei */
        if (torqueMesg[index] != null && torqueMesg[index].getTorqueOffset() != null && torqueMesg[index].getTorqueOffset().length > 0) {
            writeMessageToFile(torqueMesg[index]);
        }

        /* für Index Seite erstelle neue TorqueMesg Klasse, um neuen Punkt mit Offsets zu sammeln */

        createNewTorqueMesg(index, addNext);
    }

    /**
     * firstPart false reads the part index of the message it replaces, so one must already exist
     * for this index; startRecording creates it for every pedal.
     */
    private void createNewTorqueMesg(int index, boolean firstPart) {
        long currentTimeStamp = mGMTOffset - fitReferenceDate + System.currentTimeMillis() / 1000;
        int partIndex = 0;
        if (!firstPart) partIndex = torqueMesg[index].getPartIndex() + 1;

        torqueMesg[index] = new TorqueMesg();
        torqueMesg[index].setTimestamp(currentTimeStamp);
        // Index 0 is tagged as the right pedal, any other index as the left.
        torqueMesg[index].setType(index == 0 ? TorqueMesg.Type.right_pedal : TorqueMesg.Type.left_pedal);
        torqueMesg[index].setPartIndex(partIndex);
        offsetSlot[index] = 0;
        // Local number 1 marks a part without a reference torque; processTorqueScaleFactor
        // switches a part to 2 when it sets one.
        torqueMesg[index].setLocalNum(1);
    }

    /**
     * Handles one force sample of pedal number: fills in missing torque, tracks the crank angle
     * for the live plot, and while recording writes a CSV row and a torque offset.
     */
    public void storeData(int revTime, double torque, double radialForce, double tangentialForce, double currentAngle, int number, boolean writeWithRevTime) {
        long currentEventTimeStamp = System.currentTimeMillis();

        // 65535 is the sentinel for a missing value; torque then comes from crank length times
        // tangential force, e.g. 1725 * 200 / 10000 = 34.5.
        if (torque == 65535 && tangentialForce != 65535)
            torque = (mainModel.getPedal(number).getCrankLength() * tangentialForce) / 10000;

        if (number >= 0 && mainModel.supportTorqueData) {
            DeviceItem pedalItem = MainModel.getInstance().getPedal(number);

            // aktuelle DatenReihe zur Darstellung der Plots
            int currentIndex = mainModel.liveModel.dataSeriesIndex.get(number);

            // A jump between above 300° and below 100°, in either direction, is taken as a new
            // crank revolution and starts the next plot series.
            if ((mainModel.liveModel.prevAngle.get(number) > 300 && currentAngle < 100)
                    || (mainModel.liveModel.prevAngle.get(number) < 100 && currentAngle > 300)) {
                currentIndex++;
                // Five series are used in turn, 0 to 4, and the one about to be reused is cleared
                // first.
                if (currentIndex > 4) currentIndex = 0;
                mainModel.liveModel.dataSeriesIndex.put(number, currentIndex);
                // The series exist once the Live tab's chart has been shown; like the plot below,
                // a missing series only skips the plot.
                try {
                    Objects.requireNonNull(mainModel.liveModel.dataSeriesList.get(number)).get(currentIndex).clear();
                } catch (Exception ex) {
                    Log.d("TorqueWrite", ex.getMessage());
                }
            }

            // Winkeldifferenz als Ganzzahl
            int currentAngleDelta = (int) (currentAngle - mainModel.liveModel.prevAngle.get(number));
            // Wraps the difference across 0°, e.g. previous 350° and current 10° give -340, stored
            // as 20.
            if (currentAngleDelta < 0) {
                currentAngleDelta = 360 + currentAngleDelta;
            }
            mainModel.liveModel.prevAngle.put(number, currentAngle);

            if (mainModel.isRecordingData && !recordingPaused) {
                try {
                    // Writes the current part out with this revolution time and starts a new part
                    // at index 0.
                    if (writeWithRevTime) {
                        torqueMesg[number].setRevTime(revTime);
                        writeTorqueMesg(number, true);
                    }

                    if (dataIndex[number] == 0) {
                        eventTimeStamp = System.currentTimeMillis();
                    }

                    // Columns follow the header written in startRecording; power and cadence are
                    // the pedal's latest service values, not values derived from this sample.
                    osw[number].write(String.valueOf(dataIndex[number])
                            + Character.toString(mainModel.mainForceSeperator) + String.valueOf(eventTimeStamp)
                            + mainModel.mainForceSeperator + String.valueOf(revTime)
                            + mainModel.mainForceSeperator + df.format(torque)
                            + mainModel.mainForceSeperator + df.format(tangentialForce)
                            + mainModel.mainForceSeperator + df.format(radialForce)
                            + mainModel.mainForceSeperator + String.valueOf(currentAngle)
                            + mainModel.mainForceSeperator + String.valueOf(currentAngleDelta)
                            + mainModel.mainForceSeperator + String.valueOf(pedalItem.cyclingPowerService.power)
                            + mainModel.mainForceSeperator + String.valueOf(pedalItem.srmService.cadence) + "\n");

                    eventTimeStamp = -1;
                    dataIndex[number] += 1;

                    // The reference check must come before the offset: it may write the current
                    // part and reset refForce, so that this sample's offset is measured from the
                    // new reference.
                    processTorqueScaleFactor(torque, pedalItem, number);
                    setTorqueOffset(pedalItem, number, torque);
                } catch (Exception ex) {
                    Log.d("TorqueWrite", ex.getMessage());
                }
            }

            double plotAngle;
            // Turns the sensor angle into a chart angle: 0° maps to 90° (top), 90° to 0°, 180° to
            // 270°.
            if (currentAngle >= 0 && currentAngle <= 90)
                plotAngle = 90 - currentAngle;
            else
                plotAngle = 360 + 90 - currentAngle;
            // The 30 offset keeps zero torque on a circle of radius 30, e.g. torque 10 at sensor
            // angle 180° is drawn at (0, -40).
            double plotTorque = 30 + torque;

            try {
                double lX = plotTorque * Math.cos(Math.toRadians(plotAngle));
                double lY = plotTorque * Math.sin(Math.toRadians(plotAngle));

                Objects.requireNonNull(mainModel.liveModel.dataSeriesList.get(number)).get(currentIndex).append(lX, lY);
            } catch (Exception ex) {
                Log.d("TorqueWrite", ex.getMessage());
            }

            // Only the row count of pedal index 0 is published here.
            mainModel.liveModel.torqueMesgCountEvery5MS = dataIndex[0];
            mainModel.liveModel.prevTimeStamp = currentEventTimeStamp;
        }
    }

    /**
     * Starts a new message part when this sample's scaled difference to refForce would not fit in
     * a signed byte, or when 15 offsets (slots 0 to 14) are already used.
     */
    private void processTorqueScaleFactor(double value, DeviceItem pedal, int index) {
        // The reference in the stored scale; refForce itself stays in unscaled torque units.
        double value2set = (value * pedal.getCrankLength() / 1000 / 10);

        // wenn Torqeu, als Diff zum Referenzwert, zu groß wird, neu setzen
        if (Math.abs((value - refForce[index]) * pedal.getCrankLength() / 1000 / 10 * torqueScalefactor) > 127
                || offsetSlot[index] > 14) {
            // Writes the full part and starts the next one with a part index one higher.
            writeTorqueMesg(index, false);

            // When only the slot limit was hit, the new part keeps the old refForce and no
            // reference torque; a large jump instead sets the reference to this value, so this
            // sample's offset becomes 0.
            if (Math.abs((value - refForce[index]) * pedal.getCrankLength() / 1000 / 10 * torqueScalefactor) > 127) {
                refForce[index] = (float) value;

                torqueMesg[index].setRefTorque((int) Math.round(value2set * torqueScalefactor));
                torqueMesg[index].setLocalNum(2);
            }
        }
    }

    /**
     * Runs once per second on the Timer thread.
     */
    class RecordTimerTask extends TimerTask {

        /**
         * Position is written only after a fix with non-zero latitude; until then records carry no
         * position, altitude or speed.
         */
        void writeLatLng(RecordMesg recordMsg) {
            if (latitude != 0) {
                try {
                    // Degrees become FIT semicircles, whose 2^31 units span 180°, e.g. 48.0° gives
                    // round(48 * 2147483648 / 180) = 572662306.
                    recordMsg.setPositionLat((int) Math.round(latitude / (180 / Math.pow(2, 31))));
                    recordMsg.setPositionLong((int) Math.round(longitude / (180 / Math.pow(2, 31))));
                    recordMsg.setAltitude((float) altitude);
                    recordMsg.setSpeed(speed);
                } catch (Exception ex) {
                    Log.d("writeLatLng", ex.getMessage());
                }
            }
        }

        /**
         * Each tick either counts a second and updates the statistics, or, when the main pedal has
         * no valid power event, does nothing at all, so such seconds are neither recorded nor
         * timed.
         */
        @Override
        public void run() {
            //Daten nur verarbeiten, wenn ein Recording läuft, bzw. Sensoren Daten senden
            if (!mainModel.mainPedal.cyclingPowerService.isEventValid()) {
                return;
            }

            // && binds tighter than ||, so with live statistics enabled the time and statistics
            // advance even while a recording is paused.
            if (mainModel.isLiveDataEnabled || mainModel.isRecordingData && !recordingPaused) {
                mainModel.liveModel.recordedTimeInMs += 1000;

                // The encoder check skips FIT writes when startRecording failed or stopRecording
                // already ran.
                if (mainModel.isRecordingData && !recordingPaused && fitEncoder != null) {
                    int power1 = mainModel.mainPedal.cyclingPowerService.power;
                    int power2 = mainModel.slavePedal.cyclingPowerService.power;
                    int cadence = mainModel.mainPedal.srmService.cadence;
                    int balance = mainModel.mainPedal.cyclingPowerService.powerBalanceRefLeftPedal;

                    RecordMesg recordMsg = new RecordMesg();
                    long currentTimeStamp = mGMTOffset - fitReferenceDate + System.currentTimeMillis() / 1000;
                    recordMsg.setTimestamp(new DateTime(currentTimeStamp));

                    writeLatLng(recordMsg);

                    recordMsg.setCadence((short) cadence);
                    recordMsg.setPower(power1 + power2);
                    // Adds 128 to the balance byte, e.g. 48 is stored as 176, which sets the top
                    // bit for any balance of 0 to 127.
                    recordMsg.setLeftRightBalance((short) (balance + 128));
                    recordMsg.setLocalNum(3);
                    writeMessageToFile(recordMsg);
                }

                // Maximum der Power, Cadence, Torque bestimmen
                int totalPower = mainModel.mainPedal.cyclingPowerService.power + mainModel.slavePedal.cyclingPowerService.power;
                // Adds this tick's total to the previous prefix sum, or starts the list with it.
                partialPowerSum.add(partialPowerSum.size() > 0 ? partialPowerSum.get(partialPowerSum.size() - 1) + totalPower : totalPower);

                int tempLeftPower = 0, tempRightPower = 0,
                        tempLeftCadence = 0, tempRightCadence = 0;
                float tempLeftTorque = 0, tempRightTorque = 0;

                for (DeviceItem pedal : mainModel.getPedals()) {
                    // Torque = power / angular speed, with angular speed cadence * 2π / 60; e.g.
                    // 200 W at 90 rpm gives 200 / 9.42 ≈ 21.2 Nm. The tiny added term keeps the
                    // divisor non-zero, so zero power at zero cadence gives 0.
                    float torque = (float) ((float) pedal.cyclingPowerService.power / ((float) (pedal.srmService.cadence + 1e-23) * 2.0f * Math.PI / 60));

                    if (torque > torqueMax[pedal.getIndex()])
                        torqueMax[pedal.getIndex()] = torque;
                    torqueSum[pedal.getIndex()] += torque;

                    if (pedal.isRightPedal()) {
                        tempRightPower = pedal.cyclingPowerService.power;
                        tempRightCadence = pedal.srmService.cadence;
                        tempRightTorque = torque;
                    } else {
                        tempLeftPower = pedal.cyclingPowerService.power;
                        tempLeftCadence = pedal.srmService.cadence;
                        tempLeftTorque = torque;
                    }

                    if (pedal.cyclingPowerService.power > powerMax[pedal.getIndex()])
                        powerMax[pedal.getIndex()] = pedal.cyclingPowerService.power;
                    powerSum[pedal.getIndex()] += pedal.cyclingPowerService.power;

                    if (pedal.srmService.cadence > cadMax[pedal.getIndex()])
                        cadMax[pedal.getIndex()] = pedal.srmService.cadence;
                    cadSum[pedal.getIndex()] += pedal.srmService.cadence;
                    sumCount[pedal.getIndex()] += 1;
                }

                // The per-side values come from the loop above; a side without a pedal adds 0.
                combinedPower = Math.max(combinedPower, tempLeftPower + tempRightPower);
                combinedCadence = Math.max(combinedCadence, tempLeftCadence);
                combinedCadence = Math.max(combinedCadence, tempRightCadence);
                combinedTorque = Math.max(combinedTorque, tempLeftTorque + tempRightTorque);

                // berechnet imaginäre Power-Maxima über 16 Min, 4 Min, 1 Min und 30 Sek
                if (partialPowerSum.size() >= WINDOW_30_SEC) {
                    // Prefix-sum difference: with exactly 30 entries nothing is subtracted,
                    // otherwise the sum up to just before the window is taken away.
                    int sub = partialPowerSum.size() == WINDOW_30_SEC ? 0 : partialPowerSum.get(partialPowerSum.size() - WINDOW_30_SEC - 1);
                    // Integer average over the window, e.g. 30 ticks summing to 6000 give 200 W.
                    int avr = (partialPowerSum.get(partialPowerSum.size() - 1) - sub) / WINDOW_30_SEC;

                    // Keeps the best average seen so far; the null case covers a key missing from
                    // the map.
                    if (mainModel.dataRecorder.maxPowerValue.get(WINDOW_30_SEC) == null || mainModel.dataRecorder.maxPowerValue.get(WINDOW_30_SEC) < avr)
                        mainModel.dataRecorder.maxPowerValue.put(WINDOW_30_SEC, avr);
                }
                if (partialPowerSum.size() >= WINDOW_1_MIN) {
                    // Same window calculation as for 30 s, over the last 60 ticks.
                    int sub = partialPowerSum.size() == WINDOW_1_MIN ? 0 : partialPowerSum.get(partialPowerSum.size() - WINDOW_1_MIN - 1);
                    int avr = (partialPowerSum.get(partialPowerSum.size() - 1) - sub) / WINDOW_1_MIN;

                    if (mainModel.dataRecorder.maxPowerValue.get(WINDOW_1_MIN) == null || mainModel.dataRecorder.maxPowerValue.get(WINDOW_1_MIN) < avr)
                        mainModel.dataRecorder.maxPowerValue.put(WINDOW_1_MIN, avr);
                }
                if (partialPowerSum.size() >= WINDOW_4_MIN) {
                    // Same window calculation over the last 240 ticks, the first result coming on
                    // the 240th counted tick.
                    int sub = partialPowerSum.size() == WINDOW_4_MIN ? 0 : partialPowerSum.get(partialPowerSum.size() - WINDOW_4_MIN - 1);
                    int avr = (partialPowerSum.get(partialPowerSum.size() - 1) - sub) / WINDOW_4_MIN;

                    if (mainModel.dataRecorder.maxPowerValue.get(WINDOW_4_MIN) == null || mainModel.dataRecorder.maxPowerValue.get(WINDOW_4_MIN) < avr)
                        mainModel.dataRecorder.maxPowerValue.put(WINDOW_4_MIN, avr);
                }
                if (partialPowerSum.size() >= WINDOW_16_MIN) {
                    // Same window calculation over the last 960 ticks; the prefix sums are never
                    // trimmed, so the list grows by one entry per counted second.
                    int sub = partialPowerSum.size() == WINDOW_16_MIN ? 0 : partialPowerSum.get(partialPowerSum.size() - WINDOW_16_MIN - 1);
                    int avr = (partialPowerSum.get(partialPowerSum.size() - 1) - sub) / WINDOW_16_MIN;

                    if (mainModel.dataRecorder.maxPowerValue.get(WINDOW_16_MIN) == null || mainModel.dataRecorder.maxPowerValue.get(WINDOW_16_MIN) < avr)
                        mainModel.dataRecorder.maxPowerValue.put(WINDOW_16_MIN, avr);
                }
            }
        }
    }
}
