// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.charting.modifiers;

/** Base of chart modifiers. This stand-in keeps settings only; it handles no touch events. */
public abstract class ChartModifierBase implements IChartModifier {
    private boolean receiveHandledEvents;

    public void setReceiveHandledEvents(boolean receiveHandledEvents) {
        this.receiveHandledEvents = receiveHandledEvents;
    }
}
