/*
 * Asks the count endpoint how many offers an app can show and reports the number through a
 * WeltarenAdCountListener. An instance only gathers request settings through chained setters.
 * get() hands them to static methods that verify the app id with VerificationManager, build the
 * URL with AdRequestBuilder, fetch JSON through NetworkHelper and add offered packages not yet
 * installed to the server's figure. Each step runs in a callback, so the result arrives later,
 * never as a return value of get().
 */
package com.weltaren;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.weltaren.model.WeltarenAdType;
import com.weltaren.util.CacheDirResolver;
import com.weltaren.util.ClientPrefs;
import com.weltaren.util.ScreenUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeltarenAdCounter {

    /**
     * buildCountUrl maps 3 to "WELTAREN_PRO" and 7 to "VIDEO", and leaves the ad type null for 1
     * or any other value.
     */
    public static final int COUNT_TYPE_POPUP = 1;
    public static final int COUNT_TYPE_WELTAREN_PRO = 3;
    public static final int COUNT_TYPE_VIDGET = 7;

    private String appId;
    private String clientId;
    private Activity activity;
    private WeltarenAdCountListener listener;
    private Integer countType;

    private String customParams;
    private String usrStat;
    private String level;
    /**
     * Stays -1 until setUserAge is called, and is passed to the request builder as it stands.
     */
    private int userAge = -1;
    private String userGender;
    private WeltarenAdType adType;

    /**
     * Counts the offers of countType (COUNT_TYPE_POPUP, COUNT_TYPE_WELTAREN_PRO or
     * COUNT_TYPE_VIDGET) for appId; get() sends the count to the listener.
     */
    public WeltarenAdCounter(Activity parentActivity, String appId, int countType, WeltarenAdCountListener listener) {
        this.activity = parentActivity;
        this.appId = appId;
        this.countType = countType;
        this.listener = listener;
    }

    /**
     * The fields are read when get() runs, so every setter must be called first; the wrapper
     * forwards both callbacks to the constructor's listener.
     */
    public void get() {
        startCount(activity, countType, adType, appId, clientId, customParams, usrStat, level, userAge, userGender, new WeltarenAdCountListener() {
            @Override
            public void onError(WeltarenError error) {
                listener.onError(error);
            }

            @Override
            public void onCount(int count) {
                listener.onCount(count);
            }
        });
    }

    private static void startCount(final Activity parentActivity, final int countType, final WeltarenAdType adType, final String appId, final String clientId, final String customParams, final String usrStat, final String level, final int userAge, final String userGender, final WeltarenAdCountListener listener) {
        // A null listener is reported to the global event listener and stops the count, but only
        // while such a listener is set.
        if (null == listener && null != Weltaren.getEventListener()) {
            Weltaren.getEventListener().onError(WeltarenError.API_ERROR_INVALID_COUNT_LISTENER);
            return;
        }
        // Normalised once, and this same value is used both for verification and in the URL.
        final String finalAppId = ClientPrefs.normalizeAppId(appId);
        VerificationManager.verify(parentActivity, finalAppId, new SimpleCallback() {
            @Override
            public void onMessage(String advertiserId) {
                // ClientPrefs resolves the client id sent with the request from the activity and
                // the value given to setClientId.
                String passedClientId = ClientPrefs.getClientId(parentActivity, clientId);
                buildCountUrl(parentActivity, countType, adType, finalAppId, customParams, listener, advertiserId, passedClientId, usrStat, level, userAge, userGender);
            }

            @Override
            public void onDone() {
                listener.onError(WeltarenError.API_ERROR_INIT_FAILED);
            }
        });
    }

    private static void buildCountUrl(Activity activity, int countType, WeltarenAdType adType, String appId, String customParams, WeltarenAdCountListener listener, String advertiserId, String passedClientId, String usrStat, String level, int userAge, String userGender) {
        String adTypeString = null;
        switch (countType) {
            case COUNT_TYPE_WELTAREN_PRO:
                adTypeString = "WELTAREN_PRO";
                break;
            case COUNT_TYPE_VIDGET:
                adTypeString = "VIDEO";
                break;
        }
        // Starts from WeltarenConfig.countUrl and adds app, user and device fields; every count
        // request sets the advanced-count flag.
        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(activity, WeltarenConfig.countUrl);
        adRequestBuilder
                .setAdType(adTypeString)
                .setAppId(appId)
                .setClientId(passedClientId)
                .setCustomParams(customParams)
                .setUserStat(usrStat)
                .setLevel(level)
                .setAge(userAge)
                .setGender(userGender)
                .setAdvertiserId(advertiserId)
                .setDeviceDescription(CacheDirResolver.getDeviceDescription())
                .setManufacturer(CacheDirResolver.getManufacturer())
                .setScreenDimensions(ScreenUtils.getScreenSize(activity))
                .setMccMnc(CacheDirResolver.getMccMnc(activity))
                .setAdvancedCount(true);
        String finalURL = adRequestBuilder.build();
        Logger.logMessage("internalGetCountForAdType finalURL: " + finalURL, 0);
        requestCount(activity, finalURL, countType, listener);
    }

    private static void requestCount(final Activity parentActivity, final String url, final int countType, final WeltarenAdCountListener listener) {
        // A parsed count, or any error while parsing, goes to the per-request listener, while a
        // failed fetch goes only to the global event listener.
        NetworkHelper.fetchJsonAsync(parentActivity, url, new NetworkHelper.JsonResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int count = parseCount(parentActivity, json);
                    listener.onCount(count);
                } catch (Exception e) {
                    // Any exception, including one thrown by the listener's own onCount, becomes
                    // API_ERROR_SERVER.
                    listener.onError(WeltarenError.API_ERROR_SERVER);
                    Logger.logException(e, 0);
                }
            }

            // Adds offered packages that are not installed yet to the server's count.
            private int parseCount(Activity parentActivity, JSONObject json) throws JSONException {
                int countResult = 0;

                // getInt throws JSONException when "count" is missing or not a number, which
                // onSuccess reports as API_ERROR_SERVER.
                int count = json.getInt("count");
                countResult = count;

                Logger.logMessage("Count: Non app-install offers: " + count, 0);

                // The package list is optional: a missing "pkgNames" is logged and the server's
                // count is returned unchanged, and if reading fails partway, increments already
                // made are kept.
                try {
                    JSONArray offeredPkgNamesJA = json.getJSONArray("pkgNames");
                    // Read once and reused for every lookup in the loop.
                    List<PackageInfo> installedPackages = CacheDirResolver.getInstalledPackages(parentActivity);
                    // Example: count 4 and pkgNames a, b and c, with only b installed, gives 4 + 2
                    // = 6.
                    for (int i = 0; i < offeredPkgNamesJA.length(); i++) {
                        String offeredPackage = offeredPkgNamesJA.getString(i);
                        if (offeredPackage != null && !CacheDirResolver.isPackageInstalled(offeredPackage, installedPackages)) {
                            countResult++;
                        }
                    }
                } catch (JSONException je) {
                    Logger.logException(je, 0);
                }
                // The difference is the number of added app-install offers; 2 in the example
                // above.
                Logger.logMessage("Count: App-install offers: " + (countResult - count), 0);
                Logger.logMessage("Count: Total offers: " + countResult, 0);
                Logger.logMessage("Count: -- FINISH --", 0);

                return countResult;
            }

            @Override
            public void onError(Exception e) {
                Logger.logException(e, 0);
                if (Weltaren.getEventListener() != null)
                    Weltaren.getEventListener().onError(WeltarenError.API_ERROR_SERVER);
            }
        });

    }

    /**
     * Each setter returns this, so calls can be chained before get().
     */
    public WeltarenAdCounter setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public WeltarenAdCounter setCustomParams(String customParams) {
        this.customParams = customParams;
        return this;
    }

    public WeltarenAdCounter setUsrStat(String usrStat) {
        this.usrStat = usrStat;
        return this;
    }

    public WeltarenAdCounter setLevel(String level) {
        this.level = level;
        return this;
    }

    public WeltarenAdCounter setUserAge(int userAge) {
        this.userAge = userAge;
        return this;
    }

    public WeltarenAdCounter setUserGender(String userGender) {
        this.userGender = userGender;
        return this;
    }

    public WeltarenAdCounter setAdContentType(WeltarenAdType weltarenAdType) {
        this.adType = weltarenAdType;
        return this;
    }
}
