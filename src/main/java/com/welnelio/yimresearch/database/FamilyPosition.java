/*
 * Both constructors are package-private, so only same-package code can load "family-position" or
 * another key through this type.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;

public class FamilyPosition extends JsonDataParser {
    FamilyPosition(Context context) {
        super(context, "family-position");
    }

    FamilyPosition(Context context, String key) {
        super(context, key);
    }
}
