/*
 * Wraps a CarouselPageView as the item view and keeps it typed, so the adapter reaches the card's
 * title, images and rating without casting itemView.
 */
package com.weltaren.view.carousel;

import android.support.v7.widget.RecyclerView;

public class CarouselPageViewHolder extends RecyclerView.ViewHolder {

	private CarouselPageView carouselPageView;
	
	public CarouselPageViewHolder(CarouselPageView carouselPageView) {
		super(carouselPageView);
		this.carouselPageView = carouselPageView;
	}

	public CarouselPageView getPageView() {	
		return carouselPageView;
	}
	
	

}
