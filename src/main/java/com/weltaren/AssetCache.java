/*
 * Image assets are cached in process-wide static state shared by every caller. Files are read from
 * the bitmapAssets subfolder of the app's files folder, the same subfolder
 * WeltarenHttpClient.loadImage writes downloads into, so a name fetched once is served from disk
 * on later calls. loadAdTypeIcon turns an ad type into a fixed icon name and goes through
 * loadAsset.
 */
package com.weltaren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltaren.model.WeltarenAdType;
import com.weltaren.view.BitmapHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class AssetCache {
    private static int assetsVersion = 0;
    private static int assetsCount = 0;
    /**
     * Copied from WeltarenConfig.sdkBaseUrl once, when this class loads, so a later change to that
     * field does not move asset downloads.
     */
    private static String assetsBaseDir = WeltarenConfig.sdkBaseUrl;
    private static List<String> assetNames = null;

    /**
     * Keyed by asset file name and private, so only this class reads it; loadAsset fills the
     * bitmap of an existing holder but never adds an entry.
     */
    private static HashMap<String, BitmapHolder> assetsMap = new HashMap<String, BitmapHolder>();

    // Looks the asset up in memory, then in the files folder, and downloads it otherwise.
    public static void loadAsset(Context context, String assetFileName, final BitmapListener imageListener) {
        final String assetAddress = assetsBaseDir + assetFileName;
        Logger.logMessage("assetFileName " + assetFileName, 1);
        // A memory hit needs both a cached bitmap and a listener; with a null listener the call
        // falls through to the file read and possibly a download.
        if (assetsMap != null && assetsMap.get(assetFileName) != null && assetsMap.get(assetFileName).getBitmap() != null && imageListener != null) {
            imageListener.onBitmapLoaded(assetsMap.get(assetFileName).getBitmap());
            Logger.logMessage("mAssetsHashMap.get(assetFileName).getBitmap() not null. Getting bitmap from memory (" + assetFileName + ")", 1);
            return;
        }
        try {
            String internalAppFilesFolder = context.getFilesDir().getAbsolutePath();
            Logger.logMessage("WeltarenAssets | getBitmapAsset() - setting dirPath..", 0);
            // Must match the "bitmapAssets" subfolder passed to loadImage below, or saved
            // downloads are never found here.
            String dirPath = internalAppFilesFolder + File.separator + "bitmapAssets";

            Logger.logMessage("WeltarenAssets | getBitmapAsset() - setting assetFile..", 0);
            File assetFile = new File(dirPath, assetFileName);

            Logger.logMessage("WeltarenAssets | getBitmapAsset() - setting fis..", 0);
            // A missing file throws FileNotFoundException, an IOException that is swallowed below
            // and leads to the download.
            FileInputStream fis = new FileInputStream(assetFile);

            // decodeStream yields null for unreadable data, which skips the return and also leads
            // to a download.
            Bitmap fromFileBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            if (fromFileBitmap != null) {

                if (assetsMap != null) {
                    // Without a map entry for this name the decoded bitmap is not kept, so the
                    // file is decoded again on each call.
                    BitmapHolder tmpHolder = assetsMap.get(assetFileName);
                    if (tmpHolder != null) {
                        Logger.logMessage("WeltarenAssets | getBitmapAsset() - setting loaded bitmap in memory holder..", 0);
                        tmpHolder.setBitmap(fromFileBitmap);
                    }
                } else {
                    Logger.logMessage("mAssetsHashMap is null, not setting bitmap " + fromFileBitmap, 0);
                }

                if (imageListener != null) {
                    imageListener.onBitmapLoaded(fromFileBitmap);
                }
                Logger.logMessage("mAssetsHashMap.get(assetFileName).getBitmap() - saving bitmap to memory (" + assetFileName + ")", 1);
                return;
            }
        } catch (IOException ignored) {
        } catch (NullPointerException npe) {
            // Logged, then handled like a file miss by falling through to the download.
            Logger.logException(npe, 0);
        }

        Logger.logMessage("bitmap was null not in memory and not in file, downloading (" + assetFileName + ")", 0);
        try {
            // getAssetHolder may pass null, in which case loadImage saves the file but updates no
            // holder; an exception while queueing is only logged and the listener gets no
            // callback.
            WeltarenHttpClient.getInstance(context).loadImage(context, imageListener, assetAddress, assetFileName, getAssetHolder(assetFileName), "bitmapAssets");
        } catch (Exception e) {
            Logger.logMessage(e.toString(), 0);
        }
    }

    /**
     * Returns null for unknown names.
     */
    public static BitmapHolder getAssetHolder(String assetFileName) {
        return assetsMap.get(assetFileName);
    }

    public static void loadAdTypeIcon(Context context, WeltarenAdType type, BitmapListener imageListener) {
        // A null type makes the switch throw NullPointerException, and a type without a case loads
        // nothing and never calls the listener; FREE_TRIAL and REGISTRATION share the gift icon.
        switch (type) {
            case PURCHASE:
                AssetCache.loadAsset(context, "ic_dollar.png", imageListener);
                break;
            case FREE_TRIAL:
                AssetCache.loadAsset(context, "ic_gift.png", imageListener);
                break;
            case REGISTRATION:
                AssetCache.loadAsset(context, "ic_gift.png", imageListener);
                break;
            case MOBILE_CONTENT:
                AssetCache.loadAsset(context, "ic_SMS.png", imageListener);
                break;
            case VIDEO:
                AssetCache.loadAsset(context, "ic_video.png", imageListener);
                break;
            case APP_INSTALL:
                AssetCache.loadAsset(context, "ic_google_play.png", imageListener);
                break;
        }
    }
}
