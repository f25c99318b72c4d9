package com.weltaren;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WeltarenConfig {

    /**
     * The system properties weltaren.sdkBaseUrl, weltaren.customApiUrl and weltaren.rtbBidUrl point
     * the three hosts elsewhere (a stand-in server on this machine); they are read when the class
     * loads, so they must be set before it is first used. Unset, the SDK's own hosts stay.
     */
    static String sdkBaseUrl = System.getProperty("weltaren.sdkBaseUrl", "https://assets.vendor.example/SDK/");

    /**
     * Same URL as production, so the staging flag does not change where the config comes from.
     */
    private static String stagingAssetsListUrl = sdkBaseUrl + "android_assets_list.json";
    private static String assetsListUrl = sdkBaseUrl + "android_assets_list.json";

    public static final AtomicReference<String> configFileName = new AtomicReference<String>("weltaren.xml");

    /**
     * getRtbBidUrl returns this template with ${TOKEN} still in it.
     */
    private static String customApiUrl = System.getProperty("weltaren.customApiUrl", ""), rtbBidUrlTemplate = System.getProperty("weltaren.rtbBidUrl", "https://ev.lb.rtb.vendor.example/bid/${TOKEN}");

    /**
     * These start empty, and their getters return them as stored.
     */
    private static String rtbImpressionUrl = "", rtbBaseUrl = "", rtbAdUrl = "", rtbSdkUrl = "", rtbCountUrl = "", rtbPointsUrl = "", rtbClickUrl = "";

    private static double rtbVersion = 0.0;

    private static List<String> categoryList = null;
    private static HashMap<Integer, String> categoryMap = null;

    /**
     * Built once when the class loads, so Weltaren.staging and customApiUrl must be set before
     * WeltarenConfig is first used; later changes have no effect. Each URL takes the app id and
     * client id in that order.
     */
    public static String carouselUrl = getBaseUrl() + "getCarousel?aid=%s&cid=%s";
    public static String mobileUrl = getBaseUrl() + "mobile?aid=%s&cid=%s";
    public static String singleOfferUrl = getBaseUrl() + "getNSingleOffer?aid=%s&cid=%s";
    public static String nonIncentSingleUrl = getBaseUrl() + "getNonIncentSingle?aid=%s&cid=%s";
    public static String sponsorUrl = getBaseUrl() + "getNSponsor?aid=%s&cid=%s";
    public static String countUrl = getBaseUrl() + "count?aid=%s&cid=%s";
    public static String closeOfferUrl = getBaseUrl() + "closeOffer?aid=%s&cid=%s";
    public static String pointsUrl = getBaseUrl() + "getPoints?aid=%s&cid=%s";
    public static String impReportUrl = getBaseUrl() + "impReport?aid=%s&cid=%s";


    public static String getRtbBaseUrl() {
        return rtbBaseUrl;
    }

    public static String getRtbSdkUrl() {
        return rtbSdkUrl;
    }

    public static String getRtbCountUrl() {
        return rtbCountUrl;
    }

    public static double getRtbVersion() {
        return rtbVersion;
    }

    public static String getRtbPointsUrl() {
        return rtbPointsUrl;
    }

    public static String getRtbAdUrl() {
        return rtbAdUrl;
    }

    public static String getRtbBidUrl() {
        return rtbBidUrlTemplate;
    }

    public static String getRtbClickUrl() {
        return rtbClickUrl;
    }

    /**
     * Ends in "/"; the localisation path follows.
     */
    public static String getLocalisationBaseUrl() {
        return sdkBaseUrl + "localisation/";
    }

    /**
     * Report URLs append a path ("/wrongApkPkg?...") or a query ("?sessionId=...").
     */
    public static String getErrorBaseUrl() {
        return getBaseUrl() + "error";
    }

    /**
     * Ends in "?"; the query follows.
     */
    public static String getServerErrorBaseUrl() {
        return getBaseUrl() + "serverError?";
    }

    /**
     * The support page; ends in "?", the app id and client id follow.
     */
    public static String getAppBaseUrl() {
        return getBaseUrl() + "support?";
    }

    public static String getMobileUrl() {
        return mobileUrl;
    }

    public static String getCarouselUrl() {
        return carouselUrl;
    }

    private static String getBaseUrl() {
        if (TextUtils.isEmpty(customApiUrl)) {
            if (Weltaren.staging) {
                return "https://dev-api.vendor.example/TAS/v1/offers/";
            } else {
                return "https://api.vendor.example/TAS/v1/offers/";
            }
        } else {
            return customApiUrl;
        }
    }

    /**
     * Only "rtb_version" is read from the response. If it is missing, onConfigError is called
     * instead of onConfigLoaded.
     */
    public static void fetchConfig(final Context context, final String appId, final ConfigListener configListener) {
        String configUrl = buildConfigUrl(new Pair<String, String>("appId", appId));
        Logger.logMessage("config_url: " +configUrl, 0);

        NetworkHelper.fetchJsonAsync(context, configUrl, new NetworkHelper.JsonResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    rtbVersion = json.getDouble("rtb_version");
                    configListener.onConfigLoaded();
                } catch (JSONException e) {
                    configListener.onConfigError(e);
                    Logger.logException(e, 0);
                }
            }

            @Override
            public void onError(Exception e) {
                configListener.onConfigError(e);
                Logger.logException(e, 0);
            }
        });
    }

    /**
     * Returns "" when no map is loaded and null when the key is absent.
     */
    public static String getCategoryName(int categoryKey) {
        if (categoryMap == null) {
            Logger.logMessage("Failed to get app category from map.", 0);
            return "";
        } else {
            return categoryMap.get(Integer.valueOf(categoryKey));
        }
    }

    /**
     * The pairs are not used; the URL is the assets list URL as is.
     */
    private static String buildConfigUrl(Pair<String,String>...nameValuePairs) {
        return Weltaren.staging ? stagingAssetsListUrl : assetsListUrl;
    }

    public interface ConfigListener {
        void onConfigLoaded();

        void onConfigError(Exception error);
    }
}
