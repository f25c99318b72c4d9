/*
 * Supplies the pages of a horizontally endless carousel. Whenever it holds offers it reports
 * Integer.MAX_VALUE items and maps each adapter position back onto the offer list by modulo.
 * RecyclerView calls onCreateViewHolder and onBindViewHolder, which forward to createHolder and
 * bindHolder. Binding fills a CarouselPageView's title and rating and starts two image loads. The
 * offer list is shared by binding and click handling, setOffers replaces it and redraws every
 * page, and currentOffer records the offer bound last.
 */
package com.weltaren.view.carousel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.weltaren.Logger;
import com.weltaren.images.ImageLoadListener;
import com.weltaren.images.ImageLoader;
import com.weltaren.images.ImageOptions;
import com.weltaren.model.WeltarenOffer;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

public class CarouselAdapter extends RecyclerView.Adapter {

	private ArrayList<WeltarenOffer> offers;
	private Activity activity;
	/**
	 * Set on every bind, so this is the most recently bound page's offer, which may be a neighbour
	 * that RecyclerView bound ahead of display rather than the centred card.
	 */
	private WeltarenOffer currentOffer;

	public CarouselAdapter(Activity activity) {
		this.activity = activity;
		offers = new ArrayList<WeltarenOffer>();
	}

	public CarouselPageViewHolder createHolder(ViewGroup parent, int viewType) {
		final CarouselPageView pageView = new CarouselPageView(activity);
		final CarouselPageViewHolder pageViewHolder = new CarouselPageViewHolder(pageView);

		// set click listener for the element view

		pageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter position is folded back onto the real list, e.g. position 1,000,002
				// with 3 offers gives 1,000,002 % 3 = 0, the first offer.
				WeltarenOffer offer = offers.get(pageViewHolder.getAdapterPosition() % offers.size());
				if (offer != null)
					CarouselActivity.openOffer(activity, offer);
			}
		});

		return pageViewHolder;
	}

	public void bindHolder(CarouselPageViewHolder holder, int position) {
		// With no offers there is nothing to map onto, and the modulo below would divide by zero.
		if (offers.size() == 0)
			return;

		CarouselPageView pageView = holder.getPageView();
		// For example position 7 with 3 offers binds offer 7 % 3 = 1, the second one, so the list
		// repeats every 3 pages.
		WeltarenOffer offer = offers.get(position % offers.size());
		bindOffer(pageView, offer);
	}

	@Override
	public int getItemCount() {
		// The huge count means scrolling never reaches an end. Real positions are recovered by
		// modulo when binding.
		// With no offers there are no pages.
		return null != offers && offers.size() > 0 ? Integer.MAX_VALUE : 0;
	}

	public void setOffers(ArrayList<WeltarenOffer> offers) {
		// The list is copied, so later changes to the caller's list do not reach the adapter until
		// setOffers is called again; notifyDataSetChanged then rebinds all visible pages.
		this.offers = new ArrayList<WeltarenOffer>(offers);
		notifyDataSetChanged();
	}

	public WeltarenOffer getCurrentOffer() {
		return currentOffer;
	}

	private void bindOffer(CarouselPageView pageView, WeltarenOffer offer) {
		// Recorded before the views are filled, so getCurrentOffer already reflects this bind
		// while the images are still loading.
		currentOffer = offer;
		pageView.getTitleView().setText(offer.getTitle());
		pageView.setOfferRanking(offer.getRanking());

		// The listener grows the main image from scale 0 to 1 about its centre over 300 ms with an
		// overshoot, but only when the bitmap did not come from the cache, so recycled pages with
		// cached images appear at once.
		ImageLoader.load(pageView.getMainImageIV(),
				offer.getSquareNotIconImageUrl(), 0,
				new ImageLoadListener() {

					@Override
					public void onImageLoaded(ImageView imageView,
							Bitmap loadedBitmap, String url,
							boolean loadedFromCache) {

						ScaleAnimation scale;
						if (!loadedFromCache) {
							scale = new ScaleAnimation(0, 1, 0, 1,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
							scale.setDuration(300);
							scale.setInterpolator(new OvershootInterpolator());

							imageView.startAnimation(scale);
						} else {
							Logger.logMessage("loadedFromCache: " + loadedFromCache, 0);
						}
					}

				}, new ImageOptions(0, 0, 0, 0));

		// Same load and pop-in animation as above, applied to the round icon in the card's second
		// layer.
		ImageLoader.load(pageView.getIconImageIV(), offer.getSquareImageUrl(),
				0, new ImageLoadListener() {

					@Override
					public void onImageLoaded(ImageView imageView,
							Bitmap loadedBitmap, String url,
							boolean loadedFromCache) {
						ScaleAnimation scale;
						if (!loadedFromCache) {
							scale = new ScaleAnimation(0, 1, 0, 1,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
							scale.setDuration(300);
							scale.setInterpolator(new OvershootInterpolator());

							imageView.startAnimation(scale);
						} else {
							Logger.logMessage("loadedFromCache: " + loadedFromCache, 0);
						}			
					}

				}, new ImageOptions(0, 0, 0, 0));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The cast holds because onCreateViewHolder returns only CarouselPageViewHolder instances
		// built by createHolder.
		bindHolder((CarouselPageViewHolder) viewHolder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

}
