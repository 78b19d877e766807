/*
 * Loads the "province" entries through JsonDataParser; the package-private constructor accepts
 * another key.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;

public class Province extends JsonDataParser {
    public Province(Context context) {
        super(context, "province");
    }

    Province(Context context, String key) {
        super(context, key);
    }
}
