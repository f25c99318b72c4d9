/*
 * Drives a VAST video ad from fetch to display through one shared instance. getVideoFromUrl
 * downloads the VAST XML on a worker thread and hands it to loadVideoWithDataAndCache. That
 * method, or loadVideoWithData for direct streaming, parses the XML with a VastProcessor and
 * DefaultMediaPicker and prepares the shared MediaPlayer from MediaPlayerManager. Readiness or
 * failure goes to the static listener on the UI thread and to the Weltaren event listener on the
 * main looper. The parsed vastModel is kept for playFullScreen and showEndCard. setContext must be
 * given an Activity before any load, and playFullScreen works only after a load has produced a
 * model.
 */
package com.weltaren.sourcekit.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.weltaren.CompletionCallback;
import com.weltaren.Logger;
import com.weltaren.Weltaren;
import com.weltaren.WeltarenError;
import com.weltaren.model.WeltarenCacheListener;
import com.weltaren.sourcekit.util.DefaultMediaPicker;
import com.weltaren.sourcekit.vast.processor.MediaPicker;
import com.weltaren.sourcekit.vast.processor.VastProcessor;
import com.weltaren.sourcekit.vast.activity.VastVideoActivity;
import com.weltaren.sourcekit.vast.activity.WeltarenEndCard;
import com.weltaren.sourcekit.vast.model.CompanionAd;
import com.weltaren.sourcekit.vast.model.Creative;
import com.weltaren.sourcekit.vast.model.VASTModel;
import com.weltaren.util.AssetCache;
import com.weltaren.util.NetworkUtils;
import com.weltaren.view.ProgressDialogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class VastVideoController {

    /**
     * Created on the first getInstance call and kept for the life of the process, so context,
     * vastModel and the precaching flag are shared by all callers.
     */
    private static VastVideoController instance = null;
    /**
     * Used to build the media picker, find the files folder and start activities. It is cast to
     * Activity whenever a listener is set, so it must be an Activity then.
     */
    private Context context;
    /**
     * Static, so setListener on any instance replaces it for all. While null, ready and error
     * notices are only logged.
     */
    public static VastVideoListener listener;
    /**
     * Cleared at the start of each load and set only when VAST processing returns 0, so it is null
     * while a load runs or after a failed one.
     */
    private VASTModel vastModel;
    /**
     * Bound to the main looper so worker threads can post event-listener errors and
     * ProgressDialogHelper.dismiss onto the UI thread.
     */
    private Handler handler;
    /**
     * Set true only by getVideoFromUrl and set false again by sendReadyCached or sendError,
     * whichever ends the load.
     */
    private boolean vastPrecaching;

    public static VastVideoController getInstance() {
        if (instance == null) {
            instance = new VastVideoController();
        }
        return instance;
    }

    private VastVideoController() {
        setVastPrecaching(false);
        handler = new Handler(Looper.getMainLooper());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(VastVideoListener listener) {
        VastVideoController.listener = listener;
    }

    // Downloads the VAST document on a background thread, then loads and caches its video
    public void getVideoFromUrl(final String urlString, final CompletionCallback internalGetAndShowHelperListener) {
        Logger.logMessage("getVideoFromUrl " + urlString, 1);
        // Dropping the old model first means playFullScreen during a new fetch plays nothing
        // rather than the previous ad.
        vastModel = null;
        setVastPrecaching(true);
        // Network reads may not run on the Android main thread, so the download runs on its own
        // thread and results come back through the handler and runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                URL url;
                InputStream inputStream = null;
                StringBuffer sb = null;
                BufferedReader bufferedReader = null;
                try {
                    url = new URL(urlString);

                    URLConnection urlConnection = url.openConnection();

                    inputStream = urlConnection.getInputStream();

                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                    bufferedReader = new BufferedReader(inputStreamReader);

                    String line;
                    sb = new StringBuffer();

                    // readLine strips line endings, so each line gets the system separator
                    // appended; for example, lines "a" and "b" become "a\nb\n" on Android.
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line).append(System.getProperty("line.separator"));
                    }
                } catch (FileNotFoundException fnfe) {

                    if (Weltaren.getEventListener() != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                ProgressDialogHelper.dismiss();
                            }
                        });
                    }
                    sendError(8);
                    Logger.logMessage("Video Server returned 404.", 1);
                    // Returning inside the catch skips the parse below, where sb may still be
                    // null, while the finally block still closes the reader.
                    return;
                } catch (Exception e) {
                    if (Weltaren.getEventListener() != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                ProgressDialogHelper.dismiss();
                            }
                        });
                    }
                    sendError(2);
                    Logger.logException(e, 0);
                    return;
                } finally {
                    try {
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (IOException ex) {
                        if (Weltaren.getEventListener() != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                    ProgressDialogHelper.dismiss();
                                }
                            });
                        }
                        Logger.logException(ex, 0);
                    }
                }
                result = sb.toString();

                // Hands the XML to the caching path, which starts its own thread, so this worker
                // ends as soon as that thread is started.
                loadVideoWithDataAndCache(result, internalGetAndShowHelperListener);
            }
        }).start();
    }

    /**
     * Runs when the player finishes preparing. It clears the precaching flag before posting
     * onVideoReady to the UI thread through the context cast to Activity.
     */
    private void sendReadyCached() {
        Logger.logMessage("sendReadyCached", 1);

        setVastPrecaching(false);

        if (listener != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoReady();
                }
            });
        }
    }

    /**
     * value is the code handed to onVideoError: 2 or 8 from this class, or the non-zero result of
     * VastProcessor.process.
     */
    private void sendError(final int value) {
        Logger.logMessage("sendError value(" + value + ")", 1);

        setVastPrecaching(false);

        if (listener != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoError(value);
                }
            });
        }
    }

    // Parses the VAST document and streams the picked media file directly
    public void loadVideoWithData(final String xmlData, final CompletionCallback internalGetAndShowHelperListener) {
        Logger.logMessage("loadVideoWithData\n" + xmlData, 0); // dump xml for debugging
        // This path does not set vastPrecaching to true, but sendReadyCached or sendError will
        // still set it false when the load ends.
        vastModel = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPicker mediaPicker = new DefaultMediaPicker(context);
                VastProcessor processor = new VastProcessor(mediaPicker);
                // 0 means the XML parsed and a media file was picked; any other value is passed
                // unchanged to the listener as the error code.
                int result = processor.process(xmlData);
                if (result == 0) {
                    vastModel = processor.getVastModel();

                    String videoUrl = vastModel.getPickedMediaFileURL();

                    // The player is shared through MediaPlayerManager, so starting a new load
                    // stops and resets whatever video it currently holds.
                    MediaPlayer mediaPlayer = MediaPlayerManager.getInstance().getMediaPlayer();
                    // isPlaying() may throw depending on the player's state
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                    } catch (IllegalStateException ise) {
                        // the player is not playing, nothing to stop
                    }

                    // reset returns the player to the Idle state, which MediaPlayer requires
                    // before setDataSource can be called again.
                    mediaPlayer.reset();

                    // prepareAsync returns at once, so readiness is reported only from here, first
                    // to the listener and then to the completion callback.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer player) {
                            sendReadyCached();
                            if(null != internalGetAndShowHelperListener) {
                                internalGetAndShowHelperListener.onComplete();
                            }
                        }
                    });

                    // The empty buffering listener and the logging info listener replace any set
                    // by an earlier load on the shared player.
                    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                        }
                    });

                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Logger.logMessage("onInfo | what = " + what + ", extra = " + extra, 0);
                            // Returning false marks the info event as not handled by this
                            // listener.
                            return false;
                        }
                    });
                    try {
                        // The picked URL is streamed directly, so playback depends on the network
                        // at play time.
                        mediaPlayer.setDataSource(videoUrl);
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        if (Weltaren.getEventListener() != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                    ProgressDialogHelper.dismiss();
                                }
                            });
                        }
                        Logger.logException(e, 1);
                        sendError(2);
                    }
                } else { // Tell to listener about errors right here
                    if (Weltaren.getEventListener() != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                ProgressDialogHelper.dismiss();
                            }
                        });
                    }
                    // The processor's own code reaches the listener, so codes other than 2 and 8
                    // can arrive here.
                    sendError(result);
                }
            }
        }).start();
    }

    // Parses the VAST document, caches the picked media file in the app's files folder and plays it from there
    public void loadVideoWithDataAndCache(final String xmlData, final CompletionCallback internalGetAndShowHelperListener) {
        Logger.logMessage("loadVideoWithData\n" + xmlData, 0); // dump xml for debugging
        vastModel = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaPicker mediaPicker = new DefaultMediaPicker(context);
                VastProcessor processor = new VastProcessor(mediaPicker);
                int result = processor.process(xmlData);
                if (result == 0) {
                    vastModel = processor.getVastModel();

                    final String videoUrl = vastModel.getPickedMediaFileURL();

                    final MediaPlayer mediaPlayer = MediaPlayerManager.getInstance().getMediaPlayer();
                    // isPlaying() may throw depending on the player's state
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                    } catch (IllegalStateException ise) {
                        // the player is not playing, nothing to stop
                    }

                    mediaPlayer.reset();

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer player) {
                            sendReadyCached();
                            if (null != internalGetAndShowHelperListener) {
                                internalGetAndShowHelperListener.onComplete();
                            }
                        }
                    });

                    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                        }
                    });

                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Logger.logMessage("onInfo | what = " + what + ", extra = " + extra, 0);
                            return false;
                        }
                    });
                    try {
                        // The cached file is looked up in onReady as
                        // filesDir/tmpVideoResources/assetName, so this name must match the one
                        // AssetCache.cacheVideoFile stores the video under.
                        final String assetName = NetworkUtils.getLastPathSegment(videoUrl);
                        AssetCache.cacheVideoFile(context, videoUrl, assetName, new WeltarenCacheListener() {
                            @Override
                                public void onReady() {
                                // The player is given the data only after caching reports ready,
                                // so onPrepared, and with it the ready notice, waits for the
                                // download.
                                String internalAppFilesFolder = context.getFilesDir().getAbsolutePath();
                                String dirPath = internalAppFilesFolder + File.separator + "tmpVideoResources";
                                File assetFile = new File(dirPath, assetName);

                                FileInputStream fis = null;
                                FileDescriptor fileDescriptor = null;
                                try {
                                    fis = new FileInputStream(assetFile);
                                    // The player keeps its own reference to the opened file once
                                    // setDataSource returns, so the stream can be closed right
                                    // after prepareAsync is started.
                                    fileDescriptor = fis.getFD();
                                    mediaPlayer.setDataSource(fileDescriptor);
                                    mediaPlayer.prepareAsync();
                                    fileDescriptor = null;
                                    fis.close();
                                } catch (Exception e) {
                                    try {
                                        if (fis != null) fis.close();
                                    } catch (IOException ignored) {
                                    }
                                    if (Weltaren.getEventListener() != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                                ProgressDialogHelper.dismiss();
                                            }
                                        });
                                    }
                                    Logger.logException(e, 0);
                                    sendError(2);
                                }
                            }
                        });
                    } catch (Exception e) {
                        if (Weltaren.getEventListener() != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                    ProgressDialogHelper.dismiss();
                                }
                            });
                        }
                        Logger.logException(e, 1);
                        sendError(2);
                    }
                } else { // Tell to listener about errors right here
                    if (Weltaren.getEventListener() != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_FAILED_CACHING_AD);
                                ProgressDialogHelper.dismiss();
                            }
                        });
                    }
                    sendError(result);
                }
            }
        }).start();
    }

    /**
     * Starts VastVideoActivity with the stored model, title, incentive flag and both reward
     * amounts as intent extras. With no model it only logs, and no listener is told.
     */
    public void playFullScreen(final String vastTitle, final boolean nonIncentVideoRequested, final double videoPointsReward, final double videoCurrencyReward) {
        Logger.logMessage("playFullScreen", 1);

        if (vastModel != null) {
            Intent vastPlayerIntent = new Intent(context, VastVideoActivity.class);

            vastPlayerIntent.putExtra("com.nexage.android.vast.player.vastModel", vastModel);
            vastPlayerIntent.putExtra("extra_key_vast_title", vastTitle);
            vastPlayerIntent.putExtra("extra_key_non_incent_video_requested", nonIncentVideoRequested);
            vastPlayerIntent.putExtra("credits", videoPointsReward);
            vastPlayerIntent.putExtra("currencyAmount", videoCurrencyReward);

            context.startActivity(vastPlayerIntent);
        } else {
            Logger.logMessage("vastModel is null; nothing to play", 1);
        }
    }

    /**
     * True only between a getVideoFromUrl call and the ready or error notice that ends it; direct
     * loadVideoWithData calls never raise it.
     */
    public boolean isVastPrecaching() {
        return vastPrecaching;
    }

    private void setVastPrecaching(boolean isVastPrecachingInProcess) {
        vastPrecaching = isVastPrecachingInProcess;
    }

    /**
     * Only the first companion of the first creative is used. STATIC_URL opens WeltarenEndCard,
     * IFRAME_URL opens the resource URL with ACTION_VIEW, and any other type or a missing list
     * shows nothing.
     */
    public void showEndCard() {
        if (vastModel == null) {
            return;
        }

        ArrayList<Creative> creativesList = vastModel.getCreativesList();
        if (creativesList == null || creativesList.isEmpty()) {
            return;
        }

        Creative creative = creativesList.get(0);
        ArrayList<CompanionAd> companionAdsList = creative.getCompanions();
        if (companionAdsList == null || companionAdsList.isEmpty()) {
            return;
        }

        CompanionAd companionAd = companionAdsList.get(0);

        switch (companionAd.getResourceType()) {
            case STATIC_URL: {
                Intent intent = new Intent(context, WeltarenEndCard.class);
                intent.putExtra("extra_key_companion_ad", companionAd);
                context.startActivity(intent);
                break;
            }
            case IFRAME_URL: {

                // The companion's iframe resource is opened as a URI by whatever app handles
                // ACTION_VIEW for it, outside this app's activities.
                Uri uriUrl = Uri.parse(companionAd.getIFrameResource());
                Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                context.startActivity(intent);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * onVideoReady and onVideoError are called by this class on the UI thread. The started,
     * completed and closed callbacks are not called anywhere in this class.
     */
    public interface VastVideoListener {

        /**
         * This method indicates that the video has been downloaded and is ready to play.
         */
        void onVideoReady();

        /**
         * This method indicates that there was an error downloading or preparing the video.
         *
         * @param errorCode {@code 2:} the VAST document could not be fetched, or its video not cached or prepared.
         *                  {@code 8:} the video server returned 404.
         *                  Other codes come from processing the VAST document.
         */
        void onVideoError(int errorCode);

        /**
         * This method notifies that the video has started playing
         */
        void onVideoStarted();

        /**
         * This method is called when the video has finished playing.
         */
        void onVideoCompleted();

        /**
         * This method is called when the video is closed.
         */
        void onVideoClosed();

    }
}
