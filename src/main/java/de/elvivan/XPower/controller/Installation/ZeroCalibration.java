/*
 * Runs the zero-offset calibration step of pedal installation. Pressing calibrate sends a
 * start-offset-calibration command to each connected pedal, skipping the slave pedal in Zwift
 * mode. It counts the sends and starts a 15 s timeout task. Local broadcasts that report a
 * calibrated pedal record success per side and add to calibratedCount. Once the expected answers
 * arrive, or the timeout finds them short, setResultOfCalibration colours the buttons, enables
 * Next only on success and re-enables calibrate 5 s later.
 */
package de.elvivan.XPower.controller.Installation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elvivan.XPower.Model.CyclingPowerService;
import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.CalibrationResult;
import de.elvivan.XPower.helper.Global;

import java.util.Timer;
import java.util.TimerTask;

public class ZeroCalibration extends BaseFragment {
    /**
     * Returned by getName and passed as the source tag to every moveToFragment call here.
     */
    final public static String name = "ZeroCalibration";

    final MainModel mainModel = MainModel.getInstance();
    private ProgressBar progressBar;
    private Timer timer;
    private Button calibrateButton;
    /**
     * Sum of DeviceNumber+1 over the answers of one round; package-private, like
     * calibrateSendCount, so CalibrationTimeoutTask can compare the two.
     */
    int calibratedCount;
    /**
     * Number of pedals the command went to in the current round; reset to 0 on each calibrate
     * press.
     */
    int calibrateSendCount;
    private Button nextButton;
    private Button backButton;

    /**
     * Restores the calibrate button after a result; it is separate from timer, which holds the 15
     * s timeout.
     */
    private Timer calibrateButtonTimer;
    private TimerTask calibrateButtonTask;

    /**
     * master holds the answer of device 0 (right), slave that of any other device number (left).
     */
    private CalibrationResult calibrationResult=new CalibrationResult(false,false);
    private TextView textView;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.CyclingPowerService.PEDAL_CALIBRATED")) {
                // A missing DeviceNumber extra defaults to 0 here, so it counts as right, while
                // the sum below adds -1+1 = 0 for it.
                boolean calibrationForR=intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", 0)==0;
                boolean calibrationSuccess=intent.getBooleanExtra("calibrationSuccess",false);
                if (calibrationForR) {
                    calibrationResult.master=calibrationSuccess;
                } else {
                    calibrationResult.slave=calibrationSuccess;
                }
                // Right adds 1 and left adds 2, so the sum shows which sides have answered: 1 is
                // right only, 2 is left only, 3 is both.
                calibratedCount+=(intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", -1)+1);
                // A single answer closes the round when only one pedal takes part: a single-sided
                // pedal, Zwift mode, or one command sent. Example: with two sends and right
                // answering first, the count is 1 and sendCount is 2, so nothing happens until
                // left brings the count to 3. A lone left answer (count 2) matches neither branch
                // and is left to the timeout.
                if ((mainModel.mainPedal.isSingleSided() || mainModel.mainPedal.srmService.zwiftMode) && calibratedCount == 1 ||(calibratedCount == 1)&&(calibrateSendCount==1)) {
                    Log.d("DeviceNumber:", String.valueOf(intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", -1)));
                    Log.d("calibrationSuccess:", String.valueOf(calibrationSuccess));
                    setResultOfCalibration(calibrationResult.master);
                }else if (calibratedCount == 3) {
                       Log.d("DeviceNumber:", String.valueOf(intent.getIntExtra("de.elvivan.ExactApp.model.SRMSERVICE.DeviceNumber", -1)));
                       Log.d("calibrationSuccess...R:", String.valueOf(calibrationResult.master));
                       Log.d("calibrationSuccess...L:", String.valueOf(calibrationResult.slave));

                       // Both sides must succeed for the round to pass.
                       setResultOfCalibration(calibrationResult.master && calibrationResult.slave);
                   }

            }
        }
    };

    @Override
    public String getName() {
        return name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_pedal_installation_calibration, container, false);
        progressBar=v.findViewById(R.id.pleaseWaitProgressBar);

        Configuration configuration =  mainModel.mainActivity.getResources().getConfiguration();

        // On screens under 650 dp tall the spinner is halved; the compound assignment casts back
        // to int, so 120 becomes 60.
        if (configuration.screenHeightDp < 650) {
            ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
            lp.height *= 0.5;
            lp.width *= 0.5;
            progressBar.setLayoutParams(lp);
        }

        textView =v.findViewById(R.id.editText);
        Spanned text = Html.fromHtml(getString(R.string.calibrationMessage));

        textView.setText(text);

        nextButton = v.findViewById(R.id.nextButton);

        Spanned next= Html.fromHtml(getString(R.string.next));

        nextButton.setText(next);

