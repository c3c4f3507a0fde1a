/*
 * Broadcasts about incoming data, connection changes, slave changes and discovered services all
 * lead to updateViews. That method reads each known pedal and syncs the dual-mode switch, the
 * search button and the serial row. The switch's touch listener intercepts presses to show
 * confirmation dialogs. Turning dual mode off unpairs and disconnects the slave, and turning it on
 * while the main pedal is connected opens the device list. A countdown field stops updateViews
 * from overwriting the switch for a while after a manual change.
 */
package de.elvivan.XPower.controller.Installation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.Model.SRMService;
import de.elvivan.XPower.R;
import de.elvivan.XPower.controller.DeviceListFragment;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

/**
 * Chooses single or dual mode and shows the left pedal's serial. The receiver is registered in
 * onResume and removed in onPause.
 */
public class SetSlave extends BaseFragment{
    public static final String name = "SetSlave";
    private final MainModel mainModel = MainModel.getInstance();
    private TextView editText;
    private Button backButton, nextButton;
    private TextView leftSerialEditTextView;
    private Switch dualModeSwitch;
    private Button searchLeftButton;
    private RelativeLayout leftSerialLayout;
    /**
     * Counts how many right-pedal updates updateViews skips before it touches the switch and its
     * dependent views again; zero or less means updates apply. It is set to 90 after dual mode is
     * turned off and reset to 0 in onResume.
     */
    private int blockdualModeSwitchUpdate = 0;


    @Override
    public boolean onBackPressed() {
        Global.moveToFragment(SetSlave.name, Welcome.name, new Welcome(), true);
        return true;
    }

    @Override
    public void onPause() {
        // Unregistering a receiver that is not registered throws an exception, which is swallowed
        // so that super.onPause still runs.
        try {
            mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViews();
        }
    };

