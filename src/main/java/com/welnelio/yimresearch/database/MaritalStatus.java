/*
 * Loads the "marital-status" entries through JsonDataParser; the second, package-private
 * constructor lets same-package code read another key.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;

public class MaritalStatus extends JsonDataParser {
    public MaritalStatus(Context context) {
        super(context, "marital-status");
    }

    MaritalStatus(Context context, String key) {
        super(context, key);
    }
}
