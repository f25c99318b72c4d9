/*
 * Collects ad request parameters through chained setters and turns them into one URL string in
 * build(). The constructor's format string supplies the start of the URL with the app and client
 * ids. build() then appends "&key=value" pairs in a fixed order. It reads OS version, emulator
 * state, location, carrier, connection type and language live on every call, and takes the rest
 * from fields the setters filled. Optional values are left out while they are null or empty,
 * false, or -1. build() clears no fields, so building again repeats the same values.
 */
package com.weltaren;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.net.URLEncoder;

import com.weltaren.util.CacheDirResolver;
import com.weltaren.util.GeoLocation;
import com.weltaren.util.NetworkUtils;

public class AdRequestBuilder
{
    /**
     * Passed to String.format with exactly two arguments, the encoded app id and client id. A
     * third conversion in it makes build() throw MissingFormatArgumentException. Extra arguments
     * are ignored, so a format with fewer placeholders drops ids silently.
     */
    private String baseUrlFormat;
    private Context context;
    private String appId;
    private String clientId;
    private String osVersion;
    private String adType;
    private String customParams;
    /**
     * Like adId, exposureType and exposureTime, -1 means "not set" and keeps the parameter out of
     * the URL, so -1 itself can never be sent.
     */
    private int age;
    private String gender;
    private String advertiserId;
    private String hashValue;
	private Pair<Integer, Integer> screenDimensions;
	private Pair<Integer, Integer> mccMnc;
	private boolean advancedCount;
	private String requestedOrientation;
	private boolean nonIncentVideo;
	private String userStat;
	private String level;
	/**
	 * Sent as its ordinal plus one, so the first constant becomes stageText=1.
	 */
	private StageText stage;
	private int adId;
	private boolean preCached;
    private String manufacturer;
    private String deviceDescription;
    private String viewedAds;
    private String notViewedAds;
    private int exposureType;
    private long exposureTime;

    public AdRequestBuilder(final Context context, final String baseUrlFormat)
    {
        this.context = context;
        this.baseUrlFormat = baseUrlFormat;
        resetDefaults();
    }

    /**
     * Called only from the constructor. The ids start as the text "null" because build() passes
     * them straight to URLEncoder.encode, which throws NullPointerException on null; unset ids are
     * therefore sent literally as "null".
     */
    private void resetDefaults()
    {
        appId = "null";
        clientId = "null";
        adId = -1;
        advancedCount = false;
        preCached = false;
        nonIncentVideo = false;
        exposureType = -1;
        age = -1;
        exposureTime = -1;
    }
    
