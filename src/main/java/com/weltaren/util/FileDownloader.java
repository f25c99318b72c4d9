/*
 * Downloads a URL on an AsyncTask worker thread and hands the raw response stream to a
 * ResponseHandler, or the exception's message when the request fails. Both callbacks run on that
 * worker thread, not on the main thread.
 */
package com.weltaren.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.weltaren.Logger;
import com.weltaren.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    /**
     * getFileFromURL - download file from the network
     * @param srcUrl the download url
     * @param downloadListener receives the downloaded stream, or the error message on failure.
     */
    public static void downloadFile(final String srcUrl, final ResponseHandler downloadListener) {
        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Logger.logMessage("getFileFromURL | Trying to get " + srcUrl, 1);
                    URL url = new URL(srcUrl);
                    HttpURLConnection connection;
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // A non-200 status only posts a log line; the code goes on to getInputStream,
                    // which in HttpURLConnection throws an IOException for 4xx and 5xx statuses,
                    // so those reach onStringReceived.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logMessage("Error getting file from network (" + srcUrl + ")", 0);
                            }
                        });
                    }

                    // download the file
                    InputStream is = connection.getInputStream();
                    // Neither the stream nor the connection is closed here; the listener receives
                    // the live stream.
                    downloadListener.onStreamReceived(is);
                } catch (IOException e) {
                    downloadListener.onStringReceived(e.getLocalizedMessage());
                }
                return null;
            }
        };
        downloadTask.execute();
    }

}
