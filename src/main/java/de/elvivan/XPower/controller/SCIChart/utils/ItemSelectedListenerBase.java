package de.elvivan.XPower.controller.SCIChart.utils;

import android.widget.AdapterView;

/**
 * The {@link AdapterView.OnItemSelectedListener}Implementation base class to prevent re-writing same code
 */
abstract class ItemSelectedListenerBase implements AdapterView.OnItemSelectedListener {
    /**
     * Subclasses only have to implement onItemSelected, because clearing the selection is ignored
     * here.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
