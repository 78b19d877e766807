// Stand-in for MPAndroidChart's ColorTemplate (MPAndroidChart is not served): two sets of slice
// colours, chosen for this stand-in.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static final int[] MATERIAL_COLORS = {
            Color.rgb(0, 150, 136), Color.rgb(255, 193, 7), Color.rgb(244, 67, 54), Color.rgb(63, 81, 181)
    };

    public static final int[] PASTEL_COLORS = {
            Color.rgb(174, 214, 241), Color.rgb(249, 231, 159), Color.rgb(213, 245, 227),
            Color.rgb(245, 183, 177), Color.rgb(215, 189, 226)
    };
}
