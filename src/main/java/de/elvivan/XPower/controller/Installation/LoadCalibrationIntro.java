/*
 * Shows the introductory page of the load calibration step in the pedal installation flow. The
 * page has an HTML-formatted message and back and next buttons. Back, from either the on-screen
 * button or the system back key, returns to the angle calibration page. Next advances to the
 * drive-side load calibration page, and each move passes this page's name to Global.moveToFragment
 * as the origin.
 */
package de.elvivan.XPower.controller.Installation;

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

public class LoadCalibrationIntro extends BaseFragment{
    public static final String name = "LoadCalibrationIntro";
    private final MainModel mainModel = MainModel.getInstance();
    private TextView editText;
    private Button backButton, nextButton;

    @Override
    public boolean onBackPressed() {
        Global.moveToFragment(LoadCalibrationIntro.name, "AngleCalibration", new AngleCalibration(), true);
        // Returning true reports the back press as handled here, so no default back navigation
        // runs after the move.
        return true;
    }


    /**
     * The suppression covers the single-argument Html.fromHtml, which is deprecated since API 24;
     * it turns markup in the string resources into styled text.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_installation_load_calibration_intro, container, false);

        ImageView imageView = view.findViewById(R.id.imageView);

        // On screens shorter than 650dp the picture is cut to 68.75% of its layout height, so a
        // 320 px image becomes 220 px after truncation to int.
        if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 650) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = (int) (0.6875*params.height);
            imageView.setLayoutParams(params);
        }

        editText = view.findViewById(R.id.editText);
        Spanned htmlText = Html.fromHtml(getString(R.string.loadCalibrationIntroMessage));
        editText.setText(htmlText);

        nextButton = view.findViewById(R.id.nextButton);
        Spanned text = Html.fromHtml(getString(R.string.next));
        nextButton.setText(text);
        nextButton.setOnClickListener((View view2) -> {
            Global.moveToFragment(LoadCalibrationIntro.name, "LoadCalibrationDriveSide", new LoadCalibrationDriveSide(), true);});

        backButton = view.findViewById(R.id.backButton);
        Spanned textbackButton = Html.fromHtml(getString(R.string.back));
        backButton.setText(textbackButton);
        backButton.setOnClickListener((View view2) -> {
            onBackPressed();
        });

        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getName() {
        return name;
    }

}
