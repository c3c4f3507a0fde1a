/*
 * Shows the final installation page confirming success. A back button returns to the angle
 * calibration page, and an OK button ends the flow by sending a local broadcast that carries
 * R.id.action_item1 under the key id. The page switch itself is left to whichever receiver listens
 * for that action.
 */
package de.elvivan.XPower.controller.Installation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

public class Success extends BaseFragment{
    public static final String name = "Success";
    private final MainModel mainModel = MainModel.getInstance();
    private TextView editText;
    private Button backButton, okButton;

    @Override
    public boolean onBackPressed() {
        Global.moveToFragment(Success.name, "AngleCalibration", new AngleCalibration(), true);
        return true;
    }


    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_installation_success, container, false);

        editText = view.findViewById(R.id.editText);

        // On screens below 650dp the message view is halved in height instead of a picture, for
        // example from 300 px to 150 px.
        if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 650) {
            ViewGroup.LayoutParams params = editText.getLayoutParams();
            params.height = (int) (0.5*params.height);
            editText.setLayoutParams(params);
        }

        Spanned htmlText = Html.fromHtml(getString(R.string.installationSuccess));
        editText.setText(htmlText);

        backButton = view.findViewById(R.id.backButton);
        Spanned textbackButton = Html.fromHtml(getString(R.string.back));
        backButton.setText(textbackButton);
        backButton.setOnClickListener((View view2) -> {
            onBackPressed();
        });

        okButton = view.findViewById(R.id.nextButton);
        Spanned textOkButton = Html.fromHtml(getString(R.string.ok));
        okButton.setText(textOkButton);
        okButton.setOnClickListener((View view2) -> {
            // The broadcast goes through the local broadcast manager, so only receivers registered
            // in this app process get it; this page does not navigate by itself.
            Intent onChangeIntent = new Intent("de.elvivan.ExactApp.model.DeviceItem.On_Change_Controller");
            onChangeIntent.putExtra("id", R.id.action_item1);
            MainModel.getInstance().localBroadcastManager.sendBroadcast(onChangeIntent);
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
