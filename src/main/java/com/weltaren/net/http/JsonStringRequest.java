/*
 * A request that decodes the raw response bytes into a String and hands it to the listener; no
 * JSON parsing happens here. The charset comes from the response headers, and cache metadata comes
 * from HttpHeaderParser.
 */
package com.weltaren.net.http;

import com.weltaren.net.NetworkResponse;
import com.weltaren.net.Request;
import com.weltaren.net.Response;

import java.io.UnsupportedEncodingException;

public class JsonStringRequest extends Request {
    private final Response.Listener<String> listener;

    public JsonStringRequest( int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener ) {
        super( method, url, errorListener );
        this.listener = listener;
    }

    protected void deliverStringResponse( String response ) {
        listener.onResponse( response );
    }

    @Override
    protected Response<String> parseNetworkResponse( NetworkResponse response ) {
        String parsed;
        try {
            // If the header names a charset the platform does not support, it falls back to the
            // platform default charset instead of failing.
            parsed = new String( response.data, HttpHeaderParser.parseCharset( response.headers ) );
        } catch( UnsupportedEncodingException e ) {
            parsed = new String( response.data );
        }
        return Response.success( parsed, HttpHeaderParser.parseCacheHeaders( response ) );
    }

    @Override
    protected void deliverResponse( Object response ) {
        deliverStringResponse( (String) response );
    }
}
