/*
 * Stand-in for the native ad SDK's network core, written from its callers: GETs a tracking URL,
 * telling onFiring first.
 */
package com.ads.nativead.core.network;

import java.util.Map;

public class UrlNotifyTask extends JsonPostTask {
    public UrlNotifyTask(String url, Map<String, String> headers, int timeout) {
        super(url, null, headers, timeout);
    }

    @Override
    protected Object doInBackground(Void... params) {
        onFiring(url);
        return super.doInBackground(params);
    }

    protected void onFiring(String url) {
    }
}
