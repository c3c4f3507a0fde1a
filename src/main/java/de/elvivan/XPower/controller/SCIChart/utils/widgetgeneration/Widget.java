/*
 * Describes an item that builds its own View for a Context and supplies its click listener; every
 * implementation must be Serializable.
 */
package de.elvivan.XPower.controller.SCIChart.utils.widgetgeneration;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public interface Widget extends Serializable {
    View createView(Context context);
    View.OnClickListener getOnClickListener();
}
