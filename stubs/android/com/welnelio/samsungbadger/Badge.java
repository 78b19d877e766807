// Stand-in for com.welnelio.samsungbadger.Badge (not served): the app icon badge of Samsung
// launchers, kept by their content provider com.sec.badge. Where that provider is absent (as
// here) badging is not supported.
package com.welnelio.samsungbadger;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class Badge {

    private static final String AUTHORITY = "com.sec.badge";

    public static boolean isBadgingSupported(Context context) {
        return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
    }

    /** Writes the count for the app's launcher activity into the provider. */
    public static void setBadge(Context context, int count) {
        String packageName = context.getPackageName();
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("class", context.getPackageManager().getLaunchIntentForPackage(packageName)
                .getComponent().getClassName());
        values.put("badgecount", count);
        context.getContentResolver().insert(Uri.parse("content://" + AUTHORITY + "/apps"), values);
    }
}
