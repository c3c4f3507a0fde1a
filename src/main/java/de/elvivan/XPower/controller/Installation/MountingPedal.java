/*
 * Shows the pedal mounting instructions as HTML-formatted text on a page with no buttons or
 * navigation of its own.
 */
package de.elvivan.XPower.controller.Installation;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.helper.BaseFragment;

public class MountingPedal extends BaseFragment {
    /**
     * Unlike the other installation pages, this name is private, so other classes can only get it
     * through getName.
     */
    private static final String name = "MountingPedal";
    private final MainModel mainModel = MainModel.getInstance();
    private TextView editText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_installation_mounting, container, false);

        editText = view.findViewById(R.id.editText);
        // Html.fromHtml turns the markup in the string resource into styled text for the view.
        Spanned htmlText = Html.fromHtml(getString(R.string.mounting_the_pedal));
        editText.setText(htmlText);
        return view;
    }

    @Override
    public String getName() {
        return name;
    }
}
