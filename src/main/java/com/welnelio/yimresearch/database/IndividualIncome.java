/*
 * Loads the "individual-income" entries through JsonDataParser; the second, package-private
 * constructor lets same-package code read another key.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;

public class IndividualIncome extends JsonDataParser {
    public IndividualIncome(Context context) {
        super(context, "individual-income");
    }

    IndividualIncome(Context context, String key) {
        super(context, key);
    }
}
