package com.weltaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.widget.TextView;

/* ------------------------------------------------------------
 * Typing class. Reveals the text one character at a time and
 * starts over once the whole text is shown.
 * Uses Runnable to delay character drawn a set amount of milliseconds.
 * ------------------------------------------------------------*/

public class TypewriterTextView extends TextView {

    private int charIndex;
    private CharSequence text;
    /**
     * Milliseconds per character. A new value takes effect from the next post.
     */
    private long characterDelay = 350;
    private Handler handler = new Handler();
    private boolean paused;
    private Paint paint;


    public TypewriterTextView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void startTyping(CharSequence newText) {
        this.text = newText;
        this.charIndex = 0;
        setText("");
        paused = false;
        // Dropping pending callbacks, a pending restart included, stops two chains from typing at
        // once.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(typeRunnable, characterDelay);
    }

    public void pause() {
        paused = true;
    }

    public void setCharacterDelay(long millis) {
        this.characterDelay = millis;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A removed view stops typing, so the handler no longer holds it.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

    }

    /* Runnable creates a one-shot message pump that is Handled by Handler. */
    private Runnable typeRunnable = new Runnable() {
        @Override
        public void run() {
            // A paused chain does not repost. Only startTyping resumes it, and it starts again
            // from the first character.
            if (!paused) {
                // Pre-increment shows the first charIndex characters: "abc" shows "a", "ab", then
                // "abc". The text needs at least one character, since subSequence(0, 1) throws on
                // an empty one.
                TypewriterTextView.this.setText(text
                        .subSequence(0, ++charIndex));
                if (charIndex < text.length()) {
                    handler.postDelayed(typeRunnable, characterDelay);
                } else {
                    // The full text stays on screen for one more delay before typing restarts from
                    // empty.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // A pause during this delay holds the full text.
                            if (!paused) {
                                startTyping(text);
                            }
                        }

                    }, characterDelay);
                }
            }
        }
    };


}
