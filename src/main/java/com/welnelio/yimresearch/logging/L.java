package com.welnelio.yimresearch.logging;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Short names for logging and toasts: m logs, t shows a short toast, T a long one.
 */
public class L {
    private static final String TAG = "yimresearch";

    public static void m(String message) {
        Log.d(TAG, message);
    }

    public static void t(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void T(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
