/*
 * Runs the mounting-angle calibration step of pedal installation. A button sends a calibration
 * command to each connected pedal, and a local broadcast receiver collects the per-pedal answers
 * and decides when the run is finished. The right pedal is always sent 180, and other pedals get
 * the slave offset chosen on the intro screen. A 20-second timer reports failure if the answers
 * don't arrive, and after any result a second timer restores the calibrate button after 5 seconds.
 * Next stays disabled until a successful result; both timers are cancelled on a new run and on
 * destroy, where the receiver is also unregistered.
 */
package de.elvivan.XPower.controller.Installation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.CalibrationResult;
import de.elvivan.XPower.helper.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AngleCalibration extends BaseFragment {
    public final static String name = "AngleCalibration";
    final MainModel mainModel = MainModel.getInstance();
    private Button calibrateButton;
    Button nextButton;
    private Button backButton;
    private TextView editText;
    private Spinner crankPosSpinner;
    ProgressBar progressBar;
    private Timer timer;
    private Timer calibrateButtonTimer;
    /**
     * Per-pedal outcome flags, reset to false at the start of each run and filled in by the
     * receiver according to the device number of each broadcast.
     */
    private CalibrationResult calibrationResult = new CalibrationResult(false, false);
    /**
     * Running sum of device number plus one over the answers of the current run: the master adds 1
     * and the pedal with device number 1 adds 2, so 3 means both have answered, while a broadcast
     * without the extra adds 0.
     */
    private int calibratedCount;
    /**
     * Number of calibration commands sent in the current run, one per connected pedal.
     */
    private int calibrateSendCount;

    /**
     * Shows the outcome on the UI thread, cancels the timeout timer and re-enables the button;
     * success also enables Next. It then starts a fresh 5-second timer, because a cancelled Timer
     * cannot schedule again, and that timer's task restores the primary tint and caption.
     */
    final void setResultOfCalibration(boolean result) {
        // The button's own caption, which the restore task puts back even after an earlier result.
        final CharSequence text = mainModel.mainActivity.getString(R.string.calibrate);
        mainModel.mainActivity.runOnUiThread(() -> {
            if (calibrateButton == null)
                return;
            progressBar.setVisibility(View.INVISIBLE);
            // Cancelling here keeps the 20-second timeout from reporting failure after a result
            // has already been shown.
            timer.cancel();
            calibrateButton.setEnabled(true);
            if (result) {
                nextButton.setEnabled(true);
                nextButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary, null)));
                calibrateButton.setBackgroundTintList(ColorStateList.valueOf(Global.SUCCESS_COLOR));
                calibrateButton.setText(mainModel.mainActivity.getResources().getString(R.string.calibrationSuccess));
            } else {
                calibrateButton.setBackgroundTintList(ColorStateList.valueOf(Global.ERROR_COLOR));
                calibrateButton.setText(mainModel.mainActivity.getResources().getString(R.string.calibrationFailed));
            }
        });
        calibrateButtonTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public boolean cancel() {
                return super.cancel();
            }

            @Override
            public void run() {
                mainModel.mainActivity.runOnUiThread(() -> {
                    if (calibrateButton == null)
                        return;
                    calibrateButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary, null)));
                    calibrateButton.setText(text);
                });
            }
        };
        calibrateButtonTimer.schedule(timerTask, 5000);
    }
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.PEDAL_ANGLE_CALIBRATED")) {
                // Device number 0 marks the master pedal; a broadcast without that extra also
                // counts as master here.
                boolean isMasterPedal = (intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", 0) == 0);
                boolean result = intent.getBooleanExtra("calibrationSuccess", false);
                if(isMasterPedal)
                    calibrationResult.master = result;
                else
                    calibrationResult.slave = result;

                // Example with two pedals: the master answers first, so 0+1 gives 1; the other
                // answers, so 1+1 adds 2 for a total of 3. If only the second pedal answers, the
                // count stays at 2, neither branch fires, and the timeout reports failure.
                calibratedCount+=intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", -1) + 1;
                // A count of 1 finishes the run on the master result alone when the main pedal is
                // single-sided, in Zwift mode, or only one command was sent; otherwise the run
                // waits for a count of 3 and needs both results to be true.
                if((mainModel.mainPedal.isSingleSided() || mainModel.mainPedal.srmService.zwiftMode) && calibratedCount == 1 ||
                        calibratedCount == 1 && calibrateSendCount == 1)
                    setResultOfCalibration(calibrationResult.master);
                else if(calibratedCount == 3)
                    setResultOfCalibration(calibrationResult.master && calibrationResult.slave);
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        // The hardware back key always returns to the intro, unlike the Back button, whose target
        // depends on expert mode.
        Global.moveToFragment(AngleCalibration.name, AngleCalibrationIntro.name, new AngleCalibrationIntro(), true);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_installation_angle_calibration, container, false);

        crankPosSpinner = view.findViewById(R.id.leftCrankPositionSpinner);
        setupCrankPositionSpinner();
        progressBar = view.findViewById(R.id.pleaseWaitProgressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // On screens under 650 dp tall the progress bar is halved; the int layout fields truncate,
        // so 101 px becomes 50.
        if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 650) {
            ViewGroup.LayoutParams params = progressBar.getLayoutParams();
            params.height *= 0.5;
            params.width *= 0.5;
            progressBar.setLayoutParams(params);
        }

        editText = view.findViewById(R.id.editText);
        Spanned txt = Html.fromHtml(getString(R.string.angleCalibrationMessage));
        editText.setText(txt);


        nextButton = view.findViewById(R.id.nextButton);
        Spanned nextTxt = Html.fromHtml(getString(R.string.next));
        nextButton.setText(nextTxt);
        nextButton.setOnClickListener(view1 -> Global.moveToFragment(AngleCalibration.name, "Success", new Success(), true));

        // Next starts disabled with a transparent tint and only becomes usable through a
        // successful result.
        nextButton.setEnabled(false);
        nextButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary_transparent, null)));

        backButton = view.findViewById(R.id.backButton);
        Spanned backTxt = Html.fromHtml(getString(R.string.back));
        backButton.setText(backTxt);
        backButton.setOnClickListener(view12 -> {
            SharedPreferences sharedPref = mainModel.mainActivity.getPreferences(Context.MODE_PRIVATE);
            // Expert mode returns to the intro screen; otherwise Back goes straight to zero
            // calibration.
            final boolean expert_Mode = sharedPref.getBoolean("expert_Mode", false);
            if(expert_Mode)
                Global.moveToFragment(AngleCalibration.name, AngleCalibrationIntro.name, new AngleCalibrationIntro(), true);
            else
                Global.moveToFragment(AngleCalibration.name, "ZeroCalibration", new ZeroCalibration(), true);
        });

        calibrateButton = view.findViewById(R.id.calibrateButton);
        calibrateButton.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            // Cancels any pending restore from an earlier result so it cannot overwrite the
            // in-progress state, along with any earlier timeout.
            stopTimers();
            calibrateButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary_transparent, null)));
            calibrateButton.setEnabled(false);
            calibrationResult.master = false;
            calibrationResult.slave = false;
            calibrateSendCount = 0;
            for (DeviceItem deviceItem : mainModel.getPedals()) {
                if(deviceItem.isConnected()) {
                    // The answer count is reset only when at least one pedal is connected; with
                    // none connected, no command is sent and the timeout alone ends the run.
                    calibratedCount = 0;
                    calibrateSendCount++;
                    // The right pedal is told 180 and any other pedal the slave offset set on the
                    // intro screen.
                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(deviceItem, SRMService.mounting_Angle_Calibration(deviceItem.isRightPedal() ? 180 : mainModel.slavePedal.slavePedalOffset));
                }
            }

            // Report failure if no result arrives in time
            timer = new Timer();
            // Besides reporting failure, the timeout disables Next, so a Next enabled by an
            // earlier run does not stay active after a failed one.
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    mainModel.mainActivity.runOnUiThread(() -> {
                        progressBar.setVisibility(View.INVISIBLE);
                        nextButton.setEnabled(false);
                        nextButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary_transparent, null)));
                        setResultOfCalibration(false);
                    });
                }
            };
            timer.schedule(t, 20000);
        });
        IntentFilter filter = new IntentFilter("de.elvivan.ExactApp.model.SRMSERVICE.PEDAL_ANGLE_CALIBRATED");
        // Registered on every view creation and removed in onDestroy, so broadcasts reach this
        // fragment only while it is alive.
        mainModel.localBroadcastManager.registerReceiver(mReceiver, filter);
        return view;
    }

    /**
     * Offers two crank positions, upward and downward, through MyAdapter, which highlights the
     * current selection in the drop-down.
     */
    private void setupCrankPositionSpinner() {
        // Spinner Drop down elements
        List<String> categories = new ArrayList<>();
        categories.add(mainModel.mainActivity.getResources().getString(R.string.upward));
        categories.add(mainModel.mainActivity.getResources().getString(R.string.downward));

        // Creating adapter for spinner
        MyAdapter dataAdapter = new MyAdapter(crankPosSpinner, mainModel.mainActivity, R.layout.spinnertext, categories);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.spinner_textview_align);

        // attaching data adapter to spinner
        crankPosSpinner.setAdapter(dataAdapter);
        // Drop-down width in pixels.
        crankPosSpinner.setDropDownWidth(175);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping both timers keeps their tasks from touching views after the fragment is gone.
        stopTimers();
        mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
    }
    private void stopTimers() {
        if(calibrateButtonTimer != null)
            calibrateButtonTimer.cancel();
        if(timer != null)
            timer.cancel();
    }
    @Override
    public String getName() {
        return name;
    }

    /**
     * Keeps its own references to the item list and the spinner, so getDropDownView can read each
     * label and compare the row against the current selection.
     */
    class MyAdapter extends ArrayAdapter<String> {

        private final List<String> items;
        private final Spinner crankPosSpinner;

        MyAdapter(Spinner startPosSpinner, Context context, int textViewResourceId,
                  List objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.crankPosSpinner = startPosSpinner;
        }

        // highlights the currently selected item in the drop down list
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View view;
            LayoutInflater inflater = LayoutInflater.from(mainModel.mainActivity);

            // Each call inflates a new row, so unselected rows keep the layout's default colors
            // and only the selected row is recolored.
            view = inflater.inflate(R.layout.spinner_textview_align, null);

            TextView textView = view.findViewById(R.id.spinnertext1);
            String strTemp = items.get(position);
            textView.setText(strTemp);

            if (position == crankPosSpinner.getSelectedItemPosition()) {
                // From API 23 the theme-aware getColor overload is used; older versions fall back
                // to the single-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    view.setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
                    textView.setTextColor(getResources().getColor(R.color.white, null));
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    textView.setTextColor(getResources().getColor(R.color.white));
                }
            }

            return view;
        }

    }
}
