// Stand-in for the FancyShowCase library (me.toptas.fancyshowcase): shape of the mark drawn
// around the focused view (not served).
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE, ROUNDED_RECTANGLE
}
