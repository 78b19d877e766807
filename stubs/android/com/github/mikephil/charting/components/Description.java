// Stand-in for MPAndroidChart's Description (MPAndroidChart is not served): a text the PieChart
// stand-in draws in its bottom right corner.
package com.github.mikephil.charting.components;

public class Description {

    private String text = "";
    private float textSize = 8f;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** In dp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }
}
