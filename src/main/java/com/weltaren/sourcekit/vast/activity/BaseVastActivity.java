/*
 * Builds its layout in code: a root in the subclass's background color holds a black player area
 * sized by createLayoutParams. That area holds a SurfaceView of getScreenSize, the title from the
 * extra_key_vast_title extra, and an X button. The shared MediaPlayer is bound to the surface
 * while the surface exists, started on resume and paused on pause. Every exit, whether back, X or
 * the end of the video, goes through onClose, which resets GlobalState's UI state before
 * finishing.
 */
package com.weltaren.sourcekit.vast.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaren.GlobalState;
import com.weltaren.Logger;
import com.weltaren.sourcekit.vast.MediaPlayerManager;
import com.weltaren.sourcekit.vast.VastVideoController;

/**
 * Plays the video that VastVideoController prepared on the shared MediaPlayer, with the ad's
 * title above it and a close button. It tells VastVideoController's listener when the video
 * starts, completes and is closed; a completed video closes the screen as the close button does.
 * Subclasses give the size, layout and background of the player area.
 */
public abstract class BaseVastActivity extends Activity {

    /**
     * The shared player from MediaPlayerManager; this screen never prepares or releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Limits onVideoStarted to the first successful resume; later resumes after a pause restart
     * playback without telling the listener again.
     */
    private boolean started;

    abstract Point getScreenSize();

    abstract RelativeLayout.LayoutParams createLayoutParams();

    abstract int getBackgroundColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle or key gives a null title, so the title view shows nothing.
        String title = extras == null ? null : extras.getString("extra_key_vast_title");

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(getBackgroundColor());

        RelativeLayout playerArea = new RelativeLayout(this);
        playerArea.setLayoutParams(createLayoutParams());
        playerArea.setBackgroundColor(Color.BLACK);
        root.addView(playerArea);

        SurfaceView surfaceView = new SurfaceView(this);
        Point size = getScreenSize();
        // The surface is sized from getScreenSize in pixels, separately from the player area's
        // layout params.
        surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(size.x, size.y));
        playerArea.addView(surfaceView);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        playerArea.addView(titleView);

        Button closeButton = new Button(this);
        closeButton.setText("X");
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
        playerArea.addView(closeButton);
        setContentView(root);

        mediaPlayer = MediaPlayerManager.getInstance().getMediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the listener hears onVideoCompleted first, then onClose sends
                // onVideoClosed.
                if (VastVideoController.listener != null) {
                    VastVideoController.listener.onVideoCompleted();
                }
                onClose();
            }
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player draws only while a surface exists; the display is cleared on destroy
                // so the player does not hold a dead surface.
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mediaPlayer.setDisplay(null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start throws IllegalStateException when the player is in the wrong state; that is
        // logged, started stays false and the start callback is skipped.
        try {
            mediaPlayer.start();
            if (!started) {
                started = true;
                if (VastVideoController.listener != null) {
                    VastVideoController.listener.onVideoStarted();
                }
            }
        } catch (IllegalStateException e) {
            Logger.logException(e, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Logger.logException(e, 0);
        }
    }

    @Override
    public void onBackPressed() {
        onClose();
    }

    /**
     * Stops the video, frees the UI state, tells the listener and closes the screen.
     */
    protected void onClose() {
        try {
            // stop is attempted even after completion; a wrong-state exception is logged and
            // closing goes on.
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            Logger.logException(e, 0);
        }
        // The UI state is reset before the listener is told, so a listener that reads GlobalState
        // sees no ad showing.
        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        if (VastVideoController.listener != null) {
            VastVideoController.listener.onVideoClosed();
        }
        finish();
    }
}
