/*
 * Builds one OpenRTB-style bid request as a JSONObject for a single interstitial video impression.
 * getRequestBody first collects screen, app, device, geo, network, hashed identifier and consent
 * values from helper classes. It then attaches empty child objects to the root and fills them
 * afterwards; the output still shows these later values because the root holds references to the
 * same child objects. WeltarenConfig.getRtbVersion() decides whether gdpr and consent sit directly
 * on regs and user or inside an ext object under them. A JSONException is reported through the
 * logger and the event listener instead of being thrown, so callers always get an object back,
 * which may be only partly filled.
 */
package com.weltaren.model;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.weltaren.Logger;
import com.weltaren.Weltaren;
import com.weltaren.WeltarenConfig;
import com.weltaren.WeltarenError;
import com.weltaren.util.AppInfo;
import com.weltaren.util.CacheDirResolver;
import com.weltaren.util.ClientPrefs;
import com.weltaren.util.GeoLocation;
import com.weltaren.util.HashUtils;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.PlayStoreUtils;
import com.weltaren.util.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no request state between calls: every field is a constant, and each getRequestBody call
 * builds a fresh JSON tree.
 */
public class OpenRTBRequest {
    //openRTB request params
    private final String[] videoMimeTypes = { "video/mp4", "video/3gpp", "video/mp2t", "video/webm", "video/matroska" };
    /**
     * Every entry is copied, in order, into video.protocols.
     */
    private final int[] protocolTypes = { 1, 2, 3, 4, 5, 6 };
    public static final int REQUEST_AD_TYPE_WELTAREN_VIDGET = 1;
    public static final int REQUEST_AD_TYPE_WELTAREN_PRO = 2;
    /**
     * Its single entry becomes the only value in video.delivery.
     */
    private final int[] deliveryTypes = { 3 };
    /**
     * These constants are the JSON field names. Several share a literal, such as "ext", "w", "h"
     * and "id", because the same name appears in different nested objects.
     */
    private final String extKey =  "ext";
    private final String appIdKey =  "appId";
    private final String weltarenAdTypeKey =  "weltarenAdType";
    private final String requestedOrientationKey =  "requestedOrientation";
    private final String requestedNonIncentVideoKey =  "requestedNonIncentVideo";
    private final String customParamsKey =  "customParams";
    private final String regsKey =  "regs";
    private final String regsExtKey =  "ext";
    private final String gdprKey =  "gdpr";
    private final String impKey =  "imp";
    private final String videoKey =  "video";
    private final String impWidthKey =  "w";
    private final String impHeightKey =  "h";
    private final String mimesKey =  "mimes";
    private final String deliveryKey =  "delivery";
    private final String playbackMethodKey =  "playbackmethod";
    private final String protocolsKey =  "protocols";
    private final String boxingAllowedKey =  "boxingallowed";
    private final String posKey =  "pos";
    private final String companionTypeKey =  "companiontype";
    private final String placementKey =  "placement";
    private final String playbackEndKey =  "playbackend";
    private final String displayManagerKey =  "displaymanager";
    private final String displayManagerVerKey =  "displaymanagerver";
    private final String instlKey =  "instl";
    private final String secureKey =  "secure";
    private final String appKey =  "app";
    private final String nameKey =  "name";
    private final String bundleKey =  "bundle";
    private final String domainKey =  "domain";
    private final String storeUrlKey =  "storeurl";
    private final String verKey =  "ver";
    private final String deviceKey =  "device";
    private final String uaKey =  "ua";
    private final String geoKey =  "geo";
    private final String latKey =  "lat";
    private final String lonKey =  "lon";
    private final String typeKey =  "type";
    private final String countryKey =  "country";
    private final String dntKey =  "dnt";
    private final String lmtKey =  "lmt";
    private final String deviceTypeKey =  "devicetype";
    private final String makeKey =  "make";
    private final String modelKey =  "model";
    private final String osKey =  "os";
    private final String osvKey =  "osv";
    private final String hwvKey =  "hwv";
    private final String heightKey =  "h";
    private final String widthKey =  "w";
    private final String ppiKey =  "ppi";
    private final String jsKey =  "js";
    private final String languageKey =  "language";
    private final String carrierKey =  "carrier";
    private final String connectionTypeKey =  "connectiontype";
    private final String didSha1Key =  "didsha1";
    private final String didMd5Key =  "didmd5";
    private final String dpidSha1Key =  "dpidsha1";
    private final String dpidMd5Key =  "dpidmd5";
    private final String macSha1Key =  "macsha1";
    private final String macMd5Key =  "macmd5";
    private final String ipKey =  "ip";
    private final String ifaKey =  "ifa";
    private final String testKey =  "test";
    private final String userKey =  "user";
    private final String idKey =  "id";
    private final String userExtKey =  "ext";
    private final String consentKey =  "consent";
    private final String userIdKey = "id";
    public static final String RTB_URL_TOKEN_PLACEHOLDER = "${TOKEN}";
    public static final String SPREFS_KEY_APP_TOKEN = "sprefs_key_app_token";


