/*
 * Loads the "gender" entries through JsonDataParser; the package-private constructor accepts
 * another key.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;

public class Gender extends JsonDataParser {
    public Gender(Context context) {
        super(context, "gender");
    }

    Gender(Context context, String key) {
        super(context, key);
    }
}
