/*
 * Sets up the endless offer carousel: a horizontal LinearLayoutManager, a CarouselAdapter that
 * repeats the offers, and spacing between cards. It starts scrolled to the middle of the adapter's
 * Integer.MAX_VALUE range so the user can scroll far in both directions. Offers go in, and the
 * current offer comes out, by passing straight through to the adapter.
 */
package com.weltaren.view.carousel;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.weltaren.model.WeltarenOffer;
import com.weltaren.util.ScreenUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

// endless list

public class CarouselView extends SnappingRecyclerView {

	protected static final int cardHeight = CarouselPageView.cardHeight;
	
	private CarouselAdapter offerAdapter;
	
	private LinearLayoutManager layoutManager;
	

	public CarouselView(Activity activity) {
		super(activity);
		setMainView(activity);
		
	}

	private void setMainView(Activity activity) {
		// The layout manager must be installed first, because centerItem reads it back with
		// getLayoutManager.
		initLayoutManager();

		setHasFixedSize(true);
		
		setHorizontalScrollBarEnabled(false);

		offerAdapter = new CarouselAdapter(activity);
		offerAdapter.setHasStableIds(false);

		
		setAdapter(offerAdapter);

		// space between list items
		addItemDecoration(new ItemSpacingDecoration(this.itemSpacing));
	}

	public WeltarenOffer getCurrentOffer() {
		return offerAdapter.getCurrentOffer();
	}

	private void initLayoutManager() {
		layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		setLayoutManager(layoutManager);
		// Position 1,073,741,823 leaves about a billion pages on each side, and centerItem offsets
		// it so that card starts centred in the display width.
		int HALF_MAX_VALUE = Integer.MAX_VALUE / 2;
		centerItem(ScreenUtils.getDisplayWidth(), HALF_MAX_VALUE);
		
	}

	public void setOffers(ArrayList<WeltarenOffer> validOffers) {
		offerAdapter.setOffers(validOffers);
	}

	public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
		private int spacing;

		public ItemSpacingDecoration(int space) {
			spacing = space;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {

			// Equal spacing between items
			outRect.bottom = spacing;
			// Each card gets the spacing on both sides, so neighbours sit two spacings apart;
			// centerItem counts the same 2 * itemSpacing in a card's width.
			outRect.left = spacing;
			outRect.right = spacing;

		}
	}

}
