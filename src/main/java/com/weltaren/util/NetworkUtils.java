/*
 * Stateless helpers for telephony and Wi-Fi details and for simple URL string handling: taking the
 * last path segment, dropping a query, and adding an https scheme to URLs that lack one.
 */
package com.weltaren.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.weltaren.Logger;
import com.weltaren.NetworkHelper;

public class NetworkUtils {
	private static final String HTTP_PREFIX = "http";

	public static String getOperatorName (Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}

	/**
	 * Returns 1 for WIFI, 0 for Mobile or null for other.
	 * @param context
	 * @return
     */
	public static String getConnectionTypeCode (Context context)
	{
		String connectionType = NetworkHelper.getConnectionType(context);

		if (connectionType == "WIFI")
			return "1";
		else if (connectionType == "MOBILE")
			return "0";
		else
			return null;
	}

    public static String getLastPathSegment (String url)
    {
        String lastSegment;

        if (url != null)
        {
            // With no slash lastIndexOf gives -1, so the whole string is returned; "a/b/c" gives
            // "c", and a trailing slash gives an empty string.
            int lastIndex = url.lastIndexOf("/");

            lastSegment = url.substring(lastIndex+1);

        } else
        {
            lastSegment = null;
        }

        return lastSegment;
    }

    public static String stripQuery (String redirectUrl)
    {
        String strippedUrl;

        // Keeps everything before the first "?", so "x/y?a=1?b" becomes "x/y"; a URL without "?"
        // is returned unchanged.
        int index = redirectUrl.indexOf("?");
        if (index == -1)
        {
            strippedUrl = redirectUrl;
        } else
        {
            strippedUrl = redirectUrl.substring(0, index);
        }

        return strippedUrl;

    }

	public static String applyUrlPrefixIfNeeded(String originalUrl) {
		// Null or empty input yields an empty string.
		if (TextUtils.isEmpty(originalUrl)) {
			return "";
		}
		
		String finalUrl;
		if (originalUrl.startsWith(HTTP_PREFIX)) {
			finalUrl = originalUrl;
		} else {
			finalUrl = "https:" + originalUrl;
		}
		
		Logger.logMessage("applyUrlPrefixIfNeeded: "+ originalUrl + " --> " + finalUrl, 0);
		return finalUrl;
	}

    /**
     * Returns the Wi-Fi IP address, or a placeholder address when ACCESS_WIFI_STATE is not granted.
     */
    public static String getIpAddress(final Context context) {
        boolean hasPermission = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE));
        if (!hasPermission) return "1.2.3.4";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // formatIpAddress turns the connection's int address into dotted-quad text.
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }
}
