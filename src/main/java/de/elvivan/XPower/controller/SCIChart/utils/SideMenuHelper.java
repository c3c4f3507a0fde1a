package de.elvivan.XPower.controller.SCIChart.utils;

import com.scichart.charting.model.ChartModifierCollection;
import com.scichart.charting.modifiers.ChartModifierBase;
import com.scichart.charting.modifiers.IChartModifier;
import com.scichart.charting.visuals.SciChartSurface;

/**
 * Utility class to standardize adding of {@link IChartModifier} to chart surfaces
 */
class SideMenuHelper {
    /**
     * Attaches a {@link ChartModifierBase} to the {@link SciChartSurface}
     *
     * @param chartModifier Class of the chart modifier that is to be attached to the surface
     * @param surface       the surface to which the modifier is attached
     */
    public static void attachModifierToSurface(Class chartModifier, SciChartSurface surface) {
        // Get the ChartModifierCollection
        ChartModifierCollection modifiers = surface.getChartModifiers();
        // Only one modifier per exact class is kept, so calling this again reuses the attached
        // instance rather than stacking duplicates.
        IChartModifier modifier = getModifier(chartModifier, modifiers);
        if (modifier == null) { // modifier hasn't been added yet
            try {
                // The class needs an accessible no-argument constructor; if it has none, the error
                // is printed and nothing is attached.
                modifier = (IChartModifier) chartModifier.newInstance();
                // Attach it to the surface
                modifiers.add(modifier);
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // This also runs for a modifier that was already attached, so its handled-events flag is
        // set again on every call.
        if (modifier instanceof ChartModifierBase) {
            // Let the modifier receive and react to touch events even if some of them
            // have already been handled.
            ((ChartModifierBase) modifier).setReceiveHandledEvents(true);
        }
    }

    /**
     * Gets an existing instance of a {@link IChartModifier} that is already attached to a {@link ChartModifierCollection}if one exists
     * @param chartModifier Class of the chart modifier
     * @param modifiers Collection of the modifiers
     * @return the chart modifier if such exists, null otherwise
     */
    private static IChartModifier getModifier(Class chartModifier, ChartModifierCollection modifiers) {
        for (IChartModifier existingModifier : modifiers) {
            // The class must match exactly, so an instance of a subclass does not count as an
            // existing modifier.
            if (existingModifier.getClass() == chartModifier) {
                return existingModifier;
            }
        }

        return null;
    }
}