    /**
     * advertiserId fills both device.ifa and user.id. customParams goes under ext.customParams as
     * given. With Android's org.json, putting a null value removes the key, so a null appId,
     * customParams or a null helper result leaves that field out instead of writing JSON null.
     */
    public JSONObject getRequestBody( final Activity activity, String advertiserId, final String appId, JSONObject customParams,
                                      int requestAdType, String requestedOrientation, boolean requestedNonIncentVideo ) {
        JSONObject mainJO = new JSONObject(), extJO = new JSONObject(), regsJO = new JSONObject();
        JSONArray impJA = new JSONArray(), impCompanionTypeJA = new JSONArray();
        JSONObject appJO = new JSONObject(), deviceJO = new JSONObject(), userJO = new JSONObject(), impJO = new JSONObject(),
                videoJO = new JSONObject(), geoJO = new JSONObject();
        JSONArray mimes = new JSONArray(), delivery = new JSONArray(), playbackmethod = new JSONArray(), protocols = new JSONArray();

        // The one screen size is written twice, as the video impression's w/h and as the device's
        // w/h.
        Pair<Integer, Integer> screenSize = ScreenUtils.getScreenSize( activity );
        int w = screenSize.first;
        int h = screenSize.second;
        String ua = CacheDirResolver.getUserAgent( activity );
        // Latitude and longitude are boxed Doubles, so a null simply drops geo.lat or geo.lon. A
        // non-finite value would instead make put throw JSONException.
        Double lat = GeoLocation.getLatitude( activity );
        Double lon = GeoLocation.getLongitude( activity );
        int boxingallowed = 1;
        int pos = 7;
        int[] companiontypeArray = { 1, 3 };
        String displaymanagerver = Weltaren.getVersion();
        String appName = AppInfo.getAppLabel( activity );
        // The bundle is the foreground package name, while the domain is the app's own package
        // name. The store URL is built from the bundle, not from the domain.
        String appBundle = AppInfo.getForegroundPackageName( activity );
        String appDomain = AppInfo.getAppPackageName( activity );
        String appStoreurl = PlayStoreUtils.buildPlayStoreUrl( appBundle );
        String appVer = AppInfo.getVersionName( activity );
        int geoType = 1;
        String geoCountry = GeoLocation.getCountryCode( activity, 1 );
        int dnt = 1;
        int lmt = 1;
        // Picks devicetype 5 when the helper reports a tablet and 4 otherwise.
        int devicetype = CacheDirResolver.isTablet( activity ) ? 5 : 4;
        String make = CacheDirResolver.getManufacturer();
        String model = CacheDirResolver.getModel();
        String os ="Android";
        String osv = String.valueOf( Build.VERSION.RELEASE );
        // hwv repeats the model string, so device.model and device.hwv always match.
        String hwv = CacheDirResolver.getModel();
        int ppi = CacheDirResolver.getScreenPpi( activity );
        int js = 0;
        String language = CacheDirResolver.getLanguage( activity );
        String carrier = NetworkUtils.getOperatorName( activity );
        // Maps the helper's connection code to connectiontype: the code "1" gives 2, and any other
        // code gives 3.
        int connectiontype = NetworkUtils.getConnectionTypeCode( activity ).equals( "1" ) ? 2
                : 3;
        // Each raw identifier is fetched twice and sent both as a SHA-1 and as an MD5 hash. No raw
        // identifier is placed in the body.
        String didSha1 = HashUtils.sha1( CacheDirResolver.getDeviceId( activity ) );
        String didMd5 = HashUtils.md5( CacheDirResolver.getDeviceId( activity ) );
        String dpidSha1 = HashUtils.sha1( CacheDirResolver.getAndroidId( activity ) );
        String dpidMd5 = HashUtils.md5( CacheDirResolver.getAndroidId( activity ) );
        String macSha1 = HashUtils.sha1( CacheDirResolver.getMacAddress( activity ) );
        String macMd5 = HashUtils.md5( CacheDirResolver.getMacAddress( activity ) );
        int test = 0;
        String ip = NetworkUtils.getIpAddress( activity );
        int playbackend = 1;
        int placement = 5;

        try {
            // Children are linked before they are filled. This order is safe because JSONObject
            // keeps the reference, so every later put on extJO, deviceJO and the rest shows up
            // under the root.
            mainJO.put( extKey, extJO );
            mainJO.put( regsKey, regsJO );
            mainJO.put( impKey, impJA );
            mainJO.put( appKey, appJO );
            mainJO.put( deviceKey, deviceJO );
            mainJO.put( userKey, userJO );

            extJO.put( appIdKey, appId );
            extJO.put( weltarenAdTypeKey, requestAdType );
            // The orientation is sent only when it is non-null and non-empty; otherwise the key is
            // left out.
            if( !TextUtils.isEmpty( requestedOrientation ) ) {
                extJO.put( requestedOrientationKey, requestedOrientation );
            }
            // The flag is written only when true, so a false value leaves the key out rather than
            // sending false.
            if( requestedNonIncentVideo ) {
                extJO.put( requestedNonIncentVideoKey, requestedNonIncentVideo );
            }
            extJO.put( customParamsKey, customParams );

            // Consent is encoded as 1 or 0. For example, RTB version 2.5 with consent accepted
            // gives {"regs":{"ext":{"gdpr":1}}}, and version 3.0 gives {"regs":{"gdpr":1}}.
            int isGdprAccepted = ClientPrefs.isGdprAccepted( activity ) ? 1 : 0;
            if( WeltarenConfig.getRtbVersion() < 3.0 ) {
                JSONObject regsExtJO = new JSONObject();
                regsJO.put( regsExtKey, regsExtJO );
                regsExtJO.put( gdprKey, isGdprAccepted );
            } else {
                regsJO.put( gdprKey, isGdprAccepted );
            }

            //put single imp obj in imp array
            impJA.put( impJO );
            // The imp array always holds exactly one impression, which carries only a video
            // object.
            impJO.put( videoKey, videoJO );

            //fill video imp
            videoJO.put( mimesKey, mimes );
            videoJO.put( deliveryKey, delivery );
            videoJO.put( playbackMethodKey, playbackmethod );
            videoJO.put( protocolsKey, protocols );
            videoJO.put( companionTypeKey, impCompanionTypeJA );
            videoJO.put( boxingAllowedKey, boxingallowed );
            videoJO.put( impWidthKey, w );
            videoJO.put( impHeightKey, h );
            videoJO.put( posKey, pos );
            videoJO.put( placementKey, placement );
            videoJO.put( playbackEndKey, playbackend );
            // The companion types 1 and 3 are added after the array is already attached to
            // videoJO, which works for the same reference reason as above.
            for( int companionType : companiontypeArray ) {
                impCompanionTypeJA.put( companionType );
            }
            // Every impression is marked secure and interstitial, with the display manager version
            // taken from Weltaren.getVersion().
            impJO.put( secureKey, 1 );
            impJO.put( displayManagerKey, "weltaren" );
            impJO.put( displayManagerVerKey, displaymanagerver );
            impJO.put( instlKey, 1 );

            for( String m : videoMimeTypes ) {
                mimes.put( m );
            }
            for( int t : deliveryTypes ) {
                delivery.put( t );
            }

            // Exactly one playback method is sent, chosen only by requestedNonIncentVideo.
            if( requestedNonIncentVideo ) {
                playbackmethod.put( 1 ); //1 - Initiates on Page Load with Sound On
            } else {
                playbackmethod.put( 3 ); //3 - Initiates on Click with Sound On
            }

            for( int p : protocolTypes ) {
                protocols.put( p );
            }

            //app obj
            appJO.put( nameKey, appName );
            appJO.put( bundleKey, appBundle );
            appJO.put( domainKey, appDomain );
            appJO.put( storeUrlKey, appStoreurl );
            appJO.put( verKey, appVer );

            //fill device
            deviceJO.put( geoKey, geoJO );
            deviceJO.put( uaKey, ua );

            //fill geo
            geoJO.put( latKey, lat );
            geoJO.put( lonKey, lon );
            geoJO.put( typeKey, geoType );
            geoJO.put( countryKey, geoCountry );

            // dnt and lmt are fixed at 1 and do not depend on any input.
            deviceJO.put( dntKey, dnt );
            deviceJO.put( lmtKey, lmt );
            deviceJO.put( deviceTypeKey, devicetype );
            deviceJO.put( makeKey, make );
            deviceJO.put( modelKey, model );
            deviceJO.put( osKey, os );
            deviceJO.put( osvKey, osv );
            deviceJO.put( hwvKey, hwv );
            // These are the same w and h used for the video impression.
            deviceJO.put( heightKey, h );
            deviceJO.put( widthKey, w );
            deviceJO.put( ppiKey, ppi );
            deviceJO.put( jsKey, js );
            deviceJO.put( languageKey, language );
            deviceJO.put( carrierKey, carrier );
            deviceJO.put( connectionTypeKey, connectiontype );
            deviceJO.put( didSha1Key, didSha1 );
            deviceJO.put( didMd5Key, didMd5 );
            deviceJO.put( dpidSha1Key, dpidSha1);
            deviceJO.put( dpidMd5Key, dpidMd5 );
            deviceJO.put( macSha1Key, macSha1 );
            deviceJO.put( macMd5Key, macMd5 );
            deviceJO.put( ifaKey, advertiserId);

            // user.id repeats advertiserId, the same value as device.ifa.
            userJO.put( idKey, advertiserId );
            // This is the same version threshold as regs.gdpr: below 3.0 the consent string sits
            // in user.ext.consent, otherwise in user.consent.
            if( WeltarenConfig.getRtbVersion() < 3.0) {
                JSONObject userExt = new JSONObject();
                userJO.put( userExtKey, userExt );
                userExt.put( consentKey, ClientPrefs.getConsent( activity ) );
            } else {
                userJO.put( consentKey, ClientPrefs.getConsent( activity ) );
            }

            // test becomes 1 only when Weltaren.staging is set; otherwise it stays 0.
            if( Weltaren.staging ) {
                test = 1;
            }
            mainJO.put( testKey, test);

        } catch( JSONException e ) {
            // Any put that throws skips the remaining puts. The method still goes on to log and
            // return the partly built object, and the listener is notified only if one is
            // registered.
            Logger.logMessage( WeltarenError.CLIENT_ERROR_OPENRTB_REQUEST_BUILD_FAILED.name(), 1 );
            if( Weltaren.getEventListener() != null ) {
                Weltaren.getEventListener().onError( WeltarenError.CLIENT_ERROR_OPENRTB_REQUEST_BUILD_FAILED );
            }
        }

        // Logs the entire serialized request body, including the hashed identifiers.
        Logger.logMessage( "mainJO = " + mainJO.toString(), 0 );
        return mainJO;
    }
}
