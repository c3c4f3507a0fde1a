/*
 * Collects the name of each constant of a given enum class into a list, in ordinal order as
 * EnumSet iterates, so the names can be used as plain strings.
 */
package de.elvivan.XPower.controller.SCIChart.utils;

import java.util.ArrayList;
import java.util.EnumSet;

class EnumUtils {
    public static ArrayList<String> getEnumValuesArray(Class<? extends Enum> enumClass) {
        EnumSet values = EnumSet.allOf(enumClass);
        ArrayList<String> enumValues = new ArrayList<>(values.size());

        for (Enum anEnum : (Iterable<Enum>) values) {
            enumValues.add(anEnum.name());
        }
        return enumValues;
    }
}
