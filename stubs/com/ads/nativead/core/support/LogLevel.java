/*
 * Stand-in for the native ad SDK's core, written from its callers: log levels, each with the
 * android.util.Log priority it is written at.
 */
package com.ads.nativead.core.support;

import android.util.Log;

public enum LogLevel {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
