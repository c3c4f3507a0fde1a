/*
 * Introduces angle calibration and lets the user choose whether the slave pedal is calibrated with
 * an offset of 0 or 180, which is written straight into the shared model's slave pedal.
 * AngleCalibration later sends that offset to every pedal that is not the right one. Next opens
 * AngleCalibration, while both Back and the hardware back key return to zero calibration.
 */
package de.elvivan.XPower.controller.Installation;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

public class AngleCalibrationIntro extends BaseFragment {
    public final static String name = "AngleCalibrationIntro";
    private final MainModel mainModel = MainModel.getInstance();
    private Button nextButton;
    private Button backButton;
    private TextView editText;
    private ImageButton asynchronusButton, synchronusButton;

    @Override
    public boolean onBackPressed() {
        Global.moveToFragment(AngleCalibrationIntro.name, "ZeroCalibration", new ZeroCalibration(), true);
        return true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_installation_angle_calibration_intro, container, false);

        ImageView imageView = view.findViewById(R.id.imageView);
        if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 650) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // On screens under 650 dp tall the image is scaled to 11/16 of its height, so 320 px
            // becomes 220.
            params.height *= 0.6875;
            imageView.setLayoutParams(params);
        }

        editText = view.findViewById(R.id.editText);
        Spanned txt = Html.fromHtml(getString(R.string.angleCalibrationIntroMessage));
        editText.setText(txt);

        nextButton = view.findViewById(R.id.nextButton);
        Spanned nextTxt = Html.fromHtml(getString(R.string.next));
        nextButton.setText(nextTxt);
        nextButton.setOnClickListener(view1 -> Global.moveToFragment(AngleCalibrationIntro.name, AngleCalibration.name, new AngleCalibration(), true));

        backButton = view.findViewById(R.id.backButton);
        Spanned backTxt = Html.fromHtml(getString(R.string.back));
        backButton.setText(backTxt);
        backButton.setOnClickListener(view12 -> Global.moveToFragment(AngleCalibrationIntro.name, "ZeroCalibration", new ZeroCalibration(), true));

        asynchronusButton = view.findViewById(R.id.asyncButton);
        // The button matching the stored offset starts with a light highlight of alpha 50; if the
        // offset is neither 0 nor 180, neither button is highlighted.
        asynchronusButton.setBackgroundColor(mainModel.slavePedal.slavePedalOffset == 0? Color.argb(50, 186, 206, 33) : Color.TRANSPARENT);
        // A click stores offset 0, clears the other button and applies a stronger alpha-80
        // highlight; the handler reads synchronusButton at click time, by which point it has been
        // assigned below.
        asynchronusButton.setOnClickListener(view13 -> {
            mainModel.slavePedal.slavePedalOffset = 0;
            synchronusButton.setBackgroundColor(Color.TRANSPARENT);
            asynchronusButton.setBackgroundColor(Color.argb(80, 186, 206, 33));
        });

        synchronusButton = view.findViewById(R.id.syncButton);
        synchronusButton.setBackgroundColor(mainModel.slavePedal.slavePedalOffset == 180? Color.argb(50, 186, 206, 33) : Color.TRANSPARENT);
        synchronusButton.setOnClickListener(view14 -> {
            // Storing 180 mirrors the asynchronous handler, with the two highlights swapped.
            mainModel.slavePedal.slavePedalOffset = 180;
            synchronusButton.setBackgroundColor(Color.argb(80, 186, 206, 33));
            asynchronusButton.setBackgroundColor(Color.TRANSPARENT);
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
