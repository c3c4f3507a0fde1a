/*
 * The start screen. On every resume it disconnects each named pedal and drops its GATT handle. It
 * offers a scan button that opens the device list and an info icon that opens InfoContainer. When
 * a main pedal name is stored, it also offers a connect button that opens the Pedal screen. A set
 * autoReconnect flag in the shared MainModel triggers that connection once and is cleared.
 * mainModel is assigned in onCreateView, so onStart and onResume rely on that having run.
 */
package de.elvivan.XPower.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;

public class StartFragment extends BaseFragment {
    public static final String name = "Start";

    private MainModel mainModel;

    private Button scanButton;
    private ImageView infoImageView;
    private Button connectButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_start, container, false);
        scanButton = view.findViewById(R.id.buttonScan);
        connectButton = view.findViewById(R.id.buttonConnect);
        infoImageView = view.findViewById(R.id.infoImageView);
        mainModel = MainModel.getInstance();
        // Publishes the hosting activity through the shared model for code that reads
        // fragmentActivity.
        mainModel.fragmentActivity = getActivity();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        // Runs before super.onResume: each pedal with a name that is connected is disconnected and
        // its GATT closed, so this screen starts with no live connection to it.
        for (DeviceItem pedal : mainModel.getPedals()) {
            if (pedal.deviceName != null) {

                if (pedal.isConnected()) {
                    mainModel.bluetoothLeService.disconnect(pedal);

                    if (pedal.mBluetoothGatt != null) {
                        pedal.mBluetoothGatt.close();
                        pedal.mBluetoothGatt = null;
                    }

                }
                // A handle left on a pedal that was not connected is dropped without being closed.
                if (pedal.mBluetoothGatt != null) {
                    pedal.mBluetoothGatt = null;
                }
            }
        }
        super.onResume();
        // onStart and onResume both check autoReconnect; onStart runs first, and because the flag
        // is cleared before connecting, only one of them acts.
        if (mainModel.autoReconnect) {
            mainModel.autoReconnect = false;
            connectToPedal();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        infoImageView.setOnClickListener(view -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            InfoContainer fragment = InfoContainer.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack("Pedal List")
                    .commit();
        });

        // mainPedal.deviceName must not be null here; an empty name hides the connect button
        // instead.
        if (!mainModel.mainPedal.deviceName.isEmpty()) {
            connectButton.setEnabled(true);
            String pedalName = mainModel.mainPedal.deviceName;
            // The button shows the name from its ninth character on, so the name needs at least 8
            // characters; for example, a 12-character name yields its last 4.
            connectButton.setText(
                    getString(
                            R.string.connect_x_pedal,
                            pedalName.substring(8)));
            connectButton.setOnClickListener(
                    view -> connectToPedal());
        } else {
            connectButton.setVisibility(View.GONE);
        }

        scanButton.setOnClickListener(
                view -> {
            DeviceListFragment deviceListFragment = DeviceListFragment.newInstance("Start");
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, deviceListFragment)
                    .addToBackStack("Pedal List")
                    .commit();
        });

        if (mainModel.autoReconnect) {
            mainModel.autoReconnect = false;
            connectToPedal();
        }
    }

    /**
     * Replaces the container with a new Pedal fragment without adding it to the back stack, and
     * stores it in the shared model.
     */
    private void connectToPedal() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Pedal pedalFragment = Pedal.newInstance();
        mainModel.pedal = pedalFragment;
        fragmentManager.beginTransaction()
                .replace(R.id.container, pedalFragment)
                .commit();
    }

    @Override
    public String getName() {
        return name;
    }

}
