/*
 * Builds an offer card entirely in code: a vertical column holding an image, a bold title, a thin
 * rule, a two-cell row (currency icon with credit text on the left, price-term icon with price
 * text on the right, split by a vertical rule), a bottom rule and a one-line description. Both
 * constructors end in initViews, which creates every child and stores the ones callers fill
 * through the getters. Callers put content straight onto those returned views and tag the card
 * with setAdId. Every size is a dp count multiplied by ScreenUtils.density, so a value of 2.0
 * turns 10 into 20 pixels.
 */
package com.weltaren.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.weltaren.util.ScreenUtils;

public class OfferItemView2 extends LinearLayout {
	
	/**
	 * Evaluated once when the class initialises, so a later change to ScreenUtils.density is not
	 * picked up; at density 1.5 it is 1.5f and the casts below turn it into 1 pixel.
	 */
	private static final float separatorHeight = 1 * ScreenUtils.density;
	protected OfferImageView offerImageView;
	
	protected TextView offerTitleTextView;
	protected TextView offerCreditTextView;
	protected ImageView offerCurrencyImageView;
	
	protected ImageView offerPriceTermImageView;
	protected TextView offerPriceTextView;
	
	protected TextView offerDescriptionTextView;
	
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	protected View offerBottomSeparatorView;
	protected int adId;
	
	public OfferItemView2(Context context) {
		this(context, null);
	}
	
	
	
	/**
	 * The one-argument constructor arrives here with null attributes; the outer layout keeps
	 * LinearLayout's default horizontal orientation and only ever holds the single content column.
	 */
	public OfferItemView2(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initViews(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
	}
	
	/**
	 * Only stored for callers; getAdId returns 0 until this is called, as the int field defaults
	 * to zero.
	 */
	public void setAdId(int adId) {
		this.adId = adId;
	}
    

	public int getAdId() {
		return adId;
	}

	
	/**
	 * These getters return the live child views built in initViews, so text, images and visibility
	 * are set directly on them rather than through this class.
	 */
	public OfferImageView getOfferImageView() {
		return offerImageView;
	}
	
	public TextView getOfferTitleTextView() {
		return offerTitleTextView;
	}
	
	public ImageView getOfferCurrencyImageView() {
		return offerCurrencyImageView;
	}
	
	public TextView getOfferCreditTextView() {
		return offerCreditTextView;
	}
	
	public ImageView getOfferPriceTermImageView() {
		return offerPriceTermImageView;
	}
	public TextView getOfferPriceTextView() {
		return offerPriceTextView;
	}
	
	public View getOfferBottomHorizontalSeparatorView() {
		return offerBottomSeparatorView;
	}
	
	public TextView getOfferDescriptionTextView() {
		return offerDescriptionTextView;
	}
	
	/**
	 * Runs from the constructor and appends a fresh content column each time, so calling it a
	 * second time would stack a duplicate card inside this view.
	 */
	protected void initViews(Context context) {
		// Horizontal margin in dp shared by the title and the description so their text lines up.
		final int ITEM_TEXTS_LEFT_RIGHT_MARGIN = 7;
		
		LinearLayout contentView = new LinearLayout(context);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT,
		        LinearLayout.LayoutParams.FILL_PARENT));
		
		
		// Background: gradient layer below a white fill inset on the right and bottom, leaving a border edge
		RectShape rs = new RectShape();
		ShapeDrawable sd = new ShapeDrawable(rs);
		
		// resize receives the drawable's current size, so the gradient is rebuilt to span exactly
		// its full height, with the four stops spaced evenly because positions are null; REPEAT
		// therefore never shows a second band.
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
			
