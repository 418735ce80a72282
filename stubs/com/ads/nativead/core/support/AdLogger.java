/*
 * Stand-in for the native ad SDK's core, written from its callers: where the loader logs.
 */
package com.ads.nativead.core.support;

public interface AdLogger {
    void log(LogLevel level, String message, Throwable t);
}
