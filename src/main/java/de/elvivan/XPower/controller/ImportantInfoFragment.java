/*
 * Shows a message text and, optionally, an OK button that removes this fragment from the activity.
 * Callers may set the text or enable the button before the view exists. In that case the values
 * are kept in fields and applied in onCreateView; after the view exists, they change the widgets
 * directly.
 */
package de.elvivan.XPower.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;

public class ImportantInfoFragment extends BaseFragment {

    public static final String name = "ImportantInfo";
    private final MainModel mainModel = MainModel.getInstance();
    private TextView activityTextView;
    private Button button;
    /**
     * Pending values that are applied only when onCreateView runs.
     */
    private String activityText = "";
    private boolean enableButton = false;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.important_info_fragment, container, false);
        activityTextView = root.findViewById(R.id.activityTextView);
        activityTextView.setText(activityText);

        button = root.findViewById(R.id.okButton);
        // The button stays hidden unless enableButton was called before the view was created.
        if (!enableButton) {
            button.setVisibility(View.GONE);
        }
        // OK removes this fragment through the activity's support fragment manager.
        button.setOnClickListener(v -> getActivity().getSupportFragmentManager().beginTransaction().remove(ImportantInfoFragment.this).commit());
        return root;
    }

    /**
     * Before the view exists it only records the request; afterwards it shows the button directly.
     */
    public void enableButton() {
        if (button == null)
            enableButton = true;
        else
            button.setVisibility(View.VISIBLE);
    }

    /**
     * After the view exists, the text is posted to the UI thread, so this can be called from a
     * background thread; the stored activityText is not updated then.
     */
    public void setActivityText(String text) {
        if (activityTextView == null)
            activityText = text;
        else {
            mainModel.mainActivity.runOnUiThread(() -> activityTextView.setText(text));
        }
    }

    @Override
    public String getName() {
        return name;
    }
}
