/*
 * Callback pair for a points fetch: the balance as a double, or an error.
 */
package com.weltaren;

/**
 * Receives the user's points balance fetched for an app id and client id.
 */
public interface WeltarenGetPointsListener {

    void onPointsRetrieved(double points);

    void onError(WeltarenError error);
}