        nextButton.setOnClickListener(l -> {
            SharedPreferences preferences = mainModel.mainActivity.getPreferences(Context.MODE_PRIVATE);

            // The expert_Mode preference decides which angle-calibration screen follows.
            if (preferences.getBoolean("expert_Mode",false)) {
                Global.moveToFragment(name,"AngleCalibrationIntro",new AngleCalibrationIntro(),true);
            } else {
                Global.moveToFragment(name,"AngleCalibration", new AngleCalibration(), true);
            }});
        // Next stays disabled and faded until a calibration succeeds.
        nextButton.setEnabled(false);
        nextButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary_transparent, null)));



        backButton = v.findViewById(R.id.backButton);

        Spanned back=Html.fromHtml(getString(R.string.back));

        backButton.setText(back);

        backButton.setOnClickListener(l -> Global.moveToFragment(name,"CrankLenght", new CrankLength(),true));


        progressBar.setVisibility(View.INVISIBLE);
        calibrateButton = v.findViewById(R.id.calibrateButton);
        calibrateButton.setOnClickListener(l -> {
            progressBar.setVisibility(View.VISIBLE);
            // Cancels any pending timeout and button restore from an earlier round before a new
            // one starts.
            stopTimers();
            calibrateButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary_transparent, null)));
            calibrateButton.setEnabled(false);
            calibrationResult.master = false;
            calibrationResult.slave = false;
            calibrateSendCount = 0;
            for (DeviceItem item : mainModel.getPedals()) {
                if (item.isConnected()){
                    //Im ZwiftMode nicht an das Slave-Pedal senden
                    if ((mainModel.mainPedal.srmService.zwiftMode) &&  item.equals(mainModel.slavePedal)) {
                        //Slave überspringen
                    } else {
                        // Reset only when at least one command goes out; with no connected pedal
                        // sendCount stays 0 and the timeout compares against 2*0-1 = -1.
                        calibratedCount = 0;
                        calibrateSendCount++;
                        mainModel.bluetoothLeService.accessCyclingPowerServiceControlPointCharacteristic(item, CyclingPowerService.Start_Offset_Calibration());
                    }
                }
            }

            timer = new Timer();  // At this line a new Thread will be created
            // After 15 s the task fails the round unless all expected answers are counted; any
            // result cancels this timer first.
            CalibrationTimeoutTask task = new CalibrationTimeoutTask(this);
            timer.schedule(task, 15000);  // delay in milliseconds
       });




        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("de.elvivan.ExactApp.model.CyclingPowerService.PEDAL_CALIBRATED");
        // Registered each time the view is created; onDestroy unregisters it.
        mainModel.localBroadcastManager.registerReceiver(mReceiver, mIntentFilter);

        return v;
    }

    final void setResultOfCalibration(boolean calibrateSuccess) {
        // Captured before the text is replaced, so the restore task can put the original label
        // back.
        CharSequence oldText=calibrateButton.getText();
        // Callers include the timer thread through CalibrationTimeoutTask, so the view changes are
        // posted to the UI thread.
        mainModel.mainActivity.runOnUiThread(() -> {
            if (calibrateButton == null) return;
            progressBar.setVisibility(View.INVISIBLE);

            // Stops the timeout so that a result already shown is not overwritten by a later
            // failure.
            timer.cancel();

            if (calibrateSuccess) {
                nextButton.setEnabled(true);
                nextButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary, null)));

                calibrateButton.setBackgroundTintList(ColorStateList.valueOf(Global.SUCCESS_COLOR));

                calibrateButton.setText(mainModel.mainActivity.getResources().getString(R.string.calibrationSuccess));
            } else {
                nextButton.setEnabled(false);
                nextButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary_transparent, null)));

                calibrateButton.setBackgroundTintList(ColorStateList.valueOf(Global.ERROR_COLOR));

                calibrateButton.setText(mainModel.mainActivity.getResources().getString(R.string.calibrationFailed));
            }
        });

        // Every result, success or failure, re-enables calibrate after 500*10 = 5000 ms and
        // restores its old label.
        calibrateButtonTimer=new Timer();
        calibrateButtonTask = new TimerTask() {
            @Override
            public boolean cancel() {
                return super.cancel();
            }

            @Override
            public void run() {
                        mainModel.mainActivity.runOnUiThread(() -> {
                            if (calibrateButton==null) return;
                            calibrateButton.setEnabled(true);
                            calibrateButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary, null)));
                            calibrateButton.setText(oldText);
                        });
                    }
        };
        calibrateButtonTimer.schedule(calibrateButtonTask,500*10);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending timer tasks so they post no more UI work for this fragment.
        stopTimers();
        mainModel.localBroadcastManager.unregisterReceiver(mReceiver);

    }

    private void stopTimers() {
        if (calibrateButtonTimer != null) {
            calibrateButtonTimer.cancel();
        }
        if (timer!=null) {
            timer.cancel();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to crank length and reports the press as handled.
        Global.moveToFragment(name,"CrankLenght", new CrankLength(),true);
        return true;
    }


}
