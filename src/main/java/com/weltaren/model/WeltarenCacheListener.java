/*
 * Callback with a single no-argument onReady method and no return value.
 */
package com.weltaren.model;

public interface WeltarenCacheListener {
    void onReady();
}
