/*
 * Builds one square carousel card in code, sized from 70% of the display's shorter edge with every
 * inner size derived from that. Two full-size layers are stacked in the FrameLayout. The first
 * holds the main image over a separator line and a white bottom bar with the title and an install
 * button. The second overlays a rounded icon above a star rating at the bottom left. The
 * constructor loads the button label before building the layers, because the first layer reads it;
 * the adapter then fills the card through the getters and setOfferRanking.
 */
package com.weltaren.view.carousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaren.LocalisationManager;
import com.weltaren.util.ImageDrawables;
import com.weltaren.util.ScreenUtils;
import com.weltaren.view.StarsView;

public class CarouselPageView extends FrameLayout {

	/**
	 * Width and height are the same value, e.g. a 1080 px shorter side gives a 756 x 756 px card.
	 */
	protected static final int cardWidth = (int) (ScreenUtils
			.getMinDisplaySide() * 0.70);
	protected static final int cardHeight = (int) (ScreenUtils
			.getMinDisplaySide() * 0.70);

	/**
	 * For a 756 px card this is 18 px, since 18.9 is truncated.
	 */
	private static final int sidePadding = (int) (cardWidth * 0.025);

	/**
	 * Multiplying before the integer division keeps precision: 756 * 1 / 6 = 126 px, and the icon
	 * column is square at that size.
	 */
	private static final int bottomBarHeight = cardHeight * 1 / 6;
	private static final int iconSize = bottomBarHeight;

	private static final int gap = iconSize / 5;

	/**
	 * A fixed id is needed so the icon frame can be placed ABOVE the rating view inside the
	 * RelativeLayout.
	 */
	private final int ratingViewId = 1234;

	private TextView titleView;
	private ImageView mainImageView;
	private ImageView iconImageView;

	private StarsView ratingView;

	private String installButtonText;

	private float offerRanking = -1;

	public CarouselPageView(Context context) {
		super(context);
		loadButtonLabel();
		initLayoutParams();
		initLayers(context);
	}

	/**
	 * The result of getString for the same key is passed as the fallback value to
	 * getStringOrDefault.
	 */
	private void loadButtonLabel() {
		installButtonText = LocalisationManager.getStringOrDefault(
				"CAROUSEL_INSTALL_BUTTON",
				LocalisationManager
						.getString("CAROUSEL_INSTALL_BUTTON"));
	}

	private void initLayoutParams() {
		RelativeLayout.LayoutParams viewLPs = new RelativeLayout.LayoutParams(
				cardWidth, cardHeight);
		setLayoutParams(viewLPs);
	}

	/**
	 * FrameLayout draws later children over earlier ones, so the icon and rating must be added
	 * second to sit on top of the bottom bar.
	 */
	private void initLayers(Context context) {
		// order below is important for overlapping layers
		setFirstLayer(context);
		setSecondLayer(context);
	}

	private void setFirstLayer(Context context) {

		// Width left in the bar beside the icon column, e.g. 756 - 126 - 18 = 612 px.
		final int BOTTOM_LAYOUT_WIDTH = cardWidth - iconSize - sidePadding;

		// container
		LinearLayout layerHolder = new LinearLayout(context);
		FrameLayout.LayoutParams layerHolderLPs = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layerHolder.setLayoutParams(layerHolderLPs);
		layerHolder.setBackgroundColor(0xFF075687);
		layerHolder.setOrientation(LinearLayout.VERTICAL);

		// main image
		mainImageView = new ImageView(context);
		// The image takes the card height minus the bar, e.g. 756 - 126 = 630 px.
		LinearLayout.LayoutParams mainImageLPs = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, cardHeight
						- bottomBarHeight);
		mainImageView.setLayoutParams(mainImageLPs);

