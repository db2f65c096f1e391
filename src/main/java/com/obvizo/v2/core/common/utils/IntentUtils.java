/*
 * Adds FLAG_IMMUTABLE to PendingIntent flags on API 23 (M) and later, where that flag exists;
 * older releases get the flags unchanged.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {

    /**
     * The given flags, plus FLAG_IMMUTABLE where the platform has it.
     */
    public static int getPendingIntentFlags(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
