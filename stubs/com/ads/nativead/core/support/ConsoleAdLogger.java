/*
 * Stand-in for the native ad SDK's core, written from its callers: logs to the system log.
 */
package com.ads.nativead.core.support;

import android.util.Log;

public class ConsoleAdLogger implements AdLogger {
    @Override
    public void log(LogLevel level, String message, Throwable t) {
        Log.println(level.priority, "NativeAd", t == null ? message : message + "\n" + Log.getStackTraceString(t));
    }
}
