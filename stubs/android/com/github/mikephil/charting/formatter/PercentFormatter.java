// Stand-in for MPAndroidChart's PercentFormatter (MPAndroidChart is not served): writes a value
// that is already a percentage with one decimal and a percent sign.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

public class PercentFormatter {

    public String getFormattedValue(float value) {
        return String.format(Locale.US, "%.1f %%", value);
    }
}
