/*
 * Strategy that VastProcessor.process calls once per parsed document, passing every MediaFile in
 * document order, possibly none.
 */
package com.weltaren.sourcekit.vast.processor;

import com.weltaren.sourcekit.vast.model.MediaFile;

import java.util.List;

/**
 * Chooses which of a VAST document's media files to play; null when none suits.
 */
public interface MediaPicker {

	MediaFile pickVideo(List<MediaFile> mediaFiles);
}
