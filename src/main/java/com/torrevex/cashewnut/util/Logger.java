/*
 * Writes info-level lines to the Android log under the tag "Cashew Log" only while the static
 * enabled flag is true; a non-empty tag argument becomes a bracketed prefix on the message.
 */
package com.torrevex.cashewnut.util;

import android.text.TextUtils;
import android.util.Log;

public final class Logger {

    public static boolean enabled = false;

    public static void disableLogging() {
        enabled = false;
    }

    public static void log(String log) {
        logWithTag(null, log);
    }

    public static void logWithTag(String tag, String log) {
        if (enabled) {
            Log.i("Cashew Log", (tag == null || TextUtils.isEmpty(tag)) ? log : "[" + tag + "] " + log);
        }
    }
}
