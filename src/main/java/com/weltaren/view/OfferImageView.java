/*
 * Plain ImageView subclass, created from code only, holding an offer's artwork.
 */
package com.weltaren.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The offer artwork of an offerwall cell.
 */
public class OfferImageView extends ImageView {

	public OfferImageView(Context context) {
		super(context);
	}
}
