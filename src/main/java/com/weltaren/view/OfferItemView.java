/*
 * Builds an offer card entirely in code. The top half holds the offer image, and the bottom half
 * holds a title, a description, a star rating, a divider, a two-column row and a full-width action
 * button. The two-column row pairs a currency icon with a credit amount on the left and a
 * price-term icon with a price on the right, and a close button floats over the top-right corner.
 * The card only creates and styles these views; callers fill in images, text, rating and click
 * handlers through the getters. All of the building happens in initViews, which only the
 * single-argument constructor calls.
 */
package com.weltaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.util.ScreenUtils;

public class OfferItemView extends LinearLayout
{
    /**
     * These child views are created by initViews and stay null if the card is made through the
     * attribute-set constructor alone.
     */
    protected ImageView offerImage;
    protected TextView offerTitle;
    protected TextView offerCredit;
    protected ImageView currencyImage;
    protected ImageView priceTermImage;
    protected TextView offerPrice;
    protected TextView offerDescription;
    protected View separator;
    protected RatingBar ratingBar;
    protected Button actionButton;
    protected ImageButton closeButton;

    /**
     * This is the only constructor that builds the card: it delegates to the two-argument
     * constructor first, then runs initViews.
     */
    public OfferItemView(Context context)
    {
        this(context, null);
        initViews(context);
    }

    /**
     * Used on its own, this sets up only the bare LinearLayout and leaves every child field null.
     */
    public OfferItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The getters hand out the inner views so a caller can set content and listeners; each returns
     * null unless initViews has run.
     */
    public ImageView getOfferImageView()
    {
        return offerImage;
    }

    public TextView getOfferTitleTextView()
    {
        return offerTitle;
    }

    public ImageView getOfferCurrencyImageView()
    {
        return currencyImage;
    }

    public TextView getOfferCreditTextView()
    {
        return offerCredit;
    }

    public ImageView getOfferPriceTermImageView()
    {
        return priceTermImage;
    }

    public TextView getOfferPriceTextView()
    {
        return offerPrice;
    }

    public View getOfferBottomHorizontalSeparatorView()
    {
        return separator;
    }

    public TextView getOfferDescriptionTextView()
    {
        return offerDescription;
    }

    public RatingBar getOfferRatingBar()
    {
        return ratingBar;
    }

    public Button getActionButton()
    {
        return actionButton;
    }

    public ImageButton getCloseButton()
    {
        return closeButton;
    }

