/*
 * A GET for one image. The queue's worker decodes the bytes into a Bitmap in the requested config,
 * shrinks it to fit the limits, and attaches a cache entry from the headers. The main thread then
 * hands the bitmap to the listener.
 */
package com.weltaren.net.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltaren.net.NetworkResponse;
import com.weltaren.net.ParseError;
import com.weltaren.net.Request;
import com.weltaren.net.Response;

/**
 * GETs an image and decodes it. A bitmap larger than maxWidth x maxHeight is scaled down to fit,
 * keeping its aspect ratio; 0 leaves a side unbounded.
 */
public class ImageRequest extends Request<Bitmap> {
    private final Response.Listener<Bitmap> listener;
    private final int maxWidth;
    private final int maxHeight;
    private final Bitmap.Config decodeConfig;

    public ImageRequest( String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener ) {
        super( 0, url, errorListener );
        this.listener = listener;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.decodeConfig = decodeConfig;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse( NetworkResponse response ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = decodeConfig;
        Bitmap bitmap = BitmapFactory.decodeByteArray( response.data, 0, response.data.length, options );
        // Bytes that BitmapFactory cannot decode become a ParseError, so the error listener is
        // told.
        if( bitmap == null ) {
            return Response.failure( new ParseError( response ) );
        }
        float scale = 1f;
        // Width is fitted first, then height is checked at that scale. For 2000×1000 with limits
        // 500×200, scale is 0.25 (500×250); 250 > 200, so scale becomes 0.2 and the result is
        // 400×200.
        if( maxWidth > 0 && bitmap.getWidth() > maxWidth ) {
            scale = (float) maxWidth / bitmap.getWidth();
        }
        if( maxHeight > 0 && bitmap.getHeight() * scale > maxHeight ) {
            scale = (float) maxHeight / bitmap.getHeight();
        }
        // Images are only ever shrunk; a smaller image keeps its size, and each side stays at
        // least 1 pixel.
        if( scale < 1f ) {
            bitmap = Bitmap.createScaledBitmap( bitmap, Math.max( 1, (int) (bitmap.getWidth() * scale) ), Math.max( 1, (int) (bitmap.getHeight() * scale) ), true );
        }
        return Response.success( bitmap, HttpHeaderParser.parseCacheHeaders( response ) );
    }

    @Override
    protected void deliverResponse( Bitmap response ) {
        listener.onResponse( response );
    }
}
