/*
 * Loads the "family-income" entries through JsonDataParser; the second, package-private
 * constructor lets same-package code read another key through this type.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;

public class FamilyIncome extends JsonDataParser {
    public FamilyIncome(Context context) {
        super(context, "family-income");
    }

    FamilyIncome(Context context, String key) {
        super(context, key);
    }
}
