package de.elvivan.XPower.helper;

public class Utility {
    public static final String SEPARATOR_DOT = "\\.";

    public static int versionIntFromString(String versionString, String separator) {
        // The separator is a regex, which is why SEPARATOR_DOT escapes the dot.
        String[] splitVersion = versionString.split(separator);
        int version = -1;
        // Only a version with exactly three parts gets encoded, and anything else returns -1. For
        // example, "2.10.5" becomes 210005. A part that is not a number throws
        // NumberFormatException.
        if(splitVersion.length == 3){
            version = Integer.parseInt( splitVersion[0] ) * 100000 +
                    Integer.parseInt( splitVersion[1] ) * 1000 +
                    Integer.parseInt( splitVersion[2] );
        }
        return version;
    }

    /**
     * Helper method to check if 2 SRM temperature compensation values are the same or in range.
     * @param mTemperatureReference1 the first temperature compensation value
     * @param mTemperatureReference2 the second temperature compensation value
     * @return true if they are the same or in range, false otherwise
     */
    public static boolean isSRMTemperatureCompensationInRange(int mTemperatureReference1, int mTemperatureReference2) {
        // The two values match if they differ by 10 or less; for example, 100 and 110 are in
        // range.
        int tolerance = 10;
        return Math.abs( mTemperatureReference1 - mTemperatureReference2 ) <= tolerance;
    }

    /**
     * Checks offset value if it's in residual range
     * @param offset SRM offset value
     * @return true if it's in range, false otherwise
     */
    public static boolean isSRMOffsetInRange(int offset) {
        int higher_bound = 1621;
        int lower_bound = 1379;
        // Both bounds are exclusive, so the valid offsets are 1380 to 1620.
        return offset > lower_bound && offset < higher_bound;
    }

}
