package com.weltaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.util.ImageDrawables;

/**
 * Row of ten half-star images, two per star, with a weighted spacer after each pair. The images
 * exist only once the asset has loaded.
 */
public class StarsView extends LinearLayout
{
	private View[] starViews;
	private float ranking = -1;

	public StarsView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);

		setBackgroundColor(Color.TRANSPARENT);

		// Ten slots for five stars of two halves each, filled in the load callback, which applies
		// a ranking set before it.
		starViews = new View[10];
		setupLayout(context);
	}

	public void setRanking(float ranking)
	{
		if (ranking < 0 || ranking > 5)
		{
			Log.e("ContentValues", "StarsView can only contain a ranking of 0..5");
			return;
		}

		this.ranking = ranking;
		if (starViews[9] == null)
		{
			return;
		}

		int fullyFilledStarCount = (int)ranking;
		float remainder = ranking - (int)ranking;

		int maxStarViews = 10;
		// For example, 3.6 gives 6 halves for the full stars, and its 0.6 remainder adds 1, so 7
		// halves show. 4.8 adds 2 and shows all 10.
		int starsToShow = fullyFilledStarCount * 2; // each star has 2 parts

		if (remainder >= 0.25 && remainder < 0.75)
		{
			// show "half stars" - one half star weight
			starsToShow += 1;
		}
		else if (remainder >= 0.75)
		{
			// add whole star - both star parts
			starsToShow += 2;
		}

		for (int i=0; i < starsToShow; ++i)
		{
			starViews[i].setVisibility(View.VISIBLE);
		}

		// INVISIBLE rather than GONE keeps each hidden half's slot, so the visible stars do not
		// shift.
		for (int i=starsToShow; i<maxStarViews; ++i)
		{
			starViews[i].setVisibility(View.INVISIBLE);
		}

		requestLayout();
	}

	private void setupLayout(Context context)
	{
		/* layout params for each rating star */
		LayoutParams eachStarParams = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
		eachStarParams.weight = 1;

		/* weighted view for spacing between each image view (leftover after weight is taken up) */
		LayoutParams spacingParams = new LayoutParams(0,1);
		spacingParams.weight = 1;

		AssetCache.loadAsset(context, "yello_star.png", new BitmapListener() {
			@Override
			public void onBitmapLoaded(Bitmap responseBitmap) {
				for (int i=0; i < 10; i++)
				{
					final int starIndex = i;
					ImageView starIV = new ImageView(context);
					starIV.setLayoutParams(eachStarParams);

					starIV.setImageBitmap(responseBitmap);
					starIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					starIV.setAdjustViewBounds(true);

					addView(starIV);
					// Odd indices close a star, so the spacer goes between stars, not between
					// halves.
					if (i % 2 == 1)
					{
						View spacerView = new View(context);
						spacerView.setLayoutParams(spacingParams);
						addView(spacerView);
					}

					starViews[starIndex] = starIV;

					// Mirroring after every image makes each odd half the mirror of the even half
					// before it.
					responseBitmap = ImageDrawables.flipHorizontally(responseBitmap);
				}
				if (ranking >= 0)
				{
					setRanking(ranking);
				}
			}

			@Override
			public void onBitmapError() {
			}
		});
	}
}
