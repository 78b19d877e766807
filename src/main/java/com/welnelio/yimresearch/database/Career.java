package com.welnelio.yimresearch.database;

import android.content.Context;

/**
 * Loads the "career" list from its mapped asset when constructed.
 */
public class Career extends JsonDataParser {
    public Career(Context context) {
        super(context, "career");
    }
}
