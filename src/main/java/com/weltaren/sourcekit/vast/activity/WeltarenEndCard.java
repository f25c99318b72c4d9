/*
 * Activity that shows a companion ad as a full-screen image with a small close button drawn over
 * its top-left area. The ad comes from an intent extra and is shared by the click handler and the
 * tracking loop. Tapping the image opens its click-through URL, if it has one, and disables the
 * image. onResume enables it again, so each visit accepts one tap. Every tracking URL is requested
 * asynchronously each time onCreate runs, and the results are only logged.
 */
package com.weltaren.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weltaren.Logger;
import com.weltaren.NetworkHelper;
import com.weltaren.images.ImageLoader;
import com.weltaren.sourcekit.util.BitmapDecoder;
import com.weltaren.sourcekit.vast.model.CompanionAd;
import com.weltaren.util.ScreenUtils;

import java.util.ArrayList;

public class WeltarenEndCard extends Activity {

    /**
     * Set from the intent in onCreate before any listener or the tracking loop reads it.
     */
    private CompanionAd companionAd;
    /**
     * Kept as a field so both the click listener and onResume can toggle its enabled state.
     */
    private ImageView imageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The sender must use this same key, because every later use of companionAd dereferences
        // it.
        companionAd = (CompanionAd) intent.getSerializableExtra("extra_key_companion_ad");

        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty click-through URL skips the browser launch, but the tap still
                // disables the image below.
                if (!TextUtils.isEmpty(companionAd.getClickThroughUrl())) {
                    Uri uri = Uri.parse(companionAd.getClickThroughUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                // Blocks repeated taps, e.g. while the viewer opened by the tap is in front, until
                // onResume re-enables the image.
                imageView.setEnabled(false);
            }
        });
        ImageLoader.load(imageView, companionAd.getStaticResource(), 0, null, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);

        ImageButton close = new ImageButton(this);
        // The close icon comes from an embedded Base64 image string decoded into a drawable, so it
        // needs no resource file.
        Drawable drawable = BitmapDecoder.decodeBase64Drawable(getResources(), "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAQAAAD9CzEMAAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAACxMAAAsTAQCanBgAAAAHdElNRQffBx0GJjNHbMmIAAAE5klEQVRYw52YW2wVVRSG/+nFlhYQhUo49YKFIsZqtImWIIYYhZZgMMpFgzEotEhjBIyJEE1E44P6ojyooDxoYqKJIZqIhouKUUSM4aIE5NY2rRRQCC1COb3Rfj7MnH32njNzeup+OZ29//Wv2Wut/a899RQzkOf/FqlEEzRD1ZqkhEo1qB6dVpMOaLfa1e312ujM4WWj5yZNV61mKRFjfUY7tE2/eH9lcxFJLzGe9fzJIEOPI7zNNSm7nMglltKRE7k/Buni2ZxDREIfaXZosl9d6lG/BiTlq1DFKtVVIcwWPee1hYPlhSPPHG3UjY7hH/pN+3VEbTqrpDyNUJkm6lZVq0Z3OMgWrfa2xOYDT+IpupzNf08t5cTgSTCLrQ7+XxqzJXapAz7HLJOTmAQi8qjljGV1hfkRaCQxl34L9gnF8cQh61I2W7YwPVRRSGISbRZkJV6OZZfa4yoruOeZ6lgjiZ0WfV3OVW27eNLaxR6KXcgKi/6J4ZA7L/mC4Rjg+YAFSZTRa5Y2pGuG0G/mW9tZwpN43/A0kRYYNprpZkanK0diBPO5JTPZSCKPudSk15BECbsN15rUHippNpP3uoXJJvrpZKaiHLxOH0kWhlzM4XLA1ZMCLzP0X7lEvBfMd/qFh53Sl4O1XuY5rvPZYfga/SBsNhPVDvQ+MILXyjQr7gW8ZhXFfsqcnS1gIFg5LIlruRA87mKU8/5lXLRoTvkukMSrhgLgY0Kyxz+pIFEpagzwlXC1cJvjopMaSeJFR1B+pigjO+8Ea/3UizXBw2U3lgF0JmctspPcFaL/KaqMucf0iQ/FZ8FDO7dHHqCH6LAITzv03zAy6pTgGcQPYp9pfGNjJGCGKTxCUj4ukl4SJwLMCdEe/HkgSvUDF9NCXQLg93BqHbvvUpKfpxHB3IBHdEdF3q9aqqSzcEjVXl8WxeoKfovyctS18SHcgKZmxaejMVSIkESj00780UZVvOrybSpEYu+QSW6Iuaw0h9qKbZlK8nHxqSnTqkj65Q7pISfd+5gc1VbdMk0dnCQPR5RbA0mLcA/Xs9DqHXDQF/OQ5d3moH2QfoB1dhaQxBJHc44zTpKodTLSxBTbBZJYb6SiQYylM3XsGe2IXaUTnKOUmKQvdgK1nZGhsJ43UZmSIddkbhRgL+XO2jP0mLUf0+URkusj/mS9gX4dajiNJrUV4Q7NooDmNHc68S9km+Fb4U9NpsVM3e905HwagWN+7EP58XiEPs4z0dVT6ugOuLpNTtlkCXJxaBeV8Xckyv28WG5Hs8twrZUIphNcsq4tecO7tjiBe8vwtDIey/Ny61a67P9cvCSJtdbFa7Vhwdcc+xo+d7gu8G8n3VbVFYZF7WYjewD15OfmJDgZhSyhz1hf8CUk/AbzrNqGDVw39BWYVLLftSyTzI6xY5Fzdlt4euh3l1jCMcuqj8fi6P0W747DPEgBXlTnxUPUcdDB99CQ5Ssz5iOwTZ9rp07pkpK6IqlAJRqlhB7QYpU7yHat8r7AoY3qYlVapwUZ0xf0tzrUK6lYYzRBYzIQX+ol7yjx/z6wklbCo5xjOOMij1OUc3EHXwZvcimiF4dHPx284X/RMbyDI1HKSrbS5PQwu16a2M5KxmQr56zh8iSRr8mqUIUqlNANulqD6tJJnVKLmtWqo15AHkf0HzClF01ZOo0kAAAAAElFTkSuQmCC");
        close.setImageDrawable(drawable);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setBackgroundColor(Color.TRANSPARENT);

        Pair<Integer, Integer> screenDimensions = ScreenUtils.getScreenSize(this);
        // Scales the button from the shorter screen side, so it is the same size in portrait and
        // landscape.
        int scaleUIReferenceSize = Math.min(screenDimensions.first, screenDimensions.second);
        // 13% of the shorter side, truncated: a 1080x1920 screen gives (int)(0.13 * 1080) = 140
        // pixels square.
        scaleUIReferenceSize = (int)(0.13 * scaleUIReferenceSize);
        int closeDimens = scaleUIReferenceSize;

        RelativeLayout.LayoutParams closeParams= new RelativeLayout.LayoutParams(closeDimens, closeDimens);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        close.setLayoutParams(closeParams);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes this activity; no result is returned to the caller.
                finish();
            }
        });

        FrameLayout frameLayout = new FrameLayout(getApplicationContext());
        // The close button is added after the image, so it draws on top of it and receives touches
        // in its area first.
        frameLayout.addView(imageView);
        frameLayout.addView(close);

        setContentView(frameLayout);

        // Tracking fires on every onCreate, including re-creation of the activity, with no
        // deduplication.
        ArrayList<String> companionTrackingUrls = companionAd.getTrackingUrls();
        for (final String trackingUrl : companionTrackingUrls) {
            // Each URL is a separate async request; a failure is logged and does not stop or retry
            // the others.
            NetworkHelper.fetchStringAsync(this, trackingUrl, new NetworkHelper.StringResultListener() {
                @Override
                public void onSuccess(String response) {
                    Logger.logMessage("loadCompanionAds_SingleCreativeMode | Companion url successfully fired. url = " + trackingUrl + ". Response (" + response + ")", 0);
                }
                @Override
                public void onError(Exception e) {
                    Logger.logException(e, 0);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the image so a viewer returning to the end card can tap it again.
        imageView.setEnabled(true);
    }
}