		// bottom bar
		LinearLayout bottomLayout = new LinearLayout(context);
		LinearLayout.LayoutParams bottomLayoutLPs = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHeight);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomLayout.setLayoutParams(bottomLayoutLPs);
		bottomLayout.setBackgroundColor(0xFFFFFFFF);

		// separator line
		View separatorView = new View(context);
		LinearLayout.LayoutParams separatorViewLPs = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2);
		separatorView.setLayoutParams(separatorViewLPs);
		separatorView.setBackgroundColor(0xFF101010);

		// Title Bar TextView

		int titleViewPadding = (int) (cardWidth * 0.015);

		titleView = new TextView(context);

		// The title gets 55% of the remaining width (612 gives 336 px), and its left margin of
		// iconSize + sidePadding (144 px) keeps the text clear of the icon drawn by the second
		// layer.
		LinearLayout.LayoutParams titleViewLPs = new LinearLayout.LayoutParams(
				((int) (BOTTOM_LAYOUT_WIDTH * 0.55)),
				ViewGroup.LayoutParams.MATCH_PARENT);

		titleViewLPs.leftMargin = (iconSize + sidePadding);

		titleView.setLayoutParams(titleViewLPs);
		titleView.setBackgroundColor(Color.WHITE);
		titleView.setTextColor(0xFF000000);
		titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleToPixels(0.04f));
		titleView.setPadding(titleViewPadding, titleViewPadding,
				titleViewPadding, titleViewPadding);

		// install button

		int actionBtnGeneralPadding = (int) (cardWidth * 0.02);

		int actionBtnLeftPadding = 0;

		Button actionButton = new Button(context);

		// The button gets the other 45% minus its margin, e.g. 275 - 15 = 260 px for a 756 px
		// card, where the margin is 756 * 0.02 truncated to 15.
		LinearLayout.LayoutParams actionButtonLPs = new LinearLayout.LayoutParams(
				(((int) (BOTTOM_LAYOUT_WIDTH * 0.45)) - actionBtnGeneralPadding - actionBtnLeftPadding),
				ViewGroup.LayoutParams.MATCH_PARENT);

		actionButton.setLayoutParams(actionButtonLPs);
		actionButton
				.setBackgroundDrawable(ImageDrawables
						.createRoundedLayerDrawable(Color.TRANSPARENT,
								Color.TRANSPARENT, 0xFF197A0F, 12));
		actionButton.setTextColor(0xFFE3FFE0);
		actionButton.setTypeface(Typeface.SANS_SERIF);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ScreenUtils.scaleToPixels(0.03f));
		actionButton.setGravity(Gravity.CENTER);
		// The margins are set on the same params object already given to the button, so they still
		// take effect at layout.
		actionButtonLPs.setMargins(0, actionBtnGeneralPadding,
				actionBtnGeneralPadding, actionBtnGeneralPadding);
		actionButton.setText(installButtonText);
		// The button opens the offer as a tap on the card does.
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CarouselPageView.this.performClick();
			}
		});

		// Adding order gives the vertical stack: image, separator, then bar.
		layerHolder.addView(mainImageView);
		layerHolder.addView(separatorView);
		layerHolder.addView(bottomLayout);

		bottomLayout.addView(titleView);
		bottomLayout.addView(actionButton);

		addView(layerHolder);
	}

	private void setSecondLayer(Context context) {

		// container
		RelativeLayout layerHolder = new RelativeLayout(context);
		FrameLayout.LayoutParams layerHolderLPs = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layerHolder.setLayoutParams(layerHolderLPs);
		layerHolder.setBackgroundColor(Color.TRANSPARENT);

		// stars + rating
		ratingView = new StarsView(getContext());
		RelativeLayout.LayoutParams starViewLPs;
		// The rating is as wide as the icon and half the bar tall (63 px for a 126 px bar), pinned
		// to the card's bottom-left corner.
		starViewLPs = new RelativeLayout.LayoutParams(iconSize,
				bottomBarHeight / 2);
		starViewLPs.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		starViewLPs.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		starViewLPs.leftMargin = sidePadding;
		ratingView.setLayoutParams(starViewLPs);
		ratingView.setId(ratingViewId);

		// app icon with round corners
		RoundedFrameLayout iconFrameLayout = new RoundedFrameLayout(
				getContext(), bottomBarHeight / 2);

		// The icon frame sits directly above the rating, so with a 756 px card it spans 567 to 693
		// px from the top and reaches up over the lower part of the 630 px main image.
		RelativeLayout.LayoutParams iconFrameLayoutLPs = new RelativeLayout.LayoutParams(
				iconSize, bottomBarHeight);
		iconFrameLayoutLPs.leftMargin = sidePadding;
		iconFrameLayoutLPs
				.addRule(RelativeLayout.ABOVE, ratingViewId);
		iconFrameLayout.setLayoutParams(iconFrameLayoutLPs);

		// The 2 dp padding leaves a rim of the frame's rounded white background visible around the
		// icon.
		int iconPadding = (int) ScreenUtils.dpToPx(getContext(), 2f);

		// app icon filling the iconFrameLayout
		iconImageView = new ImageView(context);
		FrameLayout.LayoutParams mainIconLPs = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		iconImageView.setLayoutParams(mainIconLPs);
		iconImageView.setPadding(iconPadding, iconPadding, iconPadding,
				iconPadding);

		iconFrameLayout.addView(iconImageView);

		layerHolder.addView(iconFrameLayout);
		layerHolder.addView(ratingView);

		addView(layerHolder);
	}

	public TextView getTitleView() {
		return titleView;
	}

	public ImageView getMainImageIV() {
		return mainImageView;
	}

	public ImageView getIconImageIV() {
		return iconImageView;
	}

	public void setOfferRanking(float ranking) {
		ratingView.setRanking(ranking);
	}

}
