package de.elvivan.XPower.DFU;

import android.app.Activity;

import de.elvivan.XPower.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU library's service; a tap on its notification opens the app.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
