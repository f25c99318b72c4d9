/*
 * Holds the publisher's listener, app id, client id, secret and stored advertiser id in one shared
 * instance, and starts a points fetch from them. setParameters must run before getPoints, because
 * with no listener the request only logs and stops. A request that is already running is refused
 * through the PointsFetcher in-progress flag. When verification is asked for, the fetch waits for
 * VerificationManager and uses the advertiser id it found instead of the stored one.
 */
package com.weltaren;

import android.app.Activity;
import android.text.TextUtils;

import com.weltaren.model.PointsFetcher;
import com.weltaren.util.ClientPrefs;
import com.weltaren.view.ProgressDialogHelper;

public class GetPointsManager {
    private static GetPointsManager instance = null;

    private WeltarenGetPointsListener listener;
    private String clientId;
    private String appId;
    private String secretKey;
    private String idfa;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static GetPointsManager getInstance() {
        return instance == null ? (instance = new GetPointsManager()) : instance;
    }

    private GetPointsManager() {
        // singleton -> private constructor
    }

    public void getPoints(final Activity activity, boolean verifyBeforeUse) {
        // A null or an empty client id is passed on as null.
        if (TextUtils.isEmpty(clientId)) {
            startGetPoints(activity, appId, null, secretKey, listener, verifyBeforeUse);
        } else {
            startGetPoints(activity, appId, clientId, secretKey, listener, verifyBeforeUse);
        }
    }

    private static void startGetPoints(final Activity parentActivity, final String appId, final String clientId,
            final String secretKey, final WeltarenGetPointsListener pointsListener, final boolean verifyBeforeUse) {
        if (pointsListener == null) {
            Logger.logObject("No Get Points Listener registered..", 0);
            return;
        }
        if (PointsFetcher.inProgress) {
            pointsListener.onError(WeltarenError.API_ERRROR_ALREADY_RUNNING);
            Logger.logObject("getPoints already running", 0);
            return;
        }
        // The request is marked as running before either branch, so a second call made while this
        // one is pending gets the already-running error.
        PointsFetcher.markRequestStarted();
        final String finalAppId = ClientPrefs.normalizeAppId(appId);
        if (!verifyBeforeUse) {
            String getPointsIdfa = getInstance().getIdfa();
            PointsFetcher.fetchPoints(parentActivity, finalAppId, clientId, getPointsIdfa, secretKey, pointsListener);
        } else {
            // On success the points are fetched with the verified advertiser id; on failure only
            // onDone runs, which clears the running mark and closes the progress dialog.
            VerificationManager.verify(parentActivity, finalAppId, new SimpleCallback() {
                @Override
                public void onMessage(String advertiserId) {
                    PointsFetcher.fetchPoints(parentActivity, finalAppId, clientId, advertiserId, secretKey, pointsListener);
                }

                @Override
                public void onDone() {
                    PointsFetcher.markRequestFinished();
                    ProgressDialogHelper.dismiss();
                }
            });
        }
    }

    public void setParameters(WeltarenGetPointsListener listener, String appId, String clientId, String idfa,
            String publisherSecret) {
        this.listener = listener;
        this.appId = appId;
        this.clientId = clientId;
        this.secretKey = publisherSecret;
        this.idfa = idfa;
    }

    public String getIdfa() {
        return idfa;
    }
}
