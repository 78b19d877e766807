package com.welnelio.yimresearch.database;

import android.content.Context;

/**
 * Loads the "card-provider" list (phone networks) from its mapped asset when constructed.
 */
public class CardProvider extends JsonDataParser {
    public CardProvider(Context context) {
        super(context, "card-provider");
    }
}
