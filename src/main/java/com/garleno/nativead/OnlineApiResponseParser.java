/*
 * Turns the server's JSON reply into a NativeAd. It collects every ad across all ad units, keyed
 * by image dimensions, and picks the "1200x627" entry. It then copies that entry's app info,
 * tracking URLs and creative image URL into a new NativeAd. A missing required key throws
 * JSONException, and a reply with no ad of that size returns null.
 */
package com.garleno.nativead;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OnlineApiResponseParser {

    public NativeAd parse(String onlineApiJson) throws JSONException {
        final JSONObject response = new JSONObject(onlineApiJson);
        final JSONArray adUnits = response.getJSONArray("ad_units");
        JSONObject ad = findAdByDimensions(adUnits);

        if (ad != null) {
            // The cast throws ClassCastException if app_info is not an object, and the loader
            // reports that as OTHER.
            JSONObject appInfo = (JSONObject) ad.get("app_info");
            String title = appInfo.getString("app_name");
            String description = appInfo.getString("app_description");
            String cta;

            // The assignment inside the condition runs only when app_cta is not JSON null. A null
            // or "" value falls back to "DOWNLOAD NOW!".
            if (appInfo.isNull("app_cta") || (cta = appInfo.getString("app_cta")).isEmpty()) {
                cta = "DOWNLOAD NOW!";
            }

            // Android's org.json getDouble also accepts numeric strings such as "4.5".
            double starRating = appInfo.getDouble("app_rating");
            String iconImageUrl = appInfo.getString("app_icon");
            String storeUrl = appInfo.getString("app_store_page");

            JSONObject trackingUrls = ad.getJSONObject("tracking_urls");
            String impressionUrl = trackingUrls.getString("impression_url");
            String clickUrl = trackingUrls.getString("click_url");

            JSONObject creatives = (JSONObject) ad.get("creatives");
            String bannerUrl = creatives.getString("image_url");

            NativeAd nativeAd = new NativeAd();
            nativeAd.title = title;
            nativeAd.description = description;
            nativeAd.cta = cta;
            nativeAd.starRating = starRating;
            nativeAd.iconUrl = iconImageUrl;
            nativeAd.bannerUrl = bannerUrl != null ? bannerUrl : iconImageUrl;
            nativeAd.storeUrl = storeUrl;
            nativeAd.impressionUrls = new ArrayList<>();
            // The list always holds exactly one impression URL.
            nativeAd.impressionUrls.add(impressionUrl);
            nativeAd.clickUrl = clickUrl;

            return nativeAd;
        }

        return null;
    }

    private JSONObject findAdByDimensions(JSONArray adUnits) throws JSONException {
        // A later ad with the same dimensions overwrites an earlier one, so the last match in
        // array order wins.
        Map<String, JSONObject> sizesMap = new HashMap<>(adUnits.length());

        for (int i = 0; i < adUnits.length(); i++) {
            JSONObject unit = (JSONObject) adUnits.get(i);
            JSONArray ads = unit.getJSONArray("ads");
            for (int j = 0; j < ads.length(); j++) {
                JSONObject ad = (JSONObject) ads.get(j);
                JSONObject creatives = (JSONObject) ad.get("creatives");
                // Every ad, whatever its size, must have creatives.image_dimensions, or the whole
                // parse throws.
                String dimensions = creatives.getString("image_dimensions");
                sizesMap.put(dimensions, ad);
            }
        }

        return sizesMap.get("1200x627");
    }

}
