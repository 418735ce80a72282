/*
 * Builds a JSON ad request from device metadata and the app's package name, and posts it on the
 * AsyncTask thread pool. It parses the reply into a NativeAd and reports either success or a
 * LoadErrorCode through the current listener. The headers, parser and logger are static and shared
 * by every loader, while the listener and the loaded ad belong to each instance. Callers should
 * wait for onLoaded before calling getNativeAd or trackClick.
 */
package com.garleno.nativead;

import android.content.Context;
import android.os.AsyncTask;

import com.ads.nativead.core.support.AdLoadListener;
import com.ads.nativead.core.support.AdLogger;
import com.ads.nativead.core.support.ConsoleAdLogger;
import com.ads.nativead.core.support.LogLevel;
import com.ads.nativead.core.support.NoOpAdListener;
import com.ads.nativead.core.network.JsonPostTask;
import com.ads.nativead.core.network.UrlNotifyTask;
import com.mopub.common.ClientMetadata;

import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarleNoAdLoader {

    /**
     * Holds no state of its own, because parse uses only local variables, so all loaders can share
     * it.
     */
    private static final OnlineApiResponseParser parser = new OnlineApiResponseParser();

    /**
     * System.getProperty returns null when the property is unset, and that null then becomes the
     * header value.
     */
    private static final String userAgent = System.getProperty("http.agent");

    private static final Map<String, String> headers = new HashMap<>();
    /**
     * Click pings send no body, so they carry only the User-Agent and no Content-Type.
     */
    private static final Map<String, String> userAgentHeaders;

    /**
     * Static and volatile, so all loaders log through one instance that any thread can see.
     */
    private static volatile AdLogger logger;

    static {
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", userAgent);

        userAgentHeaders = new HashMap<>();
        userAgentHeaders.put("User-Agent", userAgent);

        logger = new ConsoleAdLogger();
    }

    /**
     * The no-op default lets callbacks fire before setListener is called without a null check.
     */
    private AdLoadListener listener = new NoOpAdListener();
    /**
     * Null until a load succeeds. A no-fill reply sets it back to null, while a parse exception
     * leaves the previous ad in place.
     */
    private NativeAd nativeAd;

    private Context context;

    /**
     * Initializes GarleNoAdLoader with context.
     *
     * @param context Android context.
     */
    public GarleNoAdLoader(Context context) {
        this.context = context;
    }

    /**
     * Sets GarleNoAdLoader's listener.
     *
     * @param listener A listener that to be notified on {@link NativeAd} load
     */
    public void setListener(AdLoadListener listener) {
        // Nothing guards against null here, so callers must pass a listener (clearListener swaps
        // in the no-op one).
        this.listener = listener;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Loads advertisement.
     *
     * @param accessToken an access token for the Online API server
     * @param adUnitId    id of the native ad unit, or null to use "native"
     */
    public void loadAd(String accessToken, String adUnitId) {
        // A null token fails at once on the calling thread with no network call. An empty string
        // still goes through.
        if (accessToken == null) {
            logger.log(LogLevel.ERROR, "Missing access token", null);
            listener.onLoadFailed(null, LoadErrorCode.NO_TOKEN);
            return;
        }

        try {
            JSONObject requestBody = buildRequestBody(accessToken, adUnitId);
            // Pretty-prints with a two-space indent. A JSONException from building or printing
            // lands in the catch below.
            String bodyRaw = requestBody.toString(2);

            // The endpoint comes from a system property when one is set, otherwise from the
            // built-in default.
            new JsonPostTask(System.getProperty("garleno.api.url", "https://onlineapi.garleno.com/online"), bodyRaw, headers, 5000) {
                @Override
                protected void onPostExecute(Object o) {
                    // The cast assumes the task's result is the response body as a String.
                    onResult((String) o);
                }

                protected void onResult(String response) {
                    try {
                        // There are three outcomes: an ad calls onLoaded with this loader, so the
                        // listener can call getNativeAd; null reports NO_FILL; and any exception,
                        // including a ClassCastException from the parser, reports OTHER.
                        nativeAd = parser.parse(response);

                        if (nativeAd != null) {
                            logger.log(LogLevel.INFO, "Native ad loaded: " + nativeAd.getTitle(), null);
                            listener.onLoaded(GarleNoAdLoader.this);

                        } else {
                            logger.log(LogLevel.WARN, "No fill from GarleNo network", null);
                            listener.onLoadFailed(null, LoadErrorCode.NO_FILL);
                        }

                    } catch (Exception e) {
                        logger.log(LogLevel.ERROR, "GarleNo ad failed loading", e);
                        listener.onLoadFailed(e, LoadErrorCode.OTHER);
                    }
                }

                @Override
                protected void onFailure(Exception e) {
                    // Runs the task's own failure handling before this loader logs and reports.
                    super.onFailure(e);

                    logger.log(LogLevel.ERROR, "GarleNo ad failed loading due to network", e);

                    // SocketTimeoutException extends InterruptedIOException, so socket timeouts
                    // map to NETWORK_TIMEOUT and every other failure maps to NETWORK_FAILED.
                    if (e instanceof InterruptedIOException) {
                        listener.onLoadFailed(e, LoadErrorCode.NETWORK_TIMEOUT);

                    } else {
                        listener.onLoadFailed(e, LoadErrorCode.NETWORK_FAILED);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (JSONException je) {
            logger.log(LogLevel.ERROR, "GarleNo ad failed due to response parsing", je);
            listener.onLoadFailed(je, LoadErrorCode.OTHER);
        }
    }

    /**
     * Needs a loaded ad, because a null nativeAd throws NullPointerException on the caller's
     * thread. The result is only logged and the listener is never told.
     */
    public void trackClick() {
        new UrlNotifyTask(nativeAd.clickUrl, userAgentHeaders, 5000) {
            @Override
            protected void onPostExecute(Object o) {
                onResult((String) o);
            }

            protected void onResult(String result) {
                logger.log(LogLevel.INFO, "GarleNo click notified", null);
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                logger.log(LogLevel.ERROR, "Failed notifying GarleNo click", e);
            }

            @Override
            protected void onFiring(String url) {
                super.onFiring(url);
                logger.log(LogLevel.DEBUG, "Firing click event: " + url, null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For example, a null id with size "1200x627" gives ad_unit_id "native_1200x627".
     */
    private JSONObject buildAdUnit(String adUnitId, String size) throws JSONException {
        JSONObject adUnit = new JSONObject();

        if (adUnitId == null) {
            adUnitId = "native";
        }

        adUnit.put("ad_unit_id", adUnitId + "_" + size);
        adUnit.put("ad_unit_type", "image");
        // The count is sent as the string "1", not as a number.
        adUnit.put("ad_unit_num", "1");

        JSONObject adProperties = new JSONObject();
        {
            adProperties.put("image_dimensions", size);
        }

        adUnit.put("ad_properties", adProperties);

        return adUnit;
    }

    private String getPackageName() {
        // The same package name is sent as both app_id and publisher_token.
        return context.getApplicationContext().getPackageName();
    }

    private JSONObject buildRequestBody(String accessToken, String adUnitId) throws JSONException {
        ClientMetadata clientMetadata = ClientMetadata.getInstance();
        // The ID can be null. Android's JSONObject.put removes the key for a null value, so gaid
        // is then left out.
        String advertisingId = clientMetadata.getDeviceId();
        if (advertisingId != null) {
            // For example, "ifa:abc" becomes "abc". With no ':' present, indexOf returns -1 and
            // the ID stays unchanged.
            advertisingId = stripIdPrefix(advertisingId);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token", accessToken);
        jsonObject.put("request_origin", "client");

        // Publisher info
        {
            String packageName = getPackageName();
            JSONObject pubInfo = new JSONObject();
            {
                pubInfo.put("app_id", packageName);
                pubInfo.put("publisher_token", packageName);
            }
            jsonObject.put("publisher_info", pubInfo);
        }

        // User info
        {
            JSONObject userInfo = new JSONObject();
            {
                userInfo.put("platform", "android");
                userInfo.put("os_version", clientMetadata.getDeviceOsVersion());
                userInfo.put("language", Locale.getDefault().getLanguage());
                userInfo.put("timezone", TimeZone.getDefault().getID());
            }
            jsonObject.put("user_info", userInfo);

            // User ID
            {
                JSONObject userId = new JSONObject();
                userId.put("gaid", advertisingId);
                // user_info was already added above, but the same object is stored there, so this
                // later put still shows up in the request.
                userInfo.put("user_id", userId);
            }
        }

        // Ad units
        {
            JSONArray adUnits = new JSONArray();
            // Only one size is requested, and it must match the size that OnlineApiResponseParser
            // looks up, so change both together.
            adUnits.put(buildAdUnit(adUnitId, "1200x627"));
            jsonObject.put("ad_units", adUnits);
        }

        return jsonObject;
    }

    /**
     * Clears listener. A load still in flight then reports to a no-op listener.
     */
    public void clearListener() {
        this.listener = new NoOpAdListener();
    }

    private String stripIdPrefix(final String advertisingId) {
        // Drops everything up to and including the first ':'
        return advertisingId.substring(advertisingId.indexOf(":") + 1);
    }

}