    public String build()
    {
        StringBuilder builder = new StringBuilder();
        // The one-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into '+'. For example, appId "my app" is inserted as "my+app".
        builder.append(String.format(baseUrlFormat, URLEncoder.encode(appId), URLEncoder.encode(clientId)));
        builder.append(String.format("&sdkVer=%s", URLEncoder.encode(Weltaren.versionInfo)));

        // Read fresh on each build rather than through a setter, so it always reflects the running
        // device.
        osVersion = String.valueOf(Build.VERSION.RELEASE);
        builder.append(String.format("&osv=%s", URLEncoder.encode(osVersion)));
        
        String isEmulator = CacheDirResolver.isEmulator() ? "true" : "false";
        builder.append(String.format("&isEmulator=%s", URLEncoder.encode(isEmulator)));

        // Longitude and latitude
        String geoLongitude = String.valueOf(GeoLocation.getLongitude(context));
        String geoLatitude = String.valueOf(GeoLocation.getLatitude(context));
		// Without a location String.valueOf gives "null"; that, and both values zero, leave the
		// coordinates out.
		if(!"null".equals(geoLongitude) && !"null".equals(geoLatitude) && !(geoLatitude.equals("0.0") && geoLongitude.equals("0.0")))
		{
            builder.append(String.format("&longitude=%s", URLEncoder.encode(geoLongitude)));
            builder.append(String.format("&latitude=%s", URLEncoder.encode(geoLatitude)));
        }

        // Carrier Name
        String networkOperator = NetworkUtils.getOperatorName(context);
        // A null or empty result from the helper omits the parameter rather than sending an empty
        // value.
        if(!TextUtils.isEmpty(networkOperator))
        {
        	builder.append(String.format("&carrier=%s", URLEncoder.encode(networkOperator)));
        }

        // Internet connection type
        String isWifi = NetworkUtils.getConnectionTypeCode(context);
        // The code string from NetworkUtils is sent unchanged under the key isWifi, whatever
        // connection type it describes.
        if(!TextUtils.isEmpty(isWifi))
		{
        	builder.append(String.format("&isWifi=%s", URLEncoder.encode(isWifi)));
        }

        // Device language
        String deviceLanguage = CacheDirResolver.getDeviceLanguage(context);
        if(!TextUtils.isEmpty(deviceLanguage))
		{
        	builder.append(String.format("&deviceLang=%s", URLEncoder.encode(deviceLanguage)));
        }
        
        // Manufacturer
        if(!TextUtils.isEmpty(manufacturer))
		{
        	builder.append(String.format("&manu=%s", URLEncoder.encode(manufacturer)));
        }
        
        // Device description
        if(!TextUtils.isEmpty(deviceDescription))
		{
        	builder.append(String.format("&device_desc=%s", URLEncoder.encode(deviceDescription)));
        }

        // Pair members are formatted without URL encoding; a null member would be sent as the text
        // "null".
        if(screenDimensions != null)
        {
        	builder.append(String.format("&scrW=%s", screenDimensions.first));
        	builder.append(String.format("&scrH=%s", screenDimensions.second));
        }
        
        if(mccMnc != null)
        {
        	builder.append(String.format("&mcc=%s", mccMnc.first));
        	builder.append(String.format("&mnc=%s", mccMnc.second));
        }

        if (advancedCount)
        {
            builder.append("&getAppIds=1");
        }

        // Unlike most string parameters, the orientation is appended as it is, without URL
        // encoding.
        if(!TextUtils.isEmpty(requestedOrientation))
        {
        	builder.append(String.format("&requestedOrientation=%s", requestedOrientation));
        }

		// Only true is ever sent, as requestedNonIncentVideo=true; false and the default both
		// leave the key out.
		if (nonIncentVideo)
		{
            builder.append(String.format("&requestedNonIncentVideo=%s", String.valueOf(nonIncentVideo)));
        }

        // Example: setExposureTime(1500) adds "&exposureTime=1500".
        if (exposureTime != -1)
        {
            builder.append(String.format("&exposureTime=%s", String.valueOf(exposureTime)));
        }

        if(!TextUtils.isEmpty(customParams))
		{
        	builder.append(String.format("&customParams=%s", URLEncoder.encode(customParams)));
        }
		
		if(!TextUtils.isEmpty(userStat))
		{
        	builder.append(String.format("&usrStat=%s", URLEncoder.encode(userStat)));
        }
		
		if(!TextUtils.isEmpty(level))
		{
        	builder.append(String.format("&level=%s", URLEncoder.encode(level)));
        }
		
        if(age != -1)
        {
            builder.append(String.format("&age=%s", age));
        }

        if(!TextUtils.isEmpty(gender))
		{
        	builder.append(String.format("&gender=%s", URLEncoder.encode(gender)));
        }
        
        if(!TextUtils.isEmpty(adType))
        {
            builder.append(String.format("&adType=%s", URLEncoder.encode(adType)));
        }

        // The advertiser id goes out under the key idfa.
        if (!TextUtils.isEmpty(advertiserId))
		{
            builder.append(String.format("&idfa=%s", URLEncoder.encode(advertiserId)));
        }
        
        if(!TextUtils.isEmpty(hashValue))
        {
            builder.append(String.format("&hs=%s", URLEncoder.encode(hashValue)));
        }
        
        if(adId != -1)
        {
            builder.append(String.format("&adId=%s", adId));
        }
        
        if (stage != null)
		{
            String stageText = String.valueOf(stage.ordinal() + 1);
            builder.append(String.format("&stageText=%s", URLEncoder.encode(stageText)));
        }

        // As with nonIncentVideo, only true is sent, here as preCached=true.
        if (preCached)
        {
            String preCachedText = String.valueOf(preCached);
            builder.append(String.format("&preCached=%s", URLEncoder.encode(preCachedText)));
        }

        if(!TextUtils.isEmpty(viewedAds))
        {
            builder.append(String.format("&viewedAds=%s", URLEncoder.encode(viewedAds)));
        }

        if(!TextUtils.isEmpty(notViewedAds))
        {
            builder.append(String.format("&notViewedAds=%s", URLEncoder.encode(notViewedAds)));
        }

        if (exposureType != -1)
        {
            builder.append(String.format("&exType=%s", exposureType));
        }

        // The parameters keep the order of the statements above, whatever order the setters were
        // called in.
        return builder.toString();
    }
    
