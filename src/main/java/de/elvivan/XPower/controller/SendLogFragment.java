/*
 * A form that sends a support log. The user enters an email and a comment and picks a support
 * region. The button builds a request from these, the pedal data text and fourteen per-pedal
 * fields, sends it through RestAPI and waits for the result off the UI thread. On HTTP 201 it
 * returns to the pedal info screen through onBackPressed; otherwise it overlays an
 * ImportantInfoFragment with the response text. The pedal data text also lives in the fragment
 * arguments, so it survives recreation through the empty constructor.
 */
package de.elvivan.XPower.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.elvivan.XPower.Model.DeviceItem;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;
import de.elvivan.XPower.io.RestAPI;

import java.net.HttpURLConnection;

/**
 * A simple {@link Fragment} subclass.
 */
public class SendLogFragment extends BaseFragment {
    /**
     * Extra pedal text appended below the user's comment in the request; refilled from the
     * arguments in onCreateView.
     */
    public String pedalData = "";
    private static final String name = "SendLog";
    private final MainModel mainModel = MainModel.getInstance();
    private EditText emailEditText;
    private Button sendLogButton;
    private Spinner supportSpinner;
    private EditText commentEditText;

    /**
     * Putting the value into the arguments bundle as well as the field lets an instance recreated
     * by the framework with the no-argument constructor read it back.
     */
    public SendLogFragment(String pedalData) {
        this.pedalData = pedalData;
        Bundle arguments = new Bundle();
        arguments.putString("pedalData", pedalData);
        setArguments(arguments);
    }

    /**
     * Used by the framework to recreate this screen; pedalData comes back from the arguments.
     */
    public SendLogFragment() {
    }

    @Override
    public boolean onBackPressed() {
        // Leaving this screen shows the pedal and logo layouts again and replaces it with a new
        // PedalInfoContainer; it always returns true.
        mainModel.pedalLayout.setVisibility(View.VISIBLE);
        mainModel.logoLayout.setVisibility(View.VISIBLE);
        PedalInfoContainer pedalInfo = new PedalInfoContainer();
        Global.moveToFragment(getName(),pedalInfo.getName(),pedalInfo,true);
        return true;
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_send_log,container,false);
        // getString with a default returns "" for a missing or null entry, so pedalData is never
        // null after this and the comment concatenation below never appends the word null.
        if (getArguments() != null) {
            pedalData = getArguments().getString("pedalData", "");
        }
        commentEditText = v.findViewById(R.id.commentEditText);
        emailEditText = v.findViewById(R.id.emailEditText);
        sendLogButton = v.findViewById(R.id.sendLogButton);
        supportSpinner = v.findViewById(R.id.supportSpinner);
        // The order matters: the spinner position chooses the support address in the switch below,
        // so position 0 is International, 1 Italian, 2 USA/South America/Canada, 3 Oceania and 4
        // China.
        String[] supportArray = new String[]{
                getString(R.string.International),
                getString(R.string.Italian),
                getString(R.string.USA_Sud_America_and_Canada),
                getString(R.string.Oceania),
                getString(R.string.China)
        };
        ArrayAdapter<String> supportAdapter =
                new ArrayAdapter<String>(mainModel.mainActivity, R.layout.spinner_item, supportArray);
        supportAdapter.setDropDownViewResource(R.layout.spinner_item);
        supportSpinner.setAdapter(supportAdapter);
        sendLogButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty email only shows an alert and sends nothing; the OK button just
                        // dismisses it.
                        if (emailEditText.getText().toString().isEmpty()) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.email)
                                    .setMessage(R.string.email_mandatory)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                        else {

                            // Default address, kept when the position matches no case, for example
                            // -1 when nothing is selected.
                            String email = "info@vendor.example";
                            switch (supportSpinner.getSelectedItemPosition()) {
                                case 0 : {
                                    email = "info@vendor.example";
                                    break;
                                }
                                case 1 : {
                                    email = "italia@vendor.example";
                                    break;
                                }
                                case 2 : {
                                    email = "usa@vendor.example";
                                    break;
                                }
                                case 3 : {
                                    email = "oceania@vendor.example";
                                    break;
                                }
                                case 4 : {
                                    email = "china@vendor.example";
                                    break;
                                }
                            }
                            // Fourteen slots hold seven fields for each of two pedals: the pedal
                            // index times seven gives the base, so index 0 fills slots 0 to 6 and
                            // index 1 fills slots 7 to 13. Pedal indices must be 0 or 1, and the
                            // slots of an absent pedal stay null.
                            String[] arrayPedalData = new String[14];

                            for (DeviceItem pedal : mainModel.getPedals()) {
                                int index = pedal.getIndex() * 7;
                                arrayPedalData[index + 0] = pedal.deviceInformationService.serialNumber;
                                arrayPedalData[index + 1] = pedal.deviceInformationService.fwVersion;
                                arrayPedalData[index + 2] = pedal.deviceInformationService.hwVersion;
                                arrayPedalData[index + 3] = String.valueOf(pedal.srmService.batteryLevel);
                                arrayPedalData[index + 4] = String.valueOf(pedal.srmService.batteryVoltage);
                                arrayPedalData[index + 5] = Long.toString(pedal.srmService.lifetimeCounter);
                                arrayPedalData[index + 6] = String.valueOf(pedal.srmService.temperature);
                            }
                            RestAPI restAPI = new RestAPI();
                            // The request text is the user's comment, a newline, then pedalData;
                            // the returned thread is joined below before restAPI.response and
                            // restAPI.code are read.
                            Thread processThread = restAPI.requestSendLog(
                                    emailEditText.getText().toString(),
                                    email,
                                    commentEditText.getText().toString() + "\n" + pedalData,
                                    arrayPedalData,
                                    getActivity());
                            // The wait runs on its own thread so the UI stays responsive; response
                            // and code are read only after the request thread has ended, and the
                            // answer is shown on the UI thread. An interrupt is logged and the join
                            // repeated while the thread is alive.
                            sendLogButton.setEnabled(false);
                            new Thread(() -> {
                                while (processThread.isAlive()) {
                                    try {
                                        processThread.join();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                mainModel.mainActivity.runOnUiThread(() -> {
                                    // The button is re-enabled before the isAdded check, so it
                                    // comes back even if the fragment was detached meanwhile; the
                                    // steps after the check use getActivity and need an attached
                                    // fragment.
                                    sendLogButton.setEnabled(true);
                                    if (!isAdded()) return;
                                    String result = restAPI.response;
                                    // Only HTTP 201 Created counts as success; any other code
                                    // shows the response text in an overlay and enables its
                                    // button.
                                    if (restAPI.code == HttpURLConnection.HTTP_CREATED) {
                                        onBackPressed();
                                    } else {
                                        ImportantInfoFragment infoFragment = new ImportantInfoFragment();
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .add(R.id.overlayFragment, infoFragment)
                                                .commit();
                                        // commit only schedules the transaction, so these calls
                                        // can reach the overlay before its view exists.
                                        infoFragment.setActivityText(result);
                                        infoFragment.enableButton();
                                    }
                                });
                            }).start();
                        }
                    }
                }
        );
        return v;
    }
}
