/*
 * Shows the first page of the pedal installation flow, with a welcome message and a start button
 * that leads to the single or dual mode page. On screens below 650dp it compacts the layout before
 * the text is set. Back leaves the flow for the main pedal container.
 */
package de.elvivan.XPower.controller.Installation;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.R;
import de.elvivan.XPower.controller.PedalMainContainer;
import de.elvivan.XPower.helper.BaseFragment;
import de.elvivan.XPower.helper.Global;

public class Welcome extends BaseFragment{
    public static final String name = "Welcome";
    private final MainModel mainModel = MainModel.getInstance();
    private TextView editText;
    private Button nextButton;

    @Override
    public boolean onBackPressed() {
        Global.moveToFragment(Welcome.name, "Main", new PedalMainContainer(), true);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedal_installation_welcome, container, false);

        editText = view.findViewById(R.id.editText);

        int height = mainModel.mainActivity.getResources().getConfiguration().screenHeightDp;

        nextButton = view.findViewById(R.id.nextButton);
        ImageView imageView = view.findViewById(R.id.imageView);

        if (height < 650) {
            //Halve the top margin of the next button
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) nextButton.getLayoutParams();
            layout.topMargin = (int) (0.5*layout.topMargin);
            nextButton.setLayoutParams(layout);

            //Adjust height of picture
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Halving the height first and then setting a fixed top margin both act on the image's
            // layout params, so the smaller picture sits 100dp below its top edge.
            params.height = (int) (0.5*params.height);
            imageView.setLayoutParams(params);

            //Set top margin of picture to 100dp
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            final float scale = mainModel.mainActivity.getResources().getDisplayMetrics().density;
            // Converts 100dp to pixels and rounds: a density of 2.0 gives 200.5, truncated to 200
            // px, and a density of 2.625 gives 263.0, or 263 px.
            int pixels = (int) (100 * scale + 0.5f);
            marginParams.topMargin = pixels;
            imageView.setLayoutParams(marginParams);
        }


        Spanned htmlText = Html.fromHtml(getString(R.string.welcomeInstallation));
        editText.setText(htmlText);

        nextButton = view.findViewById(R.id.nextButton);
        Spanned text = Html.fromHtml(getString(R.string.lets_get_started));
        nextButton.setText(text);
        // Starting moves to SetSlave, which is the next page in the installation flow.
        nextButton.setOnClickListener((View view2) -> {
            Global.moveToFragment(Welcome.name, SetSlave.name, new SetSlave(), true);});

        return view;
    }
    @Override
    public String getName() {
        return name;
    }

}
