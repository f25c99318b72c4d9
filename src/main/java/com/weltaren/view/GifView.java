package com.weltaren.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.InputStream;

/**
 * Plays a GIF from a stream by drawing Movie frames on each redraw, stretched to the view's size.
 */
public class GifView extends RelativeLayout {

    private Movie movie;

    private long startTime;

	private float scaleX;
	private float scaleY;

    private Activity activity;
    
    private boolean playing;
	private boolean pauseDrawn=false;

    
    public GifView(Activity activity) {
        super(activity);
        this.activity = activity;
        this.playing = false;
        // Movie.draw does not render on a hardware-accelerated canvas, so this view uses a
        // software layer wherever layer types exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }
        setBackgroundColor(Color.TRANSPARENT);
    }

    /** Decodes the given GIF image stream and starts playing it. */
    public void setGifStream(InputStream stream) {
        movie = Movie.decodeStream(stream);
        playing = true;
        updateScale();
        postInvalidate();
    }

	private void updateScale() {
		if (movie != null) {
			// The movie is stretched to the current view size without keeping its aspect ratio;
			// e.g. a 100x100 GIF in a 300x150 view gives scales 3 and 1.5.
			scaleX = getWidth() / (1f * movie.width());
			scaleY = getHeight() / (1f * movie.height());
		}
	}
	
	public void pause() {
		playing = false;
	}
	
	public void play() {
		playing = true;
		// The paused view stopped asking for frames, so drawing is started again here.
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A stream set before layout got a zero size, so the scale follows the view's size.
		updateScale();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        
        if (movie == null)
            return;
        
        canvas.scale(scaleX, scaleY);
        
        if (playing) {
            long now = SystemClock.uptimeMillis();

            if (startTime == 0) {
                // The start time of playing the gif.
                startTime = now;
            }
            
            // A non-animated GIF reports a duration of 0.
            int duration = movie.duration();
            // Elapsed time wraps by the duration so the animation loops; e.g. 2500 ms into a 1000
            // ms GIF shows the frame at 500 ms.
            int relTime = duration > 0 ? (int) ((now - startTime) % duration) : 0;
            movie.setTime(relTime);
            
            movie.draw(canvas, 0, 0);
            // Each frame requests the next one, so drawing continues for as long as playing is
            // true.
            postInvalidate();
        } else {
        	// While paused, the first frame is shown, and the extra redraw is requested only once.
        	movie.setTime(0);
        	movie.draw(canvas, 0, 0);
        	if (!pauseDrawn) {
        		pauseDrawn = true;
        		postInvalidate();
        	}
        }
	}
}
