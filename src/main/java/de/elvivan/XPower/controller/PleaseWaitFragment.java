/*
 * A waiting screen with an activity text and an optional percentage text, either of which can be
 * set before or after its view exists. Both setters move their work onto the main activity's UI
 * thread. Before the view is built they only store the text in fields, and onCreateView then
 * applies the stored values. The percentage view is shown once a percentage text has been set or
 * stored, and onResume hides it while the stored percentage is empty.
 */
package de.elvivan.XPower.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;

public class PleaseWaitFragment extends BaseFragment {
    public static final String name = "PleaseWait";

    private final MainModel mainModel = MainModel.getInstance();

    private TextView activityTextView;
    private TextView percentageTextView;

    private String activityText;
    private String percentageText;

    public PleaseWaitFragment() {
        activityText = "";
        percentageText = "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the view field is set here; while no percentage
        // text is stored, the percentage view stays hidden.
        if (percentageText.isEmpty()) {
            percentageTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.please_wait_fragment, container, false);
        activityTextView = view.findViewById(R.id.activityTextView);
        activityTextView.setText(activityText);
        percentageTextView = view.findViewById(R.id.percentageTextView);
        // Only a stored non-empty percentage is applied and made visible; otherwise the view keeps
        // its layout state until onResume.
        if (!percentageText.isEmpty()){
            percentageTextView.setText(percentageText);
            percentageTextView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Before onCreateView the text is only stored; the check runs on the UI thread so callers may
     * run on any thread.
     */
    public void setActivityText(String text) {
        mainModel.mainActivity.runOnUiThread(() -> {
            if (activityTextView == null) {
                activityText = text;
            } else {
                activityTextView.setText(text);
            }
        });
    }

    /**
     * Unlike setActivityText, the text is always stored as well, so a view created later still
     * shows it; when the view exists it is made visible even for an empty string.
     */
    public void setPercentageText(String text) {
        mainModel.mainActivity.runOnUiThread(() -> {
            percentageText = text;
            if (percentageTextView != null) {
                percentageTextView.setVisibility(View.VISIBLE);
                percentageTextView.setText(text);
            }
        });
    }

}
