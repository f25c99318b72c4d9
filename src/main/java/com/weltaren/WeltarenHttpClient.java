/*
 * Queues network work on the shared RequestQueue from RequestQueueProvider. postRequest sends a
 * POST with a custom body and content type and reports the response text or a failure. loadImage
 * downloads a bitmap, hands it to the listener, then stores it as PNG under the app's files folder
 * and in a BitmapHolder. One lazily created, stateless instance serves all callers, and results
 * arrive only in request callbacks.
 */
package com.weltaren;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.weltaren.net.NetworkException;
import com.weltaren.net.RequestError;
import com.weltaren.net.RequestQueue;
import com.weltaren.net.Response;
import com.weltaren.net.http.ImageRequest;
import com.weltaren.net.http.JsonStringRequest;
import com.weltaren.net.http.RequestQueueProvider;
import com.weltaren.view.BitmapHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class WeltarenHttpClient {

    private static WeltarenHttpClient instance;

    /**
     * Synchronized so that two first calls on different threads cannot each create an instance.
     */
    public static synchronized WeltarenHttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new WeltarenHttpClient();
        }
        return instance;
    }

    public void postRequest(Context context, String url, final String body, final String contentType, final ResponseListener postListener) {

        RequestQueue queue = RequestQueueProvider.getQueue(context);

        // 1 is the POST method
        JsonStringRequest postRequest = new JsonStringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logMessage("httpPostRequest response = " + response, 1);
                        postListener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(NetworkException error) {
                        // Only the localized message is kept; the new Exception carries neither
                        // the type nor the cause of the network error.
                        String errorString = error.getLocalizedMessage();
                        Logger.logMessage(errorString, 0);
                        postListener.onFailure(new Exception(errorString));
                    }
                }) {

            @Override
            public byte[] getBody() throws RequestError {
                // A null or empty body falls back to the base request's body.
                if (!TextUtils.isEmpty(body)) {
                    try {
                        return body.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        Logger.logException(uee, 0);
                        // After onFailure the code falls back to the base body, so the request is
                        // still sent.
                        postListener.onFailure(uee);
                    }
                }
                return super.getBody();
            }

            @Override
            public String getBodyContentType() {
                // A null or empty contentType keeps the base request's type.
                if (!TextUtils.isEmpty(contentType)) {
                    return contentType;
                }
                return super.getBodyContentType();
            }
        };

        queue.add(postRequest);
    }

    public void loadImage(final Context context, final BitmapListener bitmapListener, String url, final String fileNameToSave, final BitmapHolder bitmapHolder, final String fileSaveSubFolder) {

        RequestQueue queue = RequestQueueProvider.getQueue(context);

        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmapResponse) {
                if (bitmapListener != null) {
                    // The listener gets the bitmap before it is saved, so a failed save then adds
                    // onBitmapError after onBitmapLoaded.
                    bitmapListener.onBitmapLoaded(bitmapResponse);
                }

                // With no file name nothing is saved and the holder stays unchanged.
                if (fileNameToSave != null) {
                    if (!saveBitmap(context, bitmapResponse, fileNameToSave, fileSaveSubFolder)) {
                        if (bitmapListener != null) {
                            bitmapListener.onBitmapError();
                        }
                    }
                    // Updated whether or not the save succeeded.
                    if (bitmapHolder != null) {
                        bitmapHolder.setBitmapAndFileName(bitmapResponse, fileNameToSave);
                    }
                }
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(NetworkException error) {
                // A network error reaches only the listener; disk and holder stay as they were.
                if (bitmapListener != null) {
                    bitmapListener.onBitmapError();
                }
            }
        });

        queue.add(imageRequest);
    }

    private boolean saveBitmap(Context context, Bitmap bitmap, String fileName, String fileSaveSubFolder) {
        String internalAppFilesFolder = context.getFilesDir().getAbsolutePath();
        // Subfolder "bitmapAssets" and name "ic_gift.png" give filesDir/bitmapAssets/ic_gift.png,
        // where AssetCache reads; an empty subfolder writes straight into filesDir.
        String dirPath = TextUtils.isEmpty(fileSaveSubFolder) ?
                internalAppFilesFolder :
                internalAppFilesFolder + File.separator + fileSaveSubFolder;

        File outputDir = new File(dirPath);
        if (!outputDir.exists()) {
            // mkdir creates a single level, which is enough because the files folder itself
            // exists.
            outputDir.mkdir();
        }

        File outputFile = new File(dirPath, fileName);

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            Logger.logException(e, 0);
            // This is the only false result, and so the only save failure that makes loadImage
            // call onBitmapError.
            return false;
        }
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Logger.logException(e, 0);
        }

        // A failed flush or close is only logged, and the result is still true.
        return true;
    }

    public interface ResponseListener {
        void onSuccess(String response);

        void onFailure(Exception e);
    }

}