    /**
     * Runs from a constructor, so an override in a subclass executes before that subclass's own
     * field initialisers. Views are created and styled first, their layout params are attached in
     * one block, and the tree is assembled last, with inner containers filled before the outer
     * ones.
     */
    protected void initViews(Context context)
    {

        FrameLayout windowView = new FrameLayout(context);
        LinearLayout contentView = new LinearLayout(context);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setOrientation(LinearLayout.VERTICAL);

        // Offer Image Layout
        LinearLayout imageLayout = new LinearLayout(context);
        // Height 0 with weight 1, matched by offerInfoLayout's params, splits contentView's height
        // evenly between the image area and the info area.
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        imageLayoutParams.weight = 1;

        // Offer Image
        offerImage = new ImageView(context);
        LinearLayout.LayoutParams offerImageViewNormalLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        offerImageViewNormalLayoutParams.gravity = Gravity.CENTER;
        // FIT_CENTER keeps the image's aspect ratio and centres it within the top half.
        offerImage.setScaleType(ScaleType.FIT_CENTER);

        // Offer Info Layout
        LinearLayout offerInfoLayout = new LinearLayout(context);
        LinearLayout.LayoutParams offerInfoLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        offerInfoLayout.setOrientation(LinearLayout.VERTICAL);
        offerInfoLayoutParams.weight = 1;
        // The weight sum of 27 equals the children's weights: title 2, description 5, rating 1,
        // credits 7 and button 12, with the separator unweighted. Spare height is shared in those
        // proportions, so with 270 spare pixels the button gets 120 and the title 20.
        offerInfoLayout.setWeightSum(27);

        // Offer Title
        offerTitle = new TextView(context);
        offerTitle.setTextColor(Color.parseColor("#ff5b5b5b"));
        offerTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        LinearLayout.LayoutParams offerTitleTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        offerTitleTextViewLayoutParams.weight = 2;
        offerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.045f));
        // These margins, like those of the description and the rating bar, are raw pixels and are
        // not scaled by density as the other margins are.
        offerTitleTextViewLayoutParams.setMargins(15, 4, 0, 0);

        // Offer Description
        offerDescription = new TextView(context);
        offerDescription.setTextColor(Color.parseColor("#ff5b5b5b"));
        offerDescription.setTypeface(Typeface.SANS_SERIF);
        // Subtracts 3 pixels from each line gap, which keeps the up-to-three description lines
        // compact.
        offerDescription.setLineSpacing(-3, 1);
        offerDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
        LinearLayout.LayoutParams offerDescriptionTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        offerDescription.setMaxLines(3);
        offerDescriptionTextViewLayoutParams.weight = 5;
        offerDescriptionTextViewLayoutParams.setMargins(15, 0, 0, 0);

        // Offer Rating Bar
        ratingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleIndicator);
        LinearLayout.LayoutParams offerRatingBarLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingBar.setIsIndicator(true);
        // A step of 0.01 lets a rating such as 3.7 show a partly filled star rather than being
        // rounded to a coarser step.
        ratingBar.setStepSize(0.01f);
        ratingBar.setNumStars(5);
        // This assumes the style's progress drawable is a LayerDrawable with at least three
        // layers; otherwise the cast or getDrawable(2) throws. SRC_ATOP tints only the pixels of
        // the star shapes, dark grey for layer 2 and light grey for layer 1.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
        offerRatingBarLayoutParams.weight = 1;
        offerRatingBarLayoutParams.setMargins(15, 0, 0, 0);

        separator = new View(context);
        // A 2dp horizontal rule inset 3dp at each side, drawn between the rating bar and the
        // credits row.
        LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (2 * ScreenUtils.density));
        separatorLayoutParams.setMargins((int) (3 * ScreenUtils.density), 0, (int) (3 * ScreenUtils.density), 0);
        separator.setBackgroundColor(Color.parseColor("#ffcccccc"));

        // Credit Layout
        LinearLayout creditsLayout = new LinearLayout(context);
        LinearLayout.LayoutParams creditsLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        creditsLayoutParams.setMargins((int) (3 * ScreenUtils.density), (int) (10 * ScreenUtils.density), (int) (3 * ScreenUtils.density), (int) (10 * ScreenUtils.density));
        creditsLayout.setGravity(Gravity.CENTER);
        // Takes 7 of the 27 weight shares; its default horizontal orientation lays out the left
        // half, the divider and the right half in a row.
        creditsLayoutParams.weight = 7;

        // Credit Layout Left
        LinearLayout creditsLayoutLeft = new LinearLayout(context);
        // Width 0 with weight 1 on both halves gives them equal widths whatever their content,
        // after the 2-pixel vertical divider has taken its fixed width.
        LinearLayout.LayoutParams creditsLayoutLeftLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        creditsLayoutLeft.setGravity(Gravity.CENTER);

        // Currency Image
        currencyImage = new ImageView(context);
        LinearLayout.LayoutParams creditIconLayoutParams = new LinearLayout.LayoutParams((int) (40 * ScreenUtils.density), (int) (40 * ScreenUtils.density), Gravity.CENTER);
        currencyImage.setId(5);
        currencyImage.setScaleType(ScaleType.FIT_CENTER);
        currencyImage.setPadding((int) (1 * ScreenUtils.density), (int) (1 * ScreenUtils.density), (int) (1 * ScreenUtils.density), (int) (1 * ScreenUtils.density));

        // Offer Credit
        offerCredit = new TextView(context);
        offerCredit.setTextColor(Color.parseColor("#ff5b5b5b"));
        offerCredit.setTypeface(Typeface.SANS_SERIF);
        // Exactly two lines are reserved, so the credit text keeps a steady height; longer text is
        // cut with an ellipsis at the end.
        offerCredit.setMinLines(2);
        offerCredit.setMaxLines(2);
        offerCredit.setGravity(Gravity.CENTER);
        offerCredit.setEllipsize(TruncateAt.END);
        offerCredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.045f));
        LinearLayout.LayoutParams offerCreditTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        offerCreditTextViewLayoutParams.leftMargin = (int) (1 * ScreenUtils.density);
        offerCreditTextViewLayoutParams.topMargin = (int) (3 * ScreenUtils.density);

        // Vertical separator
        final View verticalSeparator = new View(context);
        LinearLayout.LayoutParams verticalSeparatorLayoutParams = new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT);
        verticalSeparator.setBackgroundColor(Color.parseColor("#ffcccccc"));

        // Credit Layout Right
        LinearLayout creditsLayoutRight = new LinearLayout(context);
        LinearLayout.LayoutParams creditsLayoutRightLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        creditsLayoutRight.setGravity(Gravity.CENTER);

        // Price Term Image
        priceTermImage = new ImageView(context);
        LinearLayout.LayoutParams offerPriceTermImageViewLayoutParams =
                new LinearLayout.LayoutParams((int) (40 * ScreenUtils.density), (int) (40 * ScreenUtils.density), Gravity.CENTER);
        offerPriceTermImageViewLayoutParams.topMargin = (int) (3 * ScreenUtils.density);
        priceTermImage.setId(7);
        priceTermImage.setScaleType(ScaleType.CENTER_INSIDE);
        priceTermImage.setPadding((int) (1 * ScreenUtils.density), (int) (1 * ScreenUtils.density), (int) (1 * ScreenUtils.density),
                (int) (1 * ScreenUtils.density));

        // Offer Price
        LinearLayout.LayoutParams offerPriceTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        offerPriceTextViewLayoutParams.leftMargin = (int) (3 * ScreenUtils.density);
        offerPriceTextViewLayoutParams.topMargin = (int) (3 * ScreenUtils.density);
        offerPrice = new TextView(context);
        offerPrice.setTextColor(Color.parseColor("#ff5b5b5b"));
        offerPrice.setTypeface(Typeface.SANS_SERIF);
        // The price is kept on one line and cut with an ellipsis, so a long price cannot push the
        // row taller.
        offerPrice.setSingleLine(true);
        offerPrice.setEllipsize(TruncateAt.END);
        offerPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.045f));

        // Action Button
        actionButton = new Button(context);
        actionButton.setTypeface(Typeface.SANS_SERIF);
        LinearLayout.LayoutParams actionButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // This is the same accent colour the menu uses for pressed rows, written here as a literal
        // ARGB int.
        actionButton.setBackgroundColor(0xff00ffc6);
        actionButtonLayoutParams.weight = 12.0f;
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
        actionButton.setTextColor(Color.BLACK);

        windowView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        closeButton = new ImageButton(context);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        // Until the icon arrives, the close button has a transparent background and shows nothing;
        // on error it stays that way.
        AssetCache.loadAsset(context, "ic_close_button.png", new BitmapListener()
        {

            @Override
            public void onBitmapLoaded(Bitmap responseBitmap)
            {
                BitmapDrawable d = new BitmapDrawable(responseBitmap);
                closeButton.setBackgroundDrawable(d);
            }

            @Override
            public void onBitmapError()
            {
            }
        });

        // Both sizes are converted from dp through getContext(), which is the context handed to
        // super.
        int closeButtonSize = (int) ScreenUtils.dpToPx(getContext(), 21);
        int closeButtonMargins = (int) ScreenUtils.dpToPx(getContext(), 12);

        // TOP | RIGHT gravity pins the 21dp button to windowView's top-right corner, kept 12dp
        // from each edge.
        FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize, Gravity.TOP | Gravity.RIGHT);
        closeButtonLayoutParams.setMargins(closeButtonMargins, closeButtonMargins, closeButtonMargins, closeButtonMargins);
        closeButton.setLayoutParams(closeButtonLayoutParams);

        // All params are attached before the views are added, so each addView keeps these params
        // instead of generating defaults.
        actionButton.setLayoutParams(actionButtonLayoutParams);
        imageLayout.setLayoutParams(imageLayoutParams);
        offerImage.setLayoutParams(offerImageViewNormalLayoutParams);
        offerInfoLayout.setLayoutParams(offerInfoLayoutParams);
        currencyImage.setLayoutParams(creditIconLayoutParams);
        offerCredit.setLayoutParams(offerCreditTextViewLayoutParams);
        verticalSeparator.setLayoutParams(verticalSeparatorLayoutParams);
        priceTermImage.setLayoutParams(offerPriceTermImageViewLayoutParams);
        offerPrice.setLayoutParams(offerPriceTextViewLayoutParams);
        creditsLayout.setLayoutParams(creditsLayoutParams);
        creditsLayoutLeft.setLayoutParams(creditsLayoutLeftLayoutParams);
        creditsLayoutRight.setLayoutParams(creditsLayoutRightLayoutParams);
        offerTitle.setLayoutParams(offerTitleTextViewLayoutParams);
        offerDescription.setLayoutParams(offerDescriptionTextViewLayoutParams);
        ratingBar.setLayoutParams(offerRatingBarLayoutParams);
        separator.setLayoutParams(separatorLayoutParams);
        contentView.setLayoutParams(contentLayoutParams);

        imageLayout.addView(offerImage);

        offerInfoLayout.addView(offerTitle);
        offerInfoLayout.addView(offerDescription);
        offerInfoLayout.addView(ratingBar);
        offerInfoLayout.addView(separator);

        creditsLayoutLeft.addView(currencyImage);
        creditsLayoutLeft.addView(offerCredit);

        creditsLayoutRight.addView(priceTermImage);
        creditsLayoutRight.addView(offerPrice);

        creditsLayout.addView(creditsLayoutLeft);
        creditsLayout.addView(verticalSeparator);
        creditsLayout.addView(creditsLayoutRight);

        offerInfoLayout.addView(creditsLayout);

        // Add Action Button to the Offer Info Layout
        offerInfoLayout.addView(actionButton);

        // Add image layout and info layout to the main content
        contentView.addView(imageLayout);
        contentView.addView(offerInfoLayout);

        windowView.addView(contentView);
        // Added after contentView, so the FrameLayout draws the close button on top of the card.
        windowView.addView(closeButton);

        // windowView fills this LinearLayout and is its only child.
        addView(windowView);
    }
}
