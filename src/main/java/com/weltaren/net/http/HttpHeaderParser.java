/*
 * Static helpers over a header map: one finds the charset for decoding text, the other builds a
 * CacheEntry, as ImageRequest does for each decoded image.
 */
package com.weltaren.net.http;

import com.weltaren.net.NetworkResponse;
import com.weltaren.net.cache.CacheEntry;

import java.util.Map;

/**
 * Reads the charset and the cache headers of a response.
 */
public class HttpHeaderParser {

    /**
     * The charset named in Content-Type, else UTF-8.
     */
    public static String parseCharset( Map<String, String> headers ) {
        // A null map or a missing header falls through to UTF-8.
        String contentType = headers == null ? null : headers.get( "Content-Type" );
        if( contentType != null ) {
            for( String param : contentType.split( ";" ) ) {
                // For text/html; charset=ISO-8859-1 the second part splits into charset and
                // ISO-8859-1, and the name is returned as written.
                String[] pair = param.trim().split( "=" );
                if( pair.length == 2 && pair[0].equalsIgnoreCase( "charset" ) ) {
                    return pair[1];
                }
            }
        }
        return "UTF-8";
    }

    /**
     * Fresh for Cache-Control's max-age from now; no-cache or no-store leave it stale at once.
     */
    public static CacheEntry parseCacheHeaders( NetworkResponse response ) {
        long maxAgeMs = 0;
        String cacheControl = response.headers == null ? null : response.headers.get( "Cache-Control" );
        if( cacheControl != null ) {
            for( String token : cacheControl.split( "," ) ) {
                token = token.trim();
                // no-cache or no-store wins wherever it appears: it resets any earlier max-age and
                // ends the scan.
                if( token.equals( "no-cache" ) || token.equals( "no-store" ) ) {
                    maxAgeMs = 0;
                    break;
                } else if( token.startsWith( "max-age=" ) ) {
                    try {
                        // max-age=60 gives 60000 ms; a value that is not a number is ignored and
                        // the earlier value is kept.
                        maxAgeMs = Long.parseLong( token.substring( 8 ) ) * 1000;
                    } catch( NumberFormatException ignored ) {
                    }
                }
            }
        }
        CacheEntry entry = new CacheEntry();
        entry.data = response.data;
        entry.etag = response.headers == null ? null : response.headers.get( "ETag" );
        // Without a usable max-age, the entry expires at the moment it is made.
        entry.softTtl = System.currentTimeMillis() + maxAgeMs;
        entry.responseHeaders = response.headers;
        return entry;
    }
}
