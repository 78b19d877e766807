// Stand-in for MPAndroidChart's Legend (MPAndroidChart is not served). The PieChart stand-in
// labels each slice itself and never draws a legend, so the switch the app turns off does nothing.
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