    public AdRequestBuilder setAdType(final String adType)
    {
    	this.adType = adType;
        return this;
    }
    
    public AdRequestBuilder setAppId(final String appId)
    {
        // Null becomes the text "null", keeping the invariant that build() never hands null to
        // URLEncoder.encode.
        this.appId = appId == null ? "null" : appId;
        return this;
    }

    public AdRequestBuilder setClientId(final String clientId)
    {
        this.clientId = clientId == null ? "null" : clientId;
        return this;
    }

    public AdRequestBuilder setCustomParams(final String customParams)
    {
        this.customParams = customParams;
        return this;
    }
    
	public AdRequestBuilder setUserStat(final String userStat)
	{
		this.userStat = userStat;
		return this;
	}

	public AdRequestBuilder setLevel(final String level)
	{
		this.level = level;
		return this;
	}

	public AdRequestBuilder setAge(int age)
    {
    	this.age = age;
        return this;
    }
    
    public AdRequestBuilder setGender(final String gender)
    {
        this.gender = gender;
        return this;
    }
    
    public AdRequestBuilder setAdvertiserId(final String advertiserId)
    {
        this.advertiserId = advertiserId;
        return this;
    }
    
    public AdRequestBuilder setHash(String hash) {
        this.hashValue = hash;
        return this;
    }
    
    public AdRequestBuilder setStage(StageText stage)
	{
		this.stage = stage;
		return this;
	}
    
    public AdRequestBuilder setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public AdRequestBuilder setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
        return this;
    }
	
	public AdRequestBuilder setScreenDimensions(Pair<Integer, Integer> screenDimensions)
	{
		this.screenDimensions = screenDimensions;
		return this;
	}

	public AdRequestBuilder setMccMnc(Pair<Integer, Integer> mccMnc)
	{
		this.mccMnc = mccMnc;
		return this;
	}

	public AdRequestBuilder setPreCached(final boolean preCached)
	{
		this.preCached = preCached;
		return this;
	}

    public AdRequestBuilder setAdvancedCount(final boolean advancedCount)
    {
        this.advancedCount = advancedCount;
        return this;
    }

	public AdRequestBuilder setRequestedOrientation(final String requestedOrientation)
	{
		this.requestedOrientation = requestedOrientation;
		return this;
	}

	public AdRequestBuilder setNonIncentVideo(final boolean nonIncentVideo)
	{
		this.nonIncentVideo = nonIncentVideo;
		return this;
	}

    public AdRequestBuilder setViewedAds(final String viewedAds)
    {
        this.viewedAds = viewedAds;
        return this;
    }

    public AdRequestBuilder setNotViewedAds(String notViewedAds)
    {
        this.notViewedAds = notViewedAds;
        return this;
    }

    public AdRequestBuilder setExposureType(int exposureType)
    {
        this.exposureType = exposureType;
        return this;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot be chained and must be called as
     * a separate statement.
     */
    public void setExposureTime(long exposureTime)
    {
        this.exposureTime = exposureTime;
    }
}
