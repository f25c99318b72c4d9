/*
 * Lazy process-wide singleton around one MediaPlayer; both getters are synchronized and nothing
 * here resets them, so the preparing code and the player screen get the same instance.
 */
package com.weltaren.sourcekit.vast;

import android.media.MediaPlayer;

/**
 * Holds the one MediaPlayer that prepares a video ad and the player screen then plays.
 */
public class MediaPlayerManager {

    private static MediaPlayerManager instance;
    private MediaPlayer mediaPlayer;

    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    public synchronized MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }
}
