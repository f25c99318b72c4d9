/*
 * RecyclerView with a GridLayoutManager whose adapter binds the offers array to OfferItemView2
 * cells. setAdsData swaps the array and asks for a full rebind; each bind fills text and images
 * and installs a click listener that casts the context to WeltarenBoardActivity, so the grid must
 * live in that activity.
 */
package com.weltaren.view.recycler;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.LocalisationManager;
import com.weltaren.images.ImageLoader;
import com.weltaren.model.WeltarenOffer;
import com.weltaren.view.OfferItemView2;
import com.weltaren.view.WeltarenBoardActivity;

import java.text.DecimalFormat;

/**
 * The offerwall grid: one OfferItemView2 cell per offer. A click on a cell hands the offer and
 * the cell's place on screen to the WeltarenBoardActivity that hosts the grid.
 */
public class OffersGridView extends RecyclerView {

	private final GridLayoutManager layoutManager;
	private final OffersAdapter adapter = new OffersAdapter();
	/**
	 * Empty rather than null so getItemCount is 0 before the first setAdsData.
	 */
	private WeltarenOffer[] offers = new WeltarenOffer[0];

	public OffersGridView(Context context, int columns) {
		super(context);
		layoutManager = new GridLayoutManager(context, columns);
		setLayoutManager(layoutManager);
		setAdapter(adapter);
	}

	public void setAdsData(WeltarenOffer[] offers) {
		// The array is held as given, not copied.
		this.offers = offers;
		adapter.notifyDataSetChanged();
	}

	public void setNumberOfColumns(int columns) {
		// Changes the column count on the existing layout manager without rebuilding the adapter.
		layoutManager.setSpanCount(columns);
	}

	private class OffersAdapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// ViewHolder is abstract, hence the empty anonymous subclass.
			return new ViewHolder(new OfferItemView2(parent.getContext())) {
			};
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Cells are recycled, so every view the cell shows is set again on each bind.
			final OfferItemView2 cell = (OfferItemView2) holder.itemView;
			final WeltarenOffer offer = offers[position];
			cell.setAdId(offer.getAdId());
			ImageLoader.load(cell.getOfferImageView(), offer.getSquareImageUrl(), 0, null, null);
			cell.getOfferTitleTextView().setText(offer.getTitle());
			cell.getOfferDescriptionTextView().setText("" + offer.getDescription());
			if (offer.getIsOfferForAccumulation()) {
				// Accumulation offers show a bundled icon and their accumulation points instead of
				// the currency image and credits.
				AssetCache.loadAsset(getContext(), "ic_accumulation.png", bitmapInto(cell.getOfferCurrencyImageView()));
			} else {
				ImageLoader.load(cell.getOfferCurrencyImageView(), offer.getCurrencyImageUrl(), 0, null, null);
			}
			// Default pattern: whole numbers print without a decimal point and fractions keep up
			// to three digits, e.g. 2.0 shows "2" and 2.5 shows "2.5".
			DecimalFormat format = new DecimalFormat();
			format.setDecimalSeparatorAlwaysShown(false);
			double credits = offer.getIsOfferForAccumulation() ? offer.getAccumulationOfferPoints() : offer.getCredits();
			cell.getOfferCreditTextView().setText(format.format(credits) + "\n" + offer.getCreditsName());
			if (offer.getType() != null) {
				AssetCache.loadAdTypeIcon(getContext(), offer.getType(), bitmapInto(cell.getOfferPriceTermImageView()));
			}
			cell.getOfferPriceTextView().setText(LocalisationManager.localisePriceTerm(offer.getPrice()));
			// Replacing the listener on each bind makes a click use this position's offer, not the
			// one the recycled cell showed before.
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int[] location = new int[2];
					// The tapped cell's position on screen travels with the offer.
					v.getLocationOnScreen(location);
					((WeltarenBoardActivity) getContext()).offerWallItemClicked(offer, location);
				}
			});
		}

		@Override
		public int getItemCount() {
			return offers.length;
		}

		private BitmapListener bitmapInto(final ImageView imageView) {
			return new BitmapListener() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}

				// Load errors are ignored, leaving the image view as it was.
				@Override
				public void onBitmapError() {
				}
			};
		}
	}
}