    @Override
    public void onResume() {
        // Clearing the countdown on resume lets the first update after returning show the pedal's
        // reported mode again.
        blockdualModeSwitchUpdate = 0;
        IntentFilter filter = new IntentFilter("de.elvivan.ExactApp.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("de.elvivan.ExactApp.model.deviceItem.CONNECTED_CHANGED");
        filter.addAction("de.elvivan.ExactApp.model.SRMSERVICE.SLAVE_CHANGED");
        filter.addAction("de.elvivan.ExactApp.le.ACTION_GATT_SERVICES_DISCOVERED");
        mainModel.localBroadcastManager.registerReceiver(mReceiver, filter);
        updateViews();
        super.onResume();
    }

    /**
     * Walks every pedal from the model. A left pedal writes its device-information serial into the
     * serial field. A right pedal sets the switch from its single-sided flag, unless the countdown
     * is active; in that case the pedal only decrements the countdown. For example, with the
     * countdown at 90 and one right pedal, the switch stays as the user left it for the next 90
     * calls.
     */
    private void updateViews() {
        for (DeviceItem pedal:
                mainModel.getPedals()) {
            if (!pedal.isRightPedal()){
                leftSerialEditTextView.setText(pedal.deviceInformationService.serialNumber);
            }

            if (pedal.isRightPedal()){
                if (blockdualModeSwitchUpdate <=0) {
                    // Dual mode is shown as the inverse of single-sided, and the search button and
                    // serial row follow the switch, so they are visible only in dual mode.
                    dualModeSwitch.setChecked(!pedal.isSingleSided());
                    searchLeftButton.setVisibility(dualModeSwitch.isChecked()? View.VISIBLE : View.GONE);
                    leftSerialLayout.setVisibility(dualModeSwitch.isChecked()? View.VISIBLE : View.GONE);
                }else {
                    blockdualModeSwitchUpdate--;
                }
            }
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 700){
            mainModel.logoLayout.setVisibility(View.GONE);
        }
        mainModel.pedalLayout.setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.fragment_pedal_installation_slave_serial, container, false);

        ImageView imageView = view.findViewById(R.id.imageView);

        if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 650) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // On screens below 650dp the picture is cut to half its layout height, for example
            // from 400 px to 200 px.
            params.height = (int) (0.5*params.height);
            imageView.setLayoutParams(params);
        }


        editText = view.findViewById(R.id.editText);
        Spanned htmlText = Html.fromHtml(getString(R.string.setSlaveSerial));
        editText.setText(htmlText);

        nextButton = view.findViewById(R.id.nextButton);
        Spanned text = Html.fromHtml(getString(R.string.next));
        nextButton.setText(text);
        nextButton.setOnClickListener((View view2) -> {
            Global.moveToFragment(SetSlave.name, "CrankLenght", new CrankLength(), true);});

        backButton = view.findViewById(R.id.backButton);
        Spanned textbackButton = Html.fromHtml(getString(R.string.back));
        backButton.setText(textbackButton);
        backButton.setOnClickListener((View view2) -> {
            Global.moveToFragment(SetSlave.name, Welcome.name, new Welcome(), true);});


        leftSerialEditTextView = view.findViewById(R.id.leftSerialEditTextView);
        // A slave serial of -1 means no slave is set, so the field shows the n/a text until a left
        // pedal reports its serial through updateViews.
        if (mainModel.mainPedal.srmService.slaveSerial != -1){
            leftSerialEditTextView.setText(Long.toString(mainModel.mainPedal.srmService.slaveSerial));
        }else {
            leftSerialEditTextView.setText(getResources().getString(R.string.n_a));
        }

        dualModeSwitch = view.findViewById(R.id.dualModeSwitch);
        // For a down event, returning true consumes the press so the switch does not toggle on its
        // own and the dialog decides instead. Returning false leaves the normal toggle to the
        // switch, which happens when enabling dual mode while the main pedal is not connected.
        dualModeSwitch.setOnTouchListener((View view2, MotionEvent event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN){
                if (dualModeSwitch.isChecked()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainModel.mainActivity);
                    builder.setMessage(R.string.dual_mode_hint)
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> {
                                dialog.cancel();
                                if (mainModel.mainPedal.isConnected()){
                                    //Make sure, that its not automatically reconnected, when switching back to single mode
                                    SharedPreferences prefs = mainModel.mainActivity.getPreferences(Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // The key joins a fixed prefix with the main pedal's serial,
                                    // so one remembered slave serial is stored per main pedal; it
                                    // is saved before the slave serial is cleared to -1 below.
                                    editor.putString("last_connected_slavel_pedal_for_masterserial" + mainModel.mainPedal.deviceInformationService.serialNumber, Long.toString(mainModel.mainPedal.srmService.slaveSerial));
                                    editor.apply();
                                    //Unpair and disconnect slave
                                    mainModel.bluetoothLeService.accessSRMServiceControlPointCharacteristic(mainModel.mainPedal, SRMService.set_Slave_Serial(-1));
                                    mainModel.bluetoothLeService.disconnect(mainModel.slavePedal);
                                    updateViews();
                                }
                                // Setting the countdown to 90 before unchecking keeps the
                                // following right-pedal updates from restoring the old state from
                                // the pedal's single-sided flag.
                                blockdualModeSwitchUpdate = 90;
                                dualModeSwitch.callOnClick();
                                // The switch is unchecked and the dual-mode views are hidden
                                // directly here, because the press that opened this dialog was
                                // consumed and did not toggle the switch.
                                mainModel.mainActivity.runOnUiThread( () -> {
                                    dualModeSwitch.setChecked(false);
                                    searchLeftButton.setVisibility(View.GONE);
                                    leftSerialLayout.setVisibility(View.GONE);
                                });
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
                    AlertDialog alert = builder.create();
                    alert.show();
                    alert.getWindow().setBackgroundDrawableResource(R.color.black);
                    return true;
                }else {
                    // Only while the main pedal is connected does enabling dual mode ask for
                    // confirmation and then open the device list; otherwise the press falls
                    // through to the switch's own toggle.
                    if (mainModel.mainPedal.isConnected()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainModel.mainActivity);
                        builder.setMessage(R.string.dual_mode_hint)
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> {
                                    dialog.cancel();
                                    Global.moveToFragment(SetSlave.name, "DeviceList", DeviceListFragment.newInstance(SetSlave.name, true), true);
                                })
                                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
                        AlertDialog alert = builder.create();
                        alert.show();
                        alert.getWindow().setBackgroundDrawableResource(R.color.black);
                        return true;
                    }
                }
            }
            return false;
        });

        searchLeftButton = view.findViewById(R.id.searchLeftButton);
        searchLeftButton.setOnClickListener(view2 -> Global.moveToFragment(SetSlave.name, "DeviceList", DeviceListFragment.newInstance(SetSlave.name, true), true));
        // The initial visibility follows the switch's state from the layout; updateViews in
        // onResume then aligns it with the pedal.
        searchLeftButton.setVisibility(dualModeSwitch.isChecked()? View.VISIBLE : View.GONE);

        leftSerialLayout = view.findViewById(R.id.leftSerialLayout);
        leftSerialLayout.setVisibility(dualModeSwitch.isChecked()? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onDestroy() {
        try {
            mainModel.mainActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public String getName() {
        return name;
    }

}
