/*
 * Shows a small translucent popup telling the user an app download has started, then closes
 * itself. onCreate builds the view tree in code, dismisses the shared progress dialog and
 * schedules a fade-out ten seconds later; onResume fades the popup in. The activity finishes when
 * the fade-out ends, when the X is tapped, or when the user touches anywhere outside the popup.
 * Touches on the popup itself are swallowed.
 */
package com.weltaren.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ApkDownloadDialogActivity extends Activity {

    /**
     * Full-screen transparent container created in initViews; initViews must run before
     * buildLayout and before either fade animation touches popupLayout.
     */
    private RelativeLayout rootLayout;
    private LinearLayout popupLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Not-touch-modal lets touches outside the window's bounds pass to windows behind it. The
        // no-title feature has to be requested before setContentView, so this window setup runs
        // ahead of building the content.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        initViews(this);
        buildLayout(this);
        ProgressDialogHelper.dismiss();
        setContentView(rootLayout);
        // The Handler is bound to the looper of the calling thread, here the main thread, so the
        // delayed run executes on the UI thread; 10000 ms gives the popup ten seconds before the
        // 500 ms fade-out.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (ApkDownloadDialogActivity.this != null && !ApkDownloadDialogActivity.this.isFinishing()) {
                    AlphaAnimation anim = createFadeAnimation(false);
                    anim.setAnimationListener(new AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        // Hides the popup before finishing so it does not jump back to full alpha
                        // once the animation stops applying.
                        public void onAnimationEnd(Animation animation) {
                            popupLayout.setVisibility(View.INVISIBLE);
                            finish();
                        }
                    });
                    popupLayout.startAnimation(anim);
                }
            }
        }, 10000);
    }

    private void initViews(Context context) {
        rootLayout = new RelativeLayout(context);
        popupLayout = new LinearLayout(context);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the popup fades in again each time the activity returns to the
        // foreground.
        AlphaAnimation anim = createFadeAnimation(true);
        popupLayout.startAnimation(anim);
        super.onResume();
    }

    private AlphaAnimation createFadeAnimation(boolean fadeIn) {
        // Resets visibility each time an animation is built, undoing the INVISIBLE set at the end
        // of a fade-out.
        popupLayout.setVisibility(View.VISIBLE);
        AlphaAnimation anim;
        if (fadeIn) {
            anim = new AlphaAnimation(0.0f, 1.0f);
        } else {
            anim = new AlphaAnimation(1.0f, 0.0f);
        }
        anim.setDuration(500);
        return anim;
    }

    protected void buildLayout(Context context) {
        final int POPUP_EDGE_SIZE_IN_DIP = 250;
        // Converts 250 dp to pixels for the current density; at density 2.0 the popup is a 500 by
        // 500 pixel square.
        int contentViewEdgeSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, POPUP_EDGE_SIZE_IN_DIP, context.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(contentViewEdgeSize, contentViewEdgeSize);

        // Alpha 0xaa over black gives a translucent dark box, while the root stays fully
        // transparent at 0x0.
        popupLayout.setBackgroundColor(0xaa000000);
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        popupLayout.setLayoutParams(contentLayoutParams);

        RelativeLayout.LayoutParams windowViewLPs = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(windowViewLPs);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.addView(popupLayout);
        rootLayout.setBackgroundColor(0x0);

        addContent(context, contentViewEdgeSize);
    }

    private void addContent(Context context, int popupEdge) {

        LinearLayout.LayoutParams textViewLPs = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins scale with the popup edge: for a 500 px edge the left and right margins are 50
        // px, and the top margin is 500 / 18 = 27 px after integer division.
        textViewLPs.leftMargin = popupEdge / 10;
        textViewLPs.topMargin = popupEdge / 18;
        textViewLPs.rightMargin = textViewLPs.leftMargin;

        TextView titleTv = new TextView(context);
        // The same LayoutParams object is set on both the title and the body, so changing it
        // changes both.
        titleTv.setLayoutParams(textViewLPs);
        titleTv.setText("Download Started...");
        titleTv.setTextColor(Color.WHITE);
        
        TextView bodyTv = new TextView(context);
        bodyTv.setLayoutParams(textViewLPs);
        bodyTv.setText("Once you install the app, make sure you complete the offer, as specified in the ad, to get rewarded." + System.getProperty("line.separator")
                + System.getProperty("line.separator") + "You can keep track of the download in the notification bar.");
        bodyTv.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams xTextViewLPs = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        xTextViewLPs.topMargin = popupEdge / 50;
        xTextViewLPs.leftMargin = popupEdge / 20;

        TextView xTv = new TextView(context);
        xTv.setLayoutParams(xTextViewLPs);
        xTv.setText("X");
        xTv.setTextColor(Color.WHITE);
        xTv.setTypeface(Typeface.SERIF);
        xTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        xTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Consuming every touch on the popup keeps it from reaching the root listener, which would
        // close the activity.
        popupLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        rootLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });

        // In this order the vertical layout shows the X first, then the title, then the body.
        popupLayout.addView(xTv);
        popupLayout.addView(titleTv);
        popupLayout.addView(bodyTv);
    }
}
