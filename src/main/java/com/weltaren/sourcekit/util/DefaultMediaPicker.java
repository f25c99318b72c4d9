/*
 * Scores each playable media file by how far its pixel area is from the screen's and returns the
 * closest, or null when none is playable.
 */
package com.weltaren.sourcekit.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.weltaren.sourcekit.vast.model.MediaFile;
import com.weltaren.sourcekit.vast.processor.MediaPicker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks, among the media files of a type the device plays (MP4, 3GPP, WebM), the one whose size
 * is closest to the screen's. A file without a size counts as the farthest.
 */
public class DefaultMediaPicker implements MediaPicker {

	private static final List<String> SUPPORTED_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

	private final int screenArea;

	public DefaultMediaPicker(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenArea = metrics.widthPixels * metrics.heightPixels;
	}

	@Override
	public MediaFile pickVideo(List<MediaFile> mediaFiles) {
		MediaFile best = null;
		long bestDistance = Long.MAX_VALUE;
		for (MediaFile mediaFile : mediaFiles) {
			String type = mediaFile.getType();
			// Files without a URL, without a type, or of another type are skipped; the type check
			// ignores case.
			if (TextUtils.isEmpty(mediaFile.getValue()) || type == null || !SUPPORTED_TYPES.contains(type.toLowerCase(Locale.US))) {
				continue;
			}
			// A sizeless file scores Long.MAX_VALUE - 1, which still beats the start value, so it
			// is chosen only when no sized file is present.
			long distance = Long.MAX_VALUE - 1;
			if (mediaFile.getMediaWidth() != null && mediaFile.getMediaHeight() != null) {
				// On a 1080×1920 screen (area 2073600), a 1280×720 file scores 1152000 and a
				// 1920×1080 file scores 0; on a tie the earlier file is kept.
				distance = Math.abs(mediaFile.getMediaWidth().longValue() * mediaFile.getMediaHeight().longValue() - screenArea);
			}
			if (distance < bestDistance) {
				best = mediaFile;
				bestDistance = distance;
			}
		}
		return best;
	}
}
