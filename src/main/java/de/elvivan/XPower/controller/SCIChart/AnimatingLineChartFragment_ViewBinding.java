/*
 * Binds the view with id chart into the fragment's surface field and fails if that view is absent
 * or of another type. unbind clears the field and the held fragment, and a second call throws
 * IllegalStateException.
 */
package de.elvivan.XPower.controller.SCIChart;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.scichart.charting.visuals.SciChartSurface;

import de.elvivan.XPower.R;

public class AnimatingLineChartFragment_ViewBinding implements Unbinder {
  private AnimatingLineChartFragment target;

  public AnimatingLineChartFragment_ViewBinding(AnimatingLineChartFragment target, View source) {
    this.target = target;

    target.surface = Utils.findRequiredViewAsType(source, R.id.chart, "field 'surface'", SciChartSurface.class);
  }

  @Override
  public void unbind() {
    AnimatingLineChartFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.surface = null;
  }
}
