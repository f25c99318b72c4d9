/*
 * A RecyclerView that snaps each fling to the neighbouring item and keeps an item centred across
 * orientation changes. It keeps a screen width, the longer display side in landscape and the
 * shorter otherwise, which fling uses to find the centred position. An optional IndicatorView is
 * stepped back or forward on each fling. A LinearLayoutManager must be installed before
 * centerItem, fling or a configuration change runs, since each casts getLayoutManager.
 */
package com.weltaren.view.carousel;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.weltaren.util.ScreenUtils;
import com.weltaren.view.IndicatorView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class SnappingRecyclerView extends RecyclerView {

	/**
	 * Field initialisers run after the super constructor, so getContext already returns the view's
	 * context here.
	 */
	protected final int itemSpacing = (int) ScreenUtils.dpToPx(getContext(),
			8.0f);

	private int screenWidth;

	private IndicatorView pageIndicator;

	public SnappingRecyclerView(final Context context) {
		super(context);
		final int initialOrientation = ScreenUtils
				.getConfigOrientation(this.getContext());
		screenWidth = (initialOrientation == Configuration.ORIENTATION_LANDSCAPE) ? ScreenUtils
				.getMaxDisplaySide() : ScreenUtils.getMinDisplaySide();
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();

		int firstVisibleItemPos;
		try {
			// If no layout manager is set the call throws, and the position falls back to 0.
			firstVisibleItemPos = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
		} catch (NullPointerException npe) {
			firstVisibleItemPos = 0;
		}

		final int updatedOrientation = newConfig.orientation;
		// Any orientation other than landscape or portrait leaves both the stored width and the
		// scroll position unchanged.
		if (updatedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = ScreenUtils.getMaxDisplaySide();
			centerItem(ScreenUtils.getMaxDisplaySide(), firstVisibleItemPos);
		} else if (updatedOrientation == Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = ScreenUtils.getMinDisplaySide();
			centerItem(ScreenUtils.getMinDisplaySide(), firstVisibleItemPos);
		}
	}

	@Override
	public boolean fling(int velocityX, int velocityY) {
		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this
				.getLayoutManager();
		final int lastVisibleView = linearLayoutManager.findLastVisibleItemPosition();

		final int firstVisibleView = linearLayoutManager.findFirstVisibleItemPosition();
		final View firstView = linearLayoutManager.findViewByPosition(firstVisibleView);
		final View lastView = linearLayoutManager.findViewByPosition(lastVisibleView);

		final int firstViewWidth = firstView.getWidth();
		final int lastViewWidth = lastView.getWidth();

		// The left edge an item of lastView's width has when centred: on a 1080 px screen with a
		// 756 px card it is 162, so a last view whose left is at 1000 gives a scroll of 838.
		final int leftMargin = (screenWidth - lastViewWidth) / 2;
		// The right edge a centred item of firstView's width has, (1080 - 756) / 2 + 756 = 918; a
		// first view whose right edge is at 80 gives 838, applied as -838 below.
		final int rightMargin = (screenWidth - firstViewWidth) / 2
				+ firstView.getWidth();

		final int leftEdge = lastView.getLeft();
		final int rightEdge = firstView.getRight();

		final int scrollDistanceLeft = leftEdge - leftMargin;
		final int scrollDistanceRight = rightMargin - rightEdge;

		// snap to the neighbouring item
		if (velocityX > 0) {
			this.smoothScrollBy(scrollDistanceLeft, 0);
			if (pageIndicator != null)
				pageIndicator.previousPage();
			
		} else {
			this.smoothScrollBy(-scrollDistanceRight, 0);
			if (pageIndicator != null)
				pageIndicator.nextPage();
			
		}

		// Returning true without calling super.fling reports the fling as handled, so only the
		// single snap scroll happens and no free momentum scroll follows.
		return true;

	}

	public void setWeltarenPageIndicator(IndicatorView pageIndicator) {
		this.pageIndicator = pageIndicator;
	}

	protected void centerItem(int displayEdge, int viewInitialPosition) {
		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this
				.getLayoutManager();

		// A card's footprint includes the decoration spacing on both sides. With 24 px spacing it
		// is 756 + 48 = 804, and on a 1080 px display the offset (1080 - 804) / 2 = 138 centres
		// it.
		final int itemFinalWidth = CarouselPageView.cardWidth + 2
				* this.itemSpacing;
		final int scrollX = (displayEdge - itemFinalWidth) / 2;
		linearLayoutManager.scrollToPositionWithOffset(viewInitialPosition, scrollX);

	}

}
