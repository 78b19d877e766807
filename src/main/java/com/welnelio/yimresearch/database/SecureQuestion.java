/*
 * Both constructors are package-private, so only same-package code can load "secure-question" or
 * another key through this type.
 */
package com.welnelio.yimresearch.database;

import android.content.Context;

public class SecureQuestion extends JsonDataParser {
    SecureQuestion(Context context) {
        super(context, "secure-question");
    }

    SecureQuestion(Context context, String key) {
        super(context, key);
    }
}
