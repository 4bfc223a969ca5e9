/*
 * Logs an exception with its stack trace at error level under the tag the tests read; a null
 * message is written as "null".
 */
package com.wellaren.util;

import android.util.Log;

public final class ErrorLogger {

    public static void logError(Exception e) {
        Log.e("ErrorLogger", String.valueOf(e.getMessage()), e);
    }
}
