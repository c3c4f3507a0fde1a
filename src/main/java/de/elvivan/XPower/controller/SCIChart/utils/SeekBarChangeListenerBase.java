package de.elvivan.XPower.controller.SCIChart.utils;

import android.widget.SeekBar;

/**
 * The {@link android.widget.SeekBar.OnSeekBarChangeListener} implementation base class to prevent re-writing same code
 */
abstract class SeekBarChangeListenerBase implements SeekBar.OnSeekBarChangeListener {
    /**
     * Only onProgressChanged is left to subclasses, so starting or ending a touch drag has no
     * effect.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
