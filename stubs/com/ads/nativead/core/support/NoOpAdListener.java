/*
 * Stand-in for the native ad SDK's core, written from its callers: a listener that does nothing.
 */
package com.ads.nativead.core.support;

import com.garleno.nativead.GarleNoAdLoader;
import com.garleno.nativead.LoadErrorCode;

public class NoOpAdListener implements AdLoadListener {
    @Override
    public void onLoaded(GarleNoAdLoader loader) {
    }

    @Override
    public void onLoadFailed(Exception e, LoadErrorCode errorCode) {
    }
}