			@Override
			public Shader resize(int width, int height) {
				LinearGradient lg = new LinearGradient(0, 0, 0, height, new int[]{Color.parseColor("#ff333333"), Color.parseColor("#ff666666"), Color.parseColor("#ff999999"), Color.parseColor("#ffcccccc")}, null, Shader.TileMode.REPEAT);
				return lg;
			}
		};
		
		sd.setShaderFactory(sf);
		
		ShapeDrawable sdf = new ShapeDrawable(rs);
		sdf.getPaint().setStyle(Paint.Style.FILL);
		sdf.getPaint().setColor(Color.WHITE);
		
		// Layers draw in array order, so index 1 in the next call is the white fill on top of the
		// gradient.
		LayerDrawable ld = new LayerDrawable(new Drawable[] {sd, sdf});
		// Insetting only the white layer by 1dp on the right and bottom lets the gradient show as
		// a thin shaded edge there, giving the card a drop-shadow look; at density 2.0 the strip
		// is 2 pixels.
		ld.setLayerInset(1, 0, 0, (int)(1 * ScreenUtils.density), (int)(1 * ScreenUtils.density));
		contentView.setBackgroundDrawable(ld);
		
		offerImageView = new OfferImageView(context);
		LinearLayout.LayoutParams offerImageViewLayoutParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.WRAP_CONTENT, 
		        LinearLayout.LayoutParams.WRAP_CONTENT);
		offerImageViewLayoutParams.gravity = Gravity.CENTER;
		offerImageViewLayoutParams.setMargins(0, 0, (int)(1 * ScreenUtils.density), 0);
		offerImageView.setLayoutParams(offerImageViewLayoutParams);
		contentView.addView(offerImageView);	
		

		offerTitleTextView = new TextView(context);
		offerTitleTextView.setTextColor(Color.parseColor("#ff5b5b5b"));
		offerTitleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		// Weight 1 lets the title take any spare height when the column is taller than its
		// content.
		LinearLayout.LayoutParams offerTitleTextViewLayoutParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.WRAP_CONTENT, 
		        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		// The title gets 10dp above and below it; the description repeats these margins further
		// down.
		offerTitleTextViewLayoutParams.setMargins((int)(ITEM_TEXTS_LEFT_RIGHT_MARGIN * ScreenUtils.density), (int)(10 * ScreenUtils.density), (int)(ITEM_TEXTS_LEFT_RIGHT_MARGIN * ScreenUtils.density), (int)(10 * ScreenUtils.density));	
		offerTitleTextView.setLayoutParams(offerTitleTextViewLayoutParams);
		contentView.addView(offerTitleTextView);
		
		
		// Unlike the bottom rule, this one is never stored in a field, so callers cannot reach it.
		View separator = new View(context);
		LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, 
		        (int)separatorHeight);
		separator.setLayoutParams(separatorLayoutParams);
		separator.setBackgroundColor(Color.parseColor("#ffcccccc"));
		contentView.addView(separator);
		
		
		LinearLayout creditsLayout = new LinearLayout(context 	);
		LinearLayout.LayoutParams creditsLayoutParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, 
		        LinearLayout.LayoutParams.WRAP_CONTENT);
		creditsLayoutParams.setMargins((int)(3 * ScreenUtils.density), (int)(10 * ScreenUtils.density), (int)(3 * ScreenUtils.density), (int)(10 * ScreenUtils.density));
		creditsLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		// Fixed ids 1 to 8 go to the parts of the row and the bottom rule; ids need not be unique
		// among siblings, but any lookup by id will find the first match.
		creditsLayout.setId(1);

		LinearLayout creditsLayoutLeft = new LinearLayout(context);
		// Zero width with equal weight 1 on both halves splits the row's width evenly after the
		// 1dp vertical rule takes its share.
		LinearLayout.LayoutParams creditsLayoutLeftLayoutParams = new LinearLayout.LayoutParams(
		        0, 
		        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);		
		creditsLayoutLeft.setGravity(Gravity.CENTER);
		creditsLayoutLeft.setId(2);
		
		offerCurrencyImageView = new ImageView(context);
		LinearLayout.LayoutParams creditIconLayoutParams = new LinearLayout.LayoutParams(
        (int) (25 * ScreenUtils.density),
		(int) (25 * ScreenUtils.density));
		creditIconLayoutParams.gravity = Gravity.CENTER;
		offerCurrencyImageView.setId(5);
		offerCurrencyImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		offerCurrencyImageView.setPadding((int)(1 * ScreenUtils.density), (int)(1 * ScreenUtils.density), (int)(1 * ScreenUtils.density), (int)(1 * ScreenUtils.density));
		
		offerCreditTextView = new TextView(context);
		offerCreditTextView.setTextColor(Color.parseColor("#ff5b5b5b"));
		offerCreditTextView.setTypeface(Typeface.SANS_SERIF);
		
		offerCreditTextView.setSingleLine(true);
		offerCreditTextView.setEllipsize(TextUtils.TruncateAt.END);
		
		// Filling the row height with a 3dp top margin pushes the credit text slightly down from
		// the icon's centre line.
		LinearLayout.LayoutParams offerCreditTextViewLayoutParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.WRAP_CONTENT, 
		        LinearLayout.LayoutParams.FILL_PARENT);
		offerCreditTextViewLayoutParams.gravity = Gravity.CENTER;
		offerCreditTextViewLayoutParams.leftMargin = (int)(1 * ScreenUtils.density);
		offerCreditTextViewLayoutParams.topMargin = (int)(3 * ScreenUtils.density);
		
		offerCreditTextView.setId(6);		
		
		View verticalSeparator = new View(context);
		// Reuses separatorHeight as the width, giving a vertical rule as thin as the horizontal
		// ones.
		LinearLayout.LayoutParams verticalSeparatorLayoutParams = new LinearLayout.LayoutParams(
		        (int)(separatorHeight), 
		        LinearLayout.LayoutParams.FILL_PARENT);
		verticalSeparator.setBackgroundColor(Color.parseColor("#ffcccccc"));
		verticalSeparator.setId(3);
				
		LinearLayout creditsLayoutRight = new LinearLayout(context);
		LinearLayout.LayoutParams creditsLayoutRightLayoutParams = new LinearLayout.LayoutParams(
		       0, 
		        LinearLayout.LayoutParams.FILL_PARENT, 1.0f);		
		creditsLayoutRight.setId(4);
		creditsLayoutRight.setGravity(Gravity.CENTER);
		
		offerPriceTermImageView = new ImageView(context);
		LinearLayout.LayoutParams offerPriceTermImageViewLayoutParams = new LinearLayout.LayoutParams(
		        (int) (20 * ScreenUtils.density),
				(int) (20 * ScreenUtils.density));
		offerPriceTermImageViewLayoutParams.gravity = Gravity.CENTER;
		// Weights 6 and 20 share only the space left after fixed sizes; in a 130px right cell at
		// density 2.0, icon 40px plus 4px margin leave 86px, so the icon ends up about 59px wide
		// and the price text about 67px.
		offerPriceTermImageViewLayoutParams.weight = 6;
		offerPriceTermImageViewLayoutParams.leftMargin = (int)(2 * ScreenUtils.density);
		offerPriceTermImageView.setId(7);
		offerPriceTermImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);		
		offerPriceTermImageView.setPadding((int)(1 * ScreenUtils.density), (int)(1 * ScreenUtils.density), (int)(1 * ScreenUtils.density), (int)(1 * ScreenUtils.density));		
		
		LinearLayout.LayoutParams offerPriceTextViewLayoutParams = new LinearLayout.LayoutParams(
		        0, 
		        LinearLayout.LayoutParams.FILL_PARENT);
		offerPriceTextViewLayoutParams.gravity = Gravity.CENTER;
		offerPriceTextViewLayoutParams.weight = 20;
		offerPriceTextView = new TextView(context);
		offerPriceTextView.setTextColor(Color.parseColor("#ff5b5b5b"));
		offerPriceTextView.setTypeface(Typeface.SANS_SERIF);
		
		offerPriceTextView.setSingleLine(true);
		offerPriceTextView.setEllipsize(TextUtils.TruncateAt.END);		
		offerPriceTextView.setGravity(Gravity.CENTER);
		
		// Children must be added in display order; the row goes in after the title and its rule
		// and before the bottom rule and description.
		creditsLayout.setLayoutParams(creditsLayoutParams);
		contentView.addView(creditsLayout);
		

		creditsLayoutLeft.setLayoutParams(creditsLayoutLeftLayoutParams);
		creditsLayout.addView(creditsLayoutLeft);

		verticalSeparator.setLayoutParams(verticalSeparatorLayoutParams);
		creditsLayout.addView(verticalSeparator);
		
		
		creditsLayoutRight.setLayoutParams(creditsLayoutRightLayoutParams);		
		creditsLayout.addView(creditsLayoutRight);
		
		
        offerCurrencyImageView.setLayoutParams(creditIconLayoutParams);
        offerCreditTextView.setLayoutParams(offerCreditTextViewLayoutParams);
		
		creditsLayoutLeft.addView(offerCurrencyImageView);
		creditsLayoutLeft.addView(offerCreditTextView);
		
		// Each child gets its layout params before addView so the parent LinearLayout keeps the
		// weights and gravities set above.
		offerPriceTermImageView.setLayoutParams(offerPriceTermImageViewLayoutParams);
		offerPriceTextView.setLayoutParams(offerPriceTextViewLayoutParams);
		
		creditsLayoutRight.addView(offerPriceTermImageView);
		creditsLayoutRight.addView(offerPriceTextView);
		creditsLayoutRight.setGravity(Gravity.CENTER);
		
		

		// Kept in a field and exposed by getOfferBottomHorizontalSeparatorView so callers can
		// restyle or hide the rule under the price row.
		offerBottomSeparatorView = new View(context);
		LinearLayout.LayoutParams separatorLayoutParams2 = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, 
		        (int)separatorHeight);
		offerBottomSeparatorView.setLayoutParams(separatorLayoutParams2);
		offerBottomSeparatorView.setBackgroundColor(Color.parseColor("#ffcccccc"));
		offerBottomSeparatorView.setId(8);
		contentView.addView(offerBottomSeparatorView);
		
		offerDescriptionTextView = new TextView(context);
		offerDescriptionTextView.setTextColor(Color.parseColor("#ff5b5b5b"));
		offerDescriptionTextView.setTypeface(Typeface.SANS_SERIF);
		LinearLayout.LayoutParams offerDescriptionTextViewLayoutParams = new LinearLayout.LayoutParams(
		        LayoutParams.WRAP_CONTENT, 
		        LayoutParams.WRAP_CONTENT);
		offerDescriptionTextViewLayoutParams.setMargins((int)(ITEM_TEXTS_LEFT_RIGHT_MARGIN * ScreenUtils.density), (int)(10 * ScreenUtils.density), (int)(ITEM_TEXTS_LEFT_RIGHT_MARGIN * ScreenUtils.density), (int)(10 * ScreenUtils.density));			
		
		// setSingleLine also turns on horizontal scrolling, so setHorizontallyScrolling(false)
		// must come after it for the text to wrap at the view's width and end in an ellipsis.
		offerDescriptionTextView.setMaxLines(1);
		offerDescriptionTextView.setLayoutParams(offerDescriptionTextViewLayoutParams);
		offerDescriptionTextView.setSingleLine(true);
		offerDescriptionTextView.setEllipsize(TextUtils.TruncateAt.END);
		offerDescriptionTextView.setHorizontallyScrolling(false);
		contentView.addView(offerDescriptionTextView);
		
		// The content column is the only child of this layout, so all visible structure lives
		// inside it.
		addView(contentView);
	}
	
	
	

	
	
	
	

}
