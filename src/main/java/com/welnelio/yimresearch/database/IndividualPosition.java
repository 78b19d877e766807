/*
 * Loads the "position" entries through JsonDataParser; the second, package-private constructor
 * lets same-package code read another key.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;

public class IndividualPosition extends JsonDataParser {
    public IndividualPosition(Context context) {
        super(context, "position");
    }

    IndividualPosition(Context context, String key) {
        super(context, key);
    }
}
