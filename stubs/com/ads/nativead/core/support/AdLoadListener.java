/*
 * Stand-in for the native ad SDK's core, written from its callers: told when an ad has loaded or
 * failed to load.
 */
package com.ads.nativead.core.support;

import com.garleno.nativead.GarleNoAdLoader;
import com.garleno.nativead.LoadErrorCode;

public interface AdLoadListener {
    void onLoaded(GarleNoAdLoader loader);

    void onLoadFailed(Exception e, LoadErrorCode errorCode);
}
