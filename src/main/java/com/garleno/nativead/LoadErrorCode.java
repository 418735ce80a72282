package com.garleno.nativead;

/**
 * The reason passed to onLoadFailed. NO_TOKEN is reported before any request is sent.
 */
public enum LoadErrorCode {
    OTHER,
    NETWORK_TIMEOUT,
    NETWORK_FAILED,
    NO_FILL,
    NO_TOKEN
}
