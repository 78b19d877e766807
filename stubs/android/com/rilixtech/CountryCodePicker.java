// Stand-in for com.rilixtech.CountryCodePicker (not served): a TextView showing the chosen
// country's dial code; a click opens a list of a few countries to choose from. Thailand is chosen
// at first.
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class CountryCodePicker extends TextView {

    private static final String[][] COUNTRIES = {
            {"TH", "Thailand", "66"}, {"VN", "Vietnam", "84"}, {"ID", "Indonesia", "62"},
            {"LA", "Laos", "856"}, {"KH", "Cambodia", "855"}, {"MM", "Myanmar", "95"},
            {"MY", "Malaysia", "60"}, {"SG", "Singapore", "65"}, {"PH", "Philippines", "63"},
            {"JP", "Japan", "81"}
    };

    private int selected;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        show();
        setOnClickListener(v -> {
            String[] items = new String[COUNTRIES.length];
            for (int i = 0; i < COUNTRIES.length; i++) {
                items[i] = COUNTRIES[i][1] + " (+" + COUNTRIES[i][2] + ")";
            }
            new AlertDialog.Builder(getContext())
                    .setItems(items, (dialog, which) -> {
                        selected = which;
                        show();
                    })
                    .show();
        });
    }

    private void show() {
        setText(COUNTRIES[selected][0] + " +" + COUNTRIES[selected][2] + " \u25BE");
    }

    /** The dial code of the chosen country, digits only, e.g. "66". */
    public String getSelectedCountryCode() {
        return COUNTRIES[selected][2];
    }
}
