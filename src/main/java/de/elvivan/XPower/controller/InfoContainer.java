/*
 * Settings screen with two switches, expert mode and torque mode, whose states are stored as
 * booleans in the activity's private SharedPreferences under "expert_Mode" and "torque_Mode". Each
 * switch reads its saved state when the view is created, with false as the default, and writes
 * changes back as the user toggles it. The torque switch also copies its state into
 * MainModel.supportTorqueData.
 */
package de.elvivan.XPower.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;

public class InfoContainer extends BaseFragment {

    private final MainModel mainModel = MainModel.getInstance();
    private Switch expertModeSwitch;
    private Switch torqueSwitch;
    private LinearLayout torqueLinLayout;
    private static final String name = "Info";
    private Fragment frag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frag = this;
        View view = inflater.inflate(R.layout.fragment_info_container, container, false);
        expertModeSwitch = view.findViewById(R.id.exportModeSwitch);
        // Activity.getPreferences uses a preference file private to that activity, so these keys
        // are read and written only through mainModel.mainActivity.
        SharedPreferences pref = mainModel.mainActivity.getPreferences(Context.MODE_PRIVATE);

        // The saved state is restored before the listener is attached, so restoring it does not
        // write back to preferences.
        expertModeSwitch.setChecked(pref.getBoolean("expert_Mode", false));
        expertModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = mainModel.mainActivity.getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("expert_Mode", isChecked);
            // apply commits to memory at once and writes to disk asynchronously.
            editor.apply();
        });

        torqueLinLayout = view.findViewById(R.id.torqueLinLayout);

        torqueSwitch = view.findViewById(R.id.torqueSwitch);
        // As with expert mode, setChecked comes before the listener, so opening this screen does
        // not call onTorqueCheckedChange or change supportTorqueData.
        torqueSwitch.setChecked(pref.getBoolean("torque_Mode", false));
        torqueSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onTorqueCheckedChange(isChecked);
        });

        return view;
    }

    /**
     * Saves the new state and mirrors it into the shared model, which other screens read, for
     * example when choosing which time to show.
     */
    private void onTorqueCheckedChange(boolean isChecked) {
        SharedPreferences.Editor editor = mainModel.mainActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("torque_Mode", isChecked);
        mainModel.supportTorqueData = isChecked;
        // The switch already has this state, and setChecked on an unchanged state does not call
        // the listener again, so this causes no loop.
        torqueSwitch.setChecked(isChecked);
        editor.apply();
    }

    public static InfoContainer newInstance() {
        return new InfoContainer();
    }

    @Override
    public String getName() {
        return name;
    }
}
