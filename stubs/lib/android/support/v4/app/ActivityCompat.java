/*
 * Stand-in for the support library's ActivityCompat, which no registry here serves: only the
 * member the app calls, handed on to the platform.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Unlike the support library, this stub has no fallback to finish() below API 16.
     */
    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }
}
