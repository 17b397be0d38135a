// Stand-in for the FancyShowCase library (me.toptas.fancyshowcase): told when a step's custom
// layout has been inflated into the overlay (not served).
package me.toptas.fancyshowcase;

import android.view.View;

public interface OnViewInflateListener {
    void onViewInflated(View view);
}
