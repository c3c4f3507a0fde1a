package de.elvivan.XPower.controller.SCIChart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.scichart.extensions.builders.SciChartBuilder;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the chart fragments: inflates getLayoutId(), binds its views and lets the subclass set
 * up its chart with sciChartBuilder.
 */
public abstract class ExampleBaseFragment extends Fragment {

    protected SciChartBuilder sciChartBuilder;
    private Unbinder unbinder;

    protected abstract int getLayoutId();

    protected abstract void initExample();

    public boolean showDefaultModifiersInToolbar() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SciChartBuilder.init(requireContext());
        sciChartBuilder = SciChartBuilder.instance();
        View view = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        initExample();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
