/*
 * Runs the non-drive-side load calibration page. The user starts a calibration from an overlay
 * gauge for the slave pedal and can continue only after a success broadcast arrives. The result
 * receiver is registered on the local broadcast manager when the view is built and removed in
 * onDestroy. On each result it relabels the calibrate button and enables or disables the next
 * button. Next leads to the success page, and back returns to the drive-side calibration page.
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

public class LoadCalibrationNonDriveSide extends BaseFragment{
    /**
     * This value is passed to Global.moveToFragment as the origin name and is returned by getName.
     */
    public static final String name = "LoadCalibrationDriveSide";
    private final MainModel mainModel = MainModel.getInstance();
    private TextView editText;
    private Button backButton, nextButton, calibrateButton;

    @Override
    public boolean onBackPressed() {
        Global.moveToFragment(LoadCalibrationNonDriveSide.name, "LoadCalibrationDriveSide", new LoadCalibrationDriveSide(), true);
        return true;
    }

    /**
     * Both checks run on every intent, so a success enables next and a later failure disables it
     * again, with the action compared regardless of case. Results sent before onCreateView
     * finishes are not seen, because the receiver is registered at the end of it.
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

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_installation_load_calibration_nondriveside, container, false);

        ImageView imageView = view.findViewById(R.id.imageView);

        if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 650) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = (int) (0.6875*params.height);
            imageView.setLayoutParams(params);
        }

        editText = view.findViewById(R.id.editText);
        Spanned htmlText = Html.fromHtml(getString(R.string.loadCalibNonDriveSide));
        editText.setText(htmlText);

        nextButton = view.findViewById(R.id.nextButton);
        Spanned text = Html.fromHtml(getString(R.string.next));
        nextButton.setText(text);
        nextButton.setOnClickListener((View view2) -> {
            Global.moveToFragment(LoadCalibrationNonDriveSide.name, Success.name, new Success(), true);});
        // Next starts disabled each time the view is created, so the user must calibrate again
        // after the view is rebuilt; only the success broadcast enables it.
        nextButton.setEnabled(false);

        backButton = view.findViewById(R.id.backButton);
        Spanned textbackButton = Html.fromHtml(getString(R.string.back));
        backButton.setText(textbackButton);
        backButton.setOnClickListener((View view2) -> {
            onBackPressed();
        });

        calibrateButton = view.findViewById(R.id.calibrateButton);
        calibrateButton.setOnClickListener((View view2) -> {
            // The gauge fragment is added on top of this page in the overlay container rather than
            // replacing it, so this page's buttons and receiver remain in place while the
            // calibration runs.
            LoadCalibGaugeFragment fragment = LoadCalibGaugeFragment.newInstance(mainModel.slavePedal);
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.overlayFragment, fragment).commit();
        });


        // Both result actions share one receiver, which is unregistered only in onDestroy, so
        // results keep updating the buttons while the page sits behind the overlay.
        IntentFilter filter = new IntentFilter("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Success");
        filter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.Load_Calibration_Failed");
        mainModel.localBroadcastManager.registerReceiver(mReceiver, filter);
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
