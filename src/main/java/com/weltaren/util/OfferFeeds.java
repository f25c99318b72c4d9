/*
 * Handles offer feed JSON and reports closed offers. The close report builds a URL with app id,
 * client id and exposure time and sends it asynchronously, only logging the reply and forwarding
 * failures to the global event listener. The feed helpers check the first offer's conversion type,
 * pick the first offer whose appId is not installed, and rewrite a feed in place so it holds just
 * that offer.
 */
package com.weltaren.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.weltaren.AdRequestBuilder;
import com.weltaren.Logger;
import com.weltaren.NetworkHelper;
import com.weltaren.Weltaren;
import com.weltaren.WeltarenConfig;
import com.weltaren.WeltarenError;
import com.weltaren.model.WeltarenAdType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferFeeds {

	public static void trackClosedOffer(Context activity, String appId, String clientId, long openTime) {
		AdRequestBuilder requestBuilder = new AdRequestBuilder(activity, WeltarenConfig.closeOfferUrl);
		requestBuilder.setAppId(appId).setClientId(clientId);
		requestBuilder.setExposureTime(openTime);
		
		final String finalURL = requestBuilder.build();
		Logger.logMessage("closed offer: " + finalURL, 0);
		openUrl(activity, finalURL);
	}
	
	private static void openUrl(final Context activity, String url) {
		NetworkHelper.fetchStringAsync(activity, url, new NetworkHelper.StringResultListener() {

			@Override
			public void onSuccess(String response) {
				try {
					if (response != null) {
						Logger.logMessage("Result" + response, 0);
					}
				} catch (Exception e) {
					Logger.logException(e, 0);
				}
			}

			@Override
			public void onError(Exception ex) {
				// The event listener is optional, so the server error is reported only when one is
				// set; the exception is logged either way.
				if (Weltaren.getEventListener() != null) {
					Weltaren.getEventListener().onError(WeltarenError.API_ERROR_SERVER);
				}
				Logger.logException(ex, 0);
			}
		});

	}

	/**
	 * Checks whether the first offer of the feed is of the AppInstall type.
	 *
	 * @param jsonFeed
	 * @return FALSE if the incoming feed is not AppInstall type.
     */
	public static boolean isAppInstallFeed(JSONObject jsonFeed) {
		// Only the first offer decides; a missing or empty offers array, a missing conversionType
		// or any other exception is logged and gives false.
		try {
			JSONArray singleOfferJsonArray = jsonFeed.optJSONArray("offers");

			JSONObject firstOfferJsonObject = singleOfferJsonArray.getJSONObject(0);

			int offersType = firstOfferJsonObject.getInt("conversionType");

			if (WeltarenAdType.fromOrdinal(offersType) == WeltarenAdType.APP_INSTALL) return true;
		}
		catch (Exception e) {
			Logger.logMessage("isAppInstallFeed | error: " + e.getLocalizedMessage(), 0);
		}

		return false;
	}

	/**
	 * Mutates the offer feed json object so it contains at most the given single offer.
     */
	public static JSONObject withSingleOffer(JSONObject jsonFeed, JSONObject validOffer){

		try {
			// A fresh array replaces "offers", so every earlier offer is dropped and offersCount
			// matches it: 1 with the given offer, or 0 and an empty array when it is null.
			JSONArray singleOfferJsonArray = new JSONArray();

			if (validOffer != null) {
				singleOfferJsonArray.put(validOffer);
				jsonFeed.put("offersCount", 1);
			} else {
				jsonFeed.put("offersCount", 0);
			}

			jsonFeed.put("offers", singleOfferJsonArray);

			return jsonFeed;
		}
		catch (JSONException e) {
            Logger.logException(e, 0);
		}

		// Null is returned only when a put throws JSONException.
		return null;
	}

	/**
	 * Returns the first offer whose app is not installed on the device, or null if there is none.
	 * @param jsonFeed
     * @return
     */
	public static JSONObject findValidOffer(Activity activity, JSONObject jsonFeed) {

		JSONArray offersArrayJSON = jsonFeed.optJSONArray("offers");
		// Installed packages are read once, and each offer's appId is checked against that list in
		// feed order, so the earliest uninstalled app wins.
		List<PackageInfo> deviceInstalledPackageNames = CacheDirResolver.getInstalledPackages(activity);

		for (int i = 0; i < offersArrayJSON.length(); i++) {

			JSONObject jsonOffer = offersArrayJSON.optJSONObject(i);
			String packageName = jsonOffer.optString("appId");

			if(packageName!= null)
				if ( !CacheDirResolver.isPackageInstalled(packageName, deviceInstalledPackageNames)) {
					return jsonOffer;
				}
		}

		Logger.logMessage("Weltaren got no valid offer. Nothing to display.", 1);
		return null;
	}
}
