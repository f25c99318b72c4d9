/*
 * Asks the points endpoint how many points a client holds, checks the reply against a hash built
 * with the secret key, and reports the outcome to a WeltarenGetPointsListener. fetchPoints builds
 * a signed URL and fetches JSON asynchronously, and handleResponse reads the reply and decides
 * whether to stop. A reply of zero points leads to delayed retries through one static Handler.
 * Retries end when points arrive, when the server sends -1, when retryCount reaches 10, or once
 * ten seconds have passed since markRequestStarted. All state is static and shared by every call,
 * and markRequestFinished clears inProgress on an error, on a stop, or on a stale run.
 */
package com.weltaren.model;

import android.app.Activity;
import android.os.Handler;

import com.weltaren.AdRequestBuilder;
import com.weltaren.Logger;
import com.weltaren.NetworkHelper;
import com.weltaren.WeltarenConfig;
import com.weltaren.WeltarenError;
import com.weltaren.WeltarenGetPointsListener;
import com.weltaren.util.ClientPrefs;
import com.weltaren.util.HashUtils;

import org.json.JSONObject;

/**
 * Every member is static, so callers use the class itself rather than an instance.
 */
public class PointsFetcher {

	/**
	 * markRequestStarted resets retryCount and lastRequestTime, while retries that re-enter
	 * fetchPoints leave both as they are.
	 */
	public static boolean inProgress = false;
	public static long lastRequestTime;
	public static int retryCount;
	/**
	 * Created lazily on the first fetchPoints call, and new Handler() binds to the Looper of that
	 * thread, so retries are posted back to it.
	 */
	private static Handler retryHandler;

	public static void fetchPoints(final Activity parentActivity, final String appId, String clientId, final String idfa, final String secretKey, final WeltarenGetPointsListener pointsListener) {
		final String passedClientId;
		// A null listener ends the call before any request is built, since every outcome is
		// reported through it.
		if (pointsListener == null) {
			Logger.logMessage("Weltaren getPointsListener is null. Aborting get points.", 1);
			return;
		}
		
		if (retryHandler == null) {
			retryHandler = new Handler();
		}
		
		// Retries pass passedClientId back in, so an id is generated only on the first call and is
		// then kept for the whole run.
		if (clientId == null) {
			passedClientId = ClientPrefs.generateClientId(parentActivity);
		}
		else {
			passedClientId = clientId;
		}
		AdRequestBuilder requestBuilder = new AdRequestBuilder(parentActivity, WeltarenConfig.pointsUrl);
			// The request hash covers appId, client id and secret key joined in that order; the
			// secret key itself is not set on the builder.
			requestBuilder.setAppId(appId)
				.setClientId(passedClientId)
				.setAdvertiserId(idfa)
				.setHash(HashUtils.computeHash(appId + passedClientId + secretKey));
		String finalURL = requestBuilder.build();
    	NetworkHelper.fetchJsonAsync(parentActivity, finalURL, new NetworkHelper.JsonResultListener() {
    		@Override
    		public void onError(Exception e) {
    			Logger.logMessage("doGetJSON error: " + e.getLocalizedMessage(), 0);
    			// Something bad happened, notify
    			pointsListener.onError(WeltarenError.API_ERROR_SERVER);
    			// A transport or parse error is reported as API_ERROR_SERVER and ends the run
    			// without a retry.
    			markRequestFinished();
    		}
    		
    		@Override
    		public void onSuccess(JSONObject json) {
    			boolean stopRetries = handleResponse(json, appId, passedClientId, secretKey, pointsListener);
    			if (!stopRetries) {
    				// Only a false from handleResponse reaches this branch, meaning zero points
    				// with the cap not yet hit. A run older than ten seconds reports 0.0 and
    				// stops; otherwise another attempt is queued.
    				if (isRequestStale()) {
    					markRequestFinished();
    					// Notify the original caller that the call was made,
                		// but no points are available
                		pointsListener.onPointsRetrieved(0.0);
    				} else {
    					scheduleRetry(parentActivity, appId, passedClientId, idfa, secretKey, pointsListener);
    				}
    			} else {
    				markRequestFinished();
    			}
    		}
    	});
	}
	
	private static boolean handleResponse(JSONObject json, String appId, String clientId, String secretKey, WeltarenGetPointsListener pointsListener) {
		Logger.logMessage("processResponseShouldStopTrying starting", 0);
		// A missing key gives "" from optString. A points value that Double.valueOf cannot parse
		// throws NumberFormatException out of this method.
		String points = json.optString("points");
		String serverHash = json.optString("hash");
		
		// The reply counts only if the server's hash equals a hash of appId, client id, the points
		// text and the secret key, so the points string is hashed exactly as received, before any
		// parsing.
		String localVerificationHash = HashUtils.computeHash(appId + clientId + points + secretKey);
		if (!serverHash.equals(localVerificationHash)) {
			// Something bad is happening, notify the finisher
			pointsListener.onError(WeltarenError.API_ERROR_FRAUD);
			return true;
		} else {
			// Example: for points "2.5" the first two tests fail and the listener gets 2.5. "-1"
			// and "0" both reach the listener as 0, but only "0" can lead to a retry.
			if (Double.valueOf(points) == -1) {
				pointsListener.onPointsRetrieved(0);
				// Server is telling us stop trying
				return true;
			} else if (Double.valueOf(points) == 0) {
				// retryCount is raised in the retry Runnable before fetchPoints runs, so this
				// holds on the reply to the tenth retry.
				if (retryCount == 10) {
					pointsListener.onPointsRetrieved(0);
					// We have tried 10 times and there are still no points available, so stop trying
					return true;
				} else {
					// No points, but we should still try again
					return false;
				}
			}  else {
				// Give the requestor the points available
				pointsListener.onPointsRetrieved(Double.valueOf(points));
				return true;
			}
		}
	}
	
	/**
	 * Measures wall-clock time from lastRequestTime. If markRequestStarted was never called, that
	 * field is still 0 and every run counts as stale.
	 */
	private static boolean isRequestStale() {
		return ((System.currentTimeMillis() - lastRequestTime) > 10000L);
	}
	
	private static void scheduleRetry(final Activity parentActivity, final String appId, final String clientId, final String idfa, 
			final String secretKey, final WeltarenGetPointsListener pointsListener) {
		// With retryCount at 10 or more, nothing is posted.
		if (retryCount < 10) { // we will try a max of 10 times
			retryHandler.postDelayed(new Runnable() {
				public void run() {
					// Counting inside the Runnable means retryCount already holds the new attempt
					// number when handleResponse and computeRetryDelay read it next.
					retryCount++;
					fetchPoints(parentActivity, appId, clientId, idfa, secretKey, pointsListener);
				}
			}, computeRetryDelay());
		}
	}
	
	private static long computeRetryDelay() {
		// postDelayed takes milliseconds, so the wait is 100 × 1.5^retryCount ms: 100 for count 0,
		// 150 for 1, 225 for 2, and about 3844 for 9.
		double secondsFraction = 100 * Math.pow(1.5, retryCount);
		Logger.logMessage("getPoints sleeping for = " + (long)secondsFraction, 1);
		return ((long) secondsFraction);
	}
	
	/**
	 * Resets retryCount and stamps the start time that isRequestStale measures from.
	 */
	public static void markRequestStarted() {
		inProgress = true;
        retryCount = 0;
        lastRequestTime = System.currentTimeMillis();
	}
	
	/**
	 * Only clears the flag; retryCount and lastRequestTime keep their values until the next
	 * markRequestStarted.
	 */
	public static void markRequestFinished() {
		inProgress = false;
	}
}
