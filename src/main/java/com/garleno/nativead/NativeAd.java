package com.garleno.nativead;

import java.util.List;

/**
 * A native ad as OnlineApiResponseParser reads it from an Online API response.
 */
public class NativeAd {
    public String title;
    public String description;
    public String cta;
    public double starRating;
    public String iconUrl;
    public String bannerUrl;
    public String storeUrl;
    public List<String> impressionUrls;
    public String clickUrl;

    public String getTitle() {
        return title;
    }
}
