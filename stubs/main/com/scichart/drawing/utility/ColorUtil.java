// Stand-in for SciChart (a commercial library not served by any registry), written
// only for the calls this app makes; it is not SciChart's code.
package com.scichart.drawing.utility;

/** Colour helpers. */
public final class ColorUtil {
    private ColorUtil() {
    }

    /** Packs 0-255 alpha, red, green and blue into an ARGB colour int. */
    public static int argb(int alpha, int red, int green, int blue) {
        return (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);
    }
}
