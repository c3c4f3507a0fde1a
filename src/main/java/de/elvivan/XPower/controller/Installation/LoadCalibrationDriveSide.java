/*
 * Installation step for load-calibrating the main pedal. The calibrate button opens a
 * LoadCalibGaugeFragment overlay for the main pedal, and this step listens to the same calibration
 * broadcasts to show the result on that button. Next stays disabled until a success broadcast
 * arrives. It then leads to the success step for a single-sided pedal, or to the non-drive-side
 * calibration otherwise.
 */
package de.elvivan.XPower.controller.Installation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

public class LoadCalibrationDriveSide extends BaseFragment {
    public static final String name = "LoadCalibrationDriveSide";
    private final MainModel mainModel = MainModel.getInstance();
    private Button nextButton, backButton, calibrateButton;
    private TextView editText;
    /**
     * Registered in onCreateView and removed in onDestroy; a failure disables Next again even
     * after an earlier success.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Success")) {
                calibrateButton.setText(mainModel.mainActivity.getResources().getString(R.string.calibrationSuccess));
                nextButton.setEnabled(true);
            }

            if (intent.getAction().equalsIgnoreCase("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Failed")) {
                calibrateButton.setText(mainModel.mainActivity.getResources().getString(R.string.calibrationFailed));
                nextButton.setEnabled(false);
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        Global.moveToFragment(name, "LoadCalibrationIntro", new LoadCalibrationIntro(), true);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_installation_load_calibration_driveside, container, false);
        final ImageView imageView = view.findViewById(R.id.imageView);

        // On screens shorter than 650 dp the image is scaled by 0.6875, for example 320 px becomes
        // 220 px.
        if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 650) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = (int) (layoutParams.height * 0.6875);
            imageView.setLayoutParams(layoutParams);
        }

        this.editText = view.findViewById(R.id.editText);
        Spanned text = Html.fromHtml(getString(R.string.loadCalibDriveSide));
        editText.setText(text);

        this.nextButton = view.findViewById(R.id.nextButton);
        text = Html.fromHtml(getString(R.string.next));
        nextButton.setText(text);
        nextButton.setOnClickListener(view1 -> {
            if (mainModel.mainPedal.isSingleSided()) {
                Global.moveToFragment(name, "Success", new Success(), true);
            } else {
                Global.moveToFragment(name, name, new LoadCalibrationNonDriveSide(), true);
            }

        });
        // Next starts disabled and is enabled only by the receiver on a success broadcast.
        nextButton.setEnabled(false);

        this.backButton = view.findViewById(R.id.backButton);
        text = Html.fromHtml(getString(R.string.back));
        backButton.setText(text);
        // Back reuses onBackPressed, so the button and the system back key go to the same step.
        backButton.setOnClickListener(view1 -> onBackPressed());

        calibrateButton = view.findViewById(R.id.calibrateButton);
        calibrateButton.setOnClickListener(v -> {
            // The overlay is added to R.id.overlayFragment without replacing this step, which
            // stays attached and keeps receiving the calibration broadcasts.
            final LoadCalibGaugeFragment loadCalibGaugeFragment = LoadCalibGaugeFragment.newInstance(mainModel.mainPedal);
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, loadCalibGaugeFragment).commit();
        });

        IntentFilter intentFilter = new IntentFilter("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Success");
        intentFilter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Failed");
        mainModel.localBroadcastManager.registerReceiver(mReceiver,  intentFilter);


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public String getName() {
        return name;
    }

}
