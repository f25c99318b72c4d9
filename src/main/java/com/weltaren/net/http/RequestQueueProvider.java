/*
 * Creates the shared RequestQueue lazily under the class lock, so concurrent first calls still
 * share one instance and one thread pool.
 */
package com.weltaren.net.http;

import android.content.Context;

import com.weltaren.net.RequestQueue;

/**
 * Hands out the one RequestQueue of the process.
 */
public class RequestQueueProvider {
    private static RequestQueue queue;

    public static synchronized RequestQueue getQueue( Context context ) {
        if( queue == null ) {
            queue = new RequestQueue();
        }
        return queue;
    }
}
