/*
 * Receives one parsed JSON object from whatever code invokes it.
 */
package com.weltaren;

import org.json.JSONObject;

interface JsonCallback {
    public void onJsonReceived(JSONObject json);
}
