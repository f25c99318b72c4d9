/*
 * Caches downloaded assets under subfolders of the app's internal files directory: bitmaps in
 * tmpBitmapResources, videos in tmpVideoResources and generic files in tmpFileResources. Each
 * loader works on an AsyncTask worker thread and downloads from the network when no usable local
 * copy is found. Bitmap loads can also be served from a caller-supplied BitmapHolder, which is
 * filled from disk. Listener callbacks run on the main thread in some paths and on a worker thread
 * in others, as noted at each call, and clearTempCacheFiles removes one of these subfolders.
 */
package com.weltaren.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.weltaren.BitmapListener;
import com.weltaren.Logger;
import com.weltaren.Weltaren;
import com.weltaren.WeltarenError;
import com.weltaren.WeltarenEventListener;
import com.weltaren.WeltarenHttpClient;
import com.weltaren.ResponseHandler;
import com.weltaren.model.WeltarenCacheListener;
import com.weltaren.view.BitmapHolder;
import com.weltaren.view.ProgressDialogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AssetCache {

    /**
     * loadAssetImage - looks for an image in a temp dir in internal storage.
     * if not found: downloads the image and stores it in a temp dir in internal storage.
     * @param context the context of the caller
     * @param assetUrl the download url of the asset
     * @param imageListener the image callback after the asset is loaded
     */
    public static void loadAssetImage(Context context, String assetUrl, final BitmapListener imageListener) {
        // The cache key is whatever NetworkUtils.getLastPathSegment returns for the URL, so two
        // URLs that give the same segment share one cached file.
        String assetFileName = NetworkUtils.getLastPathSegment(assetUrl);
        getAndCacheTempBitmap(context, assetUrl, assetFileName, imageListener, null);
    }

    /**
     * getAndCacheTempBitmap - looks for an asset in memory.
     * If not found: looks for an asset in a tmp dir in internal storage.
     * If not found: downloads the asset and stores it for later usage.
     *
     * @param context    the context of the caller
     * @param assetUrl   the download url of the asset
     * @param callback   the callback after asset is retrieved / downloaded
     * @param bitmapHolder in-memory holder for the bitmap, may be null
     */
    public static void getAndCacheTempBitmap(final Context context, final String assetUrl, final String assetFileName, final BitmapListener callback, final BitmapHolder bitmapHolder) {
        Logger.logMessage("getAndCacheTempBitmap | ++assetFileName " + assetFileName, 1);
        // The memory copy is used only when the holder's file name equals assetFileName and a
        // callback exists; then onBitmapLoaded runs synchronously on the caller's thread, with no
        // disk or network access.
        if (bitmapHolder != null && bitmapHolder.getBitmap() != null && callback != null && bitmapHolder.getFileName() != null && bitmapHolder.getFileName().equals(assetFileName)){
            callback.onBitmapLoaded(bitmapHolder.getBitmap());
            Logger.logMessage("getAndCacheTempBitmap | ++mAssetsHashMap.get(assetFileName).getBitmap() not null. Getting bitmap from memory (" + assetFileName + ")", 1);
        } else {
            Logger.logMessage("getAndCacheTempBitmap | loading bitmap from disk (async): " + assetFileName, 0);
            // An AsyncTask is created and executed from the main thread, and onPostExecute then
            // runs there.
            AsyncTask<Void, Void, Boolean> loadAssetFromDisk = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    FileInputStream fis;
                    try {
                        String internalAppFilesFolder = context.getFilesDir().getAbsolutePath();
                        String dirPath = internalAppFilesFolder + File.separator + "tmpBitmapResources";
                        File assetFile = new File(dirPath, assetFileName);
                        fis = new FileInputStream(assetFile);
                        // decodeStream gives null for data it cannot decode, which skips the
                        // success branch, so the asset is downloaded again.
                        final Bitmap fromFileBitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        if (fromFileBitmap != null) {
                            //store to memory for next time
                            if(bitmapHolder != null) {
                                // Storing the bitmap in the holder lets the next call for the same
                                // file name take the memory branch above.
                                bitmapHolder.setBitmapAndFileName(fromFileBitmap, assetFileName);
                            }

                            if (callback != null) {
                                // doInBackground runs on a worker thread, so the listener call is
                                // posted to the main looper.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onBitmapLoaded(fromFileBitmap);
                                    }
                                });

                                Logger.logMessage("getAndCacheTempBitmap | loading bitmap from disk successful (" + assetFileName + ")", 0);
                                return true;
                            } else {
                                // With no callback the bitmap is only kept in memory, and the
                                // method falls through to return false, so onPostExecute still
                                // starts a download.
                                Logger.logMessage("getAndCacheTempBitmap | ++mAssetsHashMap.get(assetFileName).getBitmap() - saving bitmap to memory (" + assetFileName + ")", 0);
                            }
                        }
                    } catch (IOException e) {
                        // do nothing, continue to download
                    }

                    Logger.logMessage("getAndCacheTempBitmap | loading bitmap from disk failed (" + assetFileName + ")", 0);
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean fileLoadSuccessful) {
                    super.onPostExecute(fileLoadSuccessful);
                    // The URL is checked before the load result: with an empty assetUrl the
                    // callback gets onBitmapError and no download is tried.
                    if (TextUtils.isEmpty(assetUrl)) {
                        if (callback != null) {
                            callback.onBitmapError();
                        }
                    } else if (!fileLoadSuccessful) {
                        Logger.logMessage("getAndCacheTempBitmap | ++bitmap was null not in memory and not in file, downloading (" + assetFileName + ")", 0);
                        WeltarenHttpClient httpClient = WeltarenHttpClient.getInstance(context);
                        // The HTTP client receives the same holder, file name and folder name that
                        // the disk lookup above uses.
                        httpClient.loadImage(context, callback, assetUrl, assetFileName, bitmapHolder, "tmpBitmapResources");
                    }
                }
            };
            loadAssetFromDisk.execute();
        }
    }


    /**
     * Downloads videoUrl into tmpVideoResources/assetFileName on a worker thread without checking
     * for an existing copy, and calls cacheListener.onReady once the copy loop ends. Failures
     * instead post CLIENT_ERROR_FAILED_CACHING_AD to the global event listener and dismiss the
     * progress dialog on the main thread.
     */
    public static void cacheVideoFile(final Context context, final String videoUrl, final String assetFileName, final WeltarenCacheListener cacheListener) {
        AsyncTask<Void, Void, Void> getAndCacheTempVideo = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String internalAppFilesFolder = context.getFilesDir().getAbsolutePath();
                String dirPath = internalAppFilesFolder + File.separator + "tmpVideoResources";
                File assetFileDir = new File(dirPath);
                if (!assetFileDir.exists()) {
                    // mkdir creates only the last folder level, under the files directory. After a
                    // failure the method carries on, and opening the output file then ends in the
                    // catch block below.
                    if (!assetFileDir.mkdir()) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                ProgressDialogHelper.dismiss();
                            }
                        });
                    }
                }
                File assetFile = new File(dirPath, assetFileName);

                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(videoUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // Any status other than 200 ends the task here, with no file written.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WeltarenEventListener eventListener = Weltaren.getEventListener();
                                if (eventListener != null) {
                                    eventListener.onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                }
                                ProgressDialogHelper.dismiss();
                            }
                        });
                        return null;
                    }

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(assetFile);

                    // Data is copied in 4096-byte chunks, writing only count bytes each time,
                    // since a read can return fewer than 4096. For example, a 10,000-byte body
                    // read in full chunks is written as 4096, 4096 and 1808 bytes.
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    // onReady is called on the worker thread, before the finally block closes the
                    // file.
                    cacheListener.onReady();
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or a failed write, takes this path,
                    // and a partly written file can stay in the folder.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WeltarenEventListener eventListener = Weltaren.getEventListener();
                            if (eventListener != null) {
                                eventListener.onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                            }
                            ProgressDialogHelper.dismiss();
                        }
                    });
                } finally {
                    // Closing runs on every path, including the early return for a bad status; the
                    // connection is released after the streams.
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null) connection.disconnect();
                }

                return null;
            }
        };
        getAndCacheTempVideo.execute();
    }

    /**
     * Serves a file from tmpFileResources when present, otherwise downloads it with
     * FileDownloader. The listener gets an InputStream either way, either the open file or an
     * in-memory copy of the download; onStringReceived carries a download error message, or null
     * when the response could not be read. All listener calls happen on worker threads.
     */
    public static void getAndCacheTempFile(final Context context, final String assetUrl, final String assetFileName, final ResponseHandler fileDownloadListener) {
        String internalAppFilesFolder = context.getFilesDir().getAbsolutePath();
        final String dirPath = internalAppFilesFolder + File.separator + "tmpFileResources";
        Logger.logMessage("getAndCacheTempFile | loading file from disk (async): " + assetFileName, 0);

        AsyncTask<Void, Void, Boolean> loadAssetFromDisk = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                FileInputStream fis;
                try {
                    File assetFile = new File(dirPath, assetFileName);
                    Logger.logMessage("getAndCacheTempFile | looking for tmp file in " + assetFile.getAbsolutePath(), 0);
                    fis = new FileInputStream(assetFile);
                    Logger.logMessage("getAndCacheTempFile | loading file from disk successful (" + assetFileName + ")", 0);
                    // The open FileInputStream is handed over on this worker thread and is not
                    // closed here.
                    fileDownloadListener.onStreamReceived(fis);
                    return true;
                } catch (FileNotFoundException e) {
                    // do nothing, continue to download
                }

                Logger.logMessage("getAndCacheTempFile | loading file from disk failed (" + assetFileName + ")", 0);
                return false;
            }

            @Override
            protected void onPostExecute(Boolean fileLoadSuccessful) {
                super.onPostExecute(fileLoadSuccessful);
                // onPostExecute runs on the main thread; FileDownloader then starts its own
                // AsyncTask, so the callbacks below run on that task's worker thread.
                if (!fileLoadSuccessful) {
                    Logger.logMessage("getAndCacheTempFile | ++file was not found, downloading (" + assetFileName + ")", 0);
                    FileDownloader.downloadFile(assetUrl, new ResponseHandler() {
                        @Override
                        public void onStringReceived(String message) {
                            fileDownloadListener.onStringReceived(message);
                        }

                        @Override
                        public void onStreamReceived(InputStream is) {
                            Logger.logMessage("getAndCacheTempFile | download completed, saving file to internal storage (" + assetFileName + ")", 0);
                            // The network stream can be read only once, so it is buffered in
                            // memory and split into one stream for the listener and one for the
                            // file. The listener gets its copy before the file is written.
                            final Pair<InputStream, InputStream> streamDuplicates = duplicateStream(is);
                            // A failed read is reported as a failed download.
                            if (streamDuplicates == null) {
                                fileDownloadListener.onStringReceived(null);
                                return;
                            }
                            fileDownloadListener.onStreamReceived(streamDuplicates.first);
                            saveToTempFile(streamDuplicates.second);
                        }

                        private void saveToTempFile(InputStream is) {
                            try {
                                File assetFile = new File(dirPath, assetFileName);
                                // mkdirs creates the folder and any missing parents only when the
                                // file is absent; an existing file is overwritten by the
                                // FileOutputStream.
                                if (!assetFile.exists()) {
                                    File dirPathFile = new File(dirPath);
                                    dirPathFile.mkdirs();
                                }
                                OutputStream output = new FileOutputStream(dirPath + "/" + assetFileName);
                                Logger.logMessage("getAndCacheTempFile | saving tmp file in " + dirPath + "/" + assetFileName, 0);

                                byte data[] = new byte[4096];
                                int count = 0;
                                while ((count = is.read(data)) != -1) {
                                    output.write(data, 0, count);
                                }
                                output.close();
                            } catch (Exception e) {
                                // A failed save is only logged; the listener already has its
                                // stream, and a later call downloads the file again.
                                Logger.logMessage("getAndCacheTempFile | failed saving file to internal storage. msg: " + e.getLocalizedMessage(), 0);
                            }
                        }
                    });
                }
            }
        };
        loadAssetFromDisk.execute();
    }

    /**
     * Reads is to its end into one buffer and returns two independent ByteArrayInputStreams, since
     * each toByteArray call makes a new array. For example, a 20,000-byte stream read in full
     * chunks arrives as 8000, 8000 and 4000 bytes, and both results then hold 20,000 bytes. The
     * whole content stays in memory, is is left open, and null is returned on a read failure.
     */
    private static Pair<InputStream, InputStream> duplicateStream(InputStream is) {
        final int DEFAULT_BUFFER_SIZE = 8000;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buff = new byte[DEFAULT_BUFFER_SIZE];
        int bytesRead = 0;
        try {
            while ((bytesRead = is.read(buff)) != -1) {
                baos.write(buff, 0, bytesRead);
            }
            // need to recreate a new InputStream because we can't read the previous one twice
            return new Pair<>(
                    new ByteArrayInputStream(baos.toByteArray()),
                    new ByteArrayInputStream(baos.toByteArray()));
        } catch (IOException e) {
            Logger.logMessage("getAndCacheTempFile | failed duplicating inputStream. e: " + e.getLocalizedMessage(), 0);
        }
        return null;
    }

    /**
     * clearTempCacheFiles - clears resources storage folders.
     *
     * @param context      the caller context
     * @param tmpSubFolder the sub folder to delete
     */
    public static void clearTempCacheFiles(Context context, String tmpSubFolder) {
        // Deletes each entry directly inside the subfolder and then the subfolder. File.delete
        // fails on a non-empty directory, so a nested folder sets success to false and keeps the
        // subfolder in place; the result of the last delete is not counted in success. A null from
        // list() throws in the loop and is logged by the catch block.
        try {
            String internalAppFilesFolder = context.getFilesDir().getAbsolutePath();
            String dirPath = internalAppFilesFolder + File.separator + tmpSubFolder;
            File subFolderDir = new File(dirPath);
            boolean success = true;
            if (subFolderDir.exists()) {
                String[] children = subFolderDir.list();
                for (int i = 0; i < children.length; i++) {
                    if (!new File(subFolderDir, children[i]).delete()) {
                        success = false;
                    }
                }
                subFolderDir.delete();
            }
            Logger.logMessage("clearTempCacheFiles | success = " + success, 0);
        } catch (Exception e) {
            Logger.logMessage("clearTempCacheFiles | exception: " + e.getLocalizedMessage(), 0);
        }
    }
}
