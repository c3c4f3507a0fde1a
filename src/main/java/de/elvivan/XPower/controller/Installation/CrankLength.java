/*
 * Installation step where the rider picks a crank length for each pedal from two spinners of fixed
 * values, and changes are written to the pedals through MainModel. The spinners are synced to the
 * pedals' stored lengths when the view is built and again whenever a crank-length-received
 * broadcast arrives. The independent switch decides whether one value goes to both pedals or each
 * spinner drives its own pedal. The dual-mode controls show only when the main pedal is not
 * single-sided and the slave pedal is connected. Next and back lead to the zero calibration and
 * slave setup steps.
 */
package de.elvivan.XPower.controller.Installation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.Views.MyToast;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CrankLength extends BaseFragment {
    public static final String name = "CrankLenght";
    private final MainModel mainModel = MainModel.getInstance();
    private Spinner leftCrankLengthSpinner, rightCrankLengthSpinner;
    private Button nextButton, backButton;
    private TextView editText;
    private Switch independentSwitch;
    private TextView rightCrankLengthTextView;
    private RelativeLayout leftCrankLengthLayout, dualModeLayout;
    /**
     * Re-reads the pedals' stored lengths after a pedal reports them, so the spinners and the
     * switch follow the device state rather than the last choice made on screen. Registered in
     * onCreateView and removed in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (Objects.requireNonNull(action)) {
                case "de.elvivan.ExactApp.model.DeviceItem.Crank_Length_Received":
                    setCrankLengthSpinner(rightCrankLengthSpinner);
                    setCrankLengthSpinner(leftCrankLengthSpinner);

                    if (!mainModel.mainPedal.isSingleSided() && mainModel.slavePedal.isConnected()) {
                        // Independent mode is turned on only when both pedals report different
                        // lengths; equal lengths are treated as one shared value.
                        independentSwitch.setChecked(mainModel.slavePedal.getCrankLength() != mainModel.mainPedal.getCrankLength());
                    } else {
                        independentSwitch.setChecked(false);
                    }
                    dualModeLayout.setVisibility(mainModel.mainPedal.isSingleSided() || !mainModel.slavePedal.isConnected() ? View.GONE : View.VISIBLE);


                    break;
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        Global.moveToFragment(name, "Welcome", new Welcome(), true);
        // Returning true marks the back press as handled once the welcome step has been requested.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_installation_cranklength, container, false);
        final ImageView imageView = view.findViewById(R.id.imageView);
        rightCrankLengthTextView = view.findViewById(R.id.rightCrankLengthTextView);

        // On screens shorter than 650 dp the illustration height is halved, for example 400 px
        // becomes 200 px.
        if (mainModel.mainActivity.getResources().getConfiguration().screenHeightDp < 650) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = (int) (layoutParams.height * 0.5);
            imageView.setLayoutParams(layoutParams);
        }

        this.editText = view.findViewById(R.id.editText);
        Spanned text = Html.fromHtml(getString(R.string.setCrankLength));
        editText.setText(text);

        this.nextButton = view.findViewById(R.id.nextButton);
        text = Html.fromHtml(getString(R.string.next));
        nextButton.setText(text);
        nextButton.setOnClickListener(v -> Global.moveToFragment(name, "ZeroCalibration", new ZeroCalibration(), true));

        this.backButton = view.findViewById(R.id.backButton);
        text = Html.fromHtml(getString(R.string.back));
        backButton.setText(text);
        backButton.setOnClickListener(view1 -> Global.moveToFragment(name, "SetSlave", new SetSlave(), true));

        independentSwitch = view.findViewById(R.id.independentSwitch);
        // The listener reads leftCrankLengthSpinner and leftCrankLengthLayout, which are assigned
        // further down; the first programmatic setChecked call at the end of this method comes
        // after those assignments.
        independentSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
            leftCrankLengthSpinner.setEnabled(checked);
            leftCrankLengthSpinner.setVisibility(checked ? View.VISIBLE : View.GONE);
            leftCrankLengthLayout.setVisibility(!checked ? View.GONE : View.VISIBLE);
            // Turning independence off copies the right spinner's value to the slave pedal so both
            // pedals share one length; for example, a right spinner showing "172.5" writes 172.5
            // to the slave.
            if (!checked) {
                double value = Double.parseDouble((String) rightCrankLengthSpinner.getSelectedItem());
                mainModel.slavePedal.set_Crank_Length(value);
                rightCrankLengthTextView.setText(mainModel.mainActivity.getResources().getString(R.string.crank_length));

            } else {
                rightCrankLengthTextView.setText(mainModel.mainActivity.getResources().getString(R.string.right_crank_length));
            }

        });

        // The right spinner field must be assigned before either setup call, because
        // setupCrankLengthSpinner tells the spinners apart by comparing against this field;
        // without it both spinners would map to pedal index 1.
        rightCrankLengthSpinner = view.findViewById(R.id.crankLengthSpinnerRight);
        setupCrankLengthSpinner(rightCrankLengthSpinner);

        leftCrankLengthSpinner = view.findViewById(R.id.crankLengthSpinnerLeft);
        setupCrankLengthSpinner(leftCrankLengthSpinner);

        // The left spinner starts disabled and hidden here because CompoundButton calls its
        // listener only when the checked state actually changes, so setChecked(false) below would
        // not hide it.
        leftCrankLengthSpinner.setEnabled(false);
        leftCrankLengthLayout = view.findViewById(R.id.leftCrankLengthLayout);
        leftCrankLengthLayout.setVisibility(View.GONE);

        final IntentFilter intentFilter = new IntentFilter("de.elvivan.ExactApp.model.DeviceItem.Crank_Length_Received");
        mainModel.localBroadcastManager.registerReceiver(mReceiver,  intentFilter);


        // This is the same rule as in the receiver: independent mode is preselected only when both
        // pedals are present and their stored lengths differ.
        if (!mainModel.mainPedal.isSingleSided() && mainModel.slavePedal.isConnected()) {
            independentSwitch.setChecked(mainModel.slavePedal.getCrankLength() != mainModel.mainPedal.getCrankLength());
        } else {
            independentSwitch.setChecked(false);
        }

        dualModeLayout = view.findViewById(R.id.dualModeLayout);
        dualModeLayout.setVisibility( mainModel.mainPedal.isSingleSided() || !mainModel.slavePedal.isConnected() ? View.GONE: View.VISIBLE );

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so broadcasts no longer reach this
        // fragment's views.
        mainModel.localBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Fills a spinner with the allowed lengths, selects the stored one, and installs the listener
     * that writes a new choice to the matching pedal.
     */
    private void setupCrankLengthSpinner(final Spinner crankLengthSpinner) {
        // The right spinner maps to pedal index 0 and any other spinner to index 1.
        final int pedalNumberForCrankLenght = !crankLengthSpinner.equals(rightCrankLengthSpinner) ? 1 : 0;
        //Adapter Crank lenght write
        final List<String> list = new ArrayList<>();
        // Produces 65 strings from "75.0" to "235.0" in steps of 2.5. Because 2.5 is exact in
        // binary, the running double hits every value exactly, and Double.toString yields the ".0"
        // and ".5" forms that the lookups compare against.
        for (double y = 75; y <= 235; y+=2.5) {
            list.add(Double.toString(y));
        }

        final MyAdapter crankAdapter = new MyAdapter(crankLengthSpinner, mainModel.mainActivity, R.layout.spinnertext, list);
        crankAdapter.setDropDownViewResource(R.layout.spinner_textview_align);
        crankLengthSpinner.setAdapter(crankAdapter);
        setCrankLengthSpinner(crankLengthSpinner);

        // The drop-down width is given in pixels.
        crankLengthSpinner.setDropDownWidth(75);



        //Adapter Crank lenght read
        final ArrayAdapter myCranks = (ArrayAdapter) crankLengthSpinner.getAdapter();

        int storedPosition;
        storedPosition = myCranks.getPosition(Double.toString((double)mainModel.getPedal(pedalNumberForCrankLenght).getCrankLength() / 10 ));
        storedPosition = storedPosition == -1 ?myCranks.getPosition( Integer.toString(mainModel.getPedal(pedalNumberForCrankLenght).getCrankLength() / 10)) : storedPosition;



        crankLengthSpinner.setEnabled(true);
        crankLengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final double selectedCranLength = Double.parseDouble((String) crankLengthSpinner.getSelectedItem());

                // The listener also fires on programmatic setSelection calls. This comparison
                // skips the write when the selection already equals the stored value, for example
                // a stored 1725 against "172.5".
                if (mainModel.getPedal(pedalNumberForCrankLenght).getCrankLength() / 10.0 != selectedCranLength) {
                    // Nothing is written until the pedal has reported its length, so a default
                    // selection made before that report is not pushed to the device.
                    if (mainModel.getPedal(pedalNumberForCrankLenght).getIsCrankLengthReceived()) {
                        if (mainModel.getPedal(pedalNumberForCrankLenght).isConnected()) {
                            // In shared mode a single-sided pedal gets the value alone, while with
                            // a connected slave both the slave and this spinner's pedal get it.
                            // Independent mode writes only the spinner's own pedal.
                            if (!independentSwitch.isChecked()) {

                                if(mainModel.getPedal(pedalNumberForCrankLenght).isSingleSided()) {
                                    mainModel.getPedal(pedalNumberForCrankLenght).set_Crank_Length(selectedCranLength);
                                }

                                if(mainModel.slavePedal.isConnected()) {
                                    mainModel.slavePedal.set_Crank_Length(selectedCranLength);
                                    mainModel.getPedal(pedalNumberForCrankLenght).set_Crank_Length(selectedCranLength);
                                }

                            } else {
                                mainModel.getPedal(pedalNumberForCrankLenght).set_Crank_Length(selectedCranLength);

                            }
                        } else {
                            // For a disconnected pedal a toast is shown and the spinner snaps back
                            // to the stored value; that setSelection then passes the equality
                            // check above without writing.
                            MyToast.makeText(mainModel.mainActivity.getBaseContext(), R.string.both_pedals_connected, Toast.LENGTH_LONG).show();
                            setCrankLengthSpinner(crankLengthSpinner);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Selects the entry for the stored length, which is kept as ten times the listed value: 1725
     * becomes 172.5 and matches "172.5". If that text is absent it tries the integer quotient
     * text, for example "172"; when neither matches, the position passed on is -1.
     */
    private void setCrankLengthSpinner(Spinner crankLengthSpinner) {
        final int pedalNumberForCrankLenght = !crankLengthSpinner.equals(rightCrankLengthSpinner) ? 1 : 0;

        final ArrayAdapter myCranks = (ArrayAdapter) crankLengthSpinner.getAdapter();

        int storedPosition;
        storedPosition =  myCranks.getPosition(Double.toString((double)mainModel.getPedal(pedalNumberForCrankLenght).getCrankLength() / 10 ));
        storedPosition =  storedPosition == -1 ? myCranks.getPosition( Integer.toString(mainModel.getPedal(pedalNumberForCrankLenght).getCrankLength() / 10))  : storedPosition;
        crankLengthSpinner.setSelection(storedPosition);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Array adapter whose drop-down rows highlight the spinner's currently selected entry, using
     * the fragment's resources for colours.
     */
    class MyAdapter extends ArrayAdapter<String> {
        //handles colour for actually selected spinner item in dropdown view
        private final List<String> items;
        private final Spinner crankLengthSpinner;

        MyAdapter(Spinner crankspinner, Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            crankLengthSpinner = crankspinner;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // Inflates a fresh row on every call instead of reusing convertView, so each row
            // starts from the layout's default colours and only the selected one is recoloured.
            final LayoutInflater inflater = LayoutInflater.from(mainModel.mainActivity);
            final View myView = inflater.inflate(R.layout.spinner_textview_align, null);
            final TextView textItem = myView.findViewById(R.id.spinnertext1);
            String item = items.get(position);
            textItem.setText(item);

            if (position == crankLengthSpinner.getSelectedItemPosition()) {
                // Resources.getColor(int, Theme) exists from API 23 (M) onward; older releases use
                // the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    myView.setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
                    textItem.setTextColor(getResources().getColor(R.color.white, null));
                } else {
                    myView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    textItem.setTextColor(getResources().getColor(R.color.white));
                }
            }
            return myView;
        }
    }
}
