/*
 * Builds, entirely in code, a card for one offer: an image above or beside an info column, and a
 * close button laid over the card's top-right corner. The info column holds a title, a three-line
 * description, a scrollable row of four or five icon circles, and a bottom row with a credit
 * amount and an action button. The three-argument constructor runs buildLayout, which creates
 * every view, stores the ones callers need in fields, sets all LayoutParams and then nests the
 * views, ending with addCircleIcons to fill the circle row. No data is bound here: callers reach
 * the views through the getters and set text, images and listeners on them. isPortrait switches
 * the main axis, weights, margins and paddings; isShowingRating decides whether the rating circle
 * is attached and how wide the gaps between circles are. Every size is read from ScreenUtils
 * values at construction, so the card keeps the sizes those held at that moment.
 */
package com.weltaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.util.ScreenUtils;

/**
 * The outer LinearLayout gets exactly one child, the FrameLayout made in buildLayout, so its own
 * orientation has no effect on the card.
 */
public class OfferView extends LinearLayout {

    // Title TextView
    protected TextView offerTitleTextView;
    // Estimated time circle
    private TextView circleIconTimeEstTV;
    /**
     * Set in addCircleIcons: the LinearLayout that sits beneath circleTimeEstIV inside the time
     * circle's square frame. Each of the other circle groups below uses the same
     * layout-under-image pairing.
     */
    private LinearLayout circleIconTimeEst;
    private ImageView circleTimeEstIV;
    // CPE circle
    private TextView circleIconCpeTV;
    private LinearLayout circleIconCPE;
    private ImageView circleCpeIV;
    // Category circle
    private TextView circleIconCategoryTV;
    private LinearLayout circleIconCategory;
    private ImageView circleCategoryIV;
    // Price circle
    private TextView circleIconPriceTV;
    private LinearLayout circleIconPrice;
    private ImageView circlePriceIV;
    // Rating circle
    private TextView circleIconRatingTV;
    /**
     * The rating views are always created, but addCircleIcons attaches them only when
     * isShowingRating is true. Otherwise these references and their getters point at views that
     * are outside the hierarchy and never drawn.
     */
    private LinearLayout circleIconRating;
    private ImageView circleRatingIV;

    // Offer description
    protected ImageView offerImageView;
    protected TextView offerDescriptionTextView;
    protected TextView offerCreditTextView;
    protected View offerBottomHorizontalSeparatorView;

    // Action button
    protected Button actionButton;
    /**
     * Shown in bold and larger than offerCreditTextView (0.06 against 0.04 through scaleToPixels).
     * It is stacked above offerCreditTextView because it is added first to their vertical wrapper.
     */
    protected TextView offerCreditOnlyNumberTextView;
    protected TextView offerPriceTermTextView;
    protected ImageView offerPriceTermImageView;
    /**
     * A TypewriterTextView placed last in the button's content row, after the price term icon and
     * text. Its width is fixed, and it is reachable only through getThreeDotsTV.
     */
    private TypewriterTextView threeDotsTV;
    protected ImageView offerCurrencyImageView;
    protected ImageButton closeButton;

    /**
     * Chains to the two-argument constructor with a null AttributeSet and then builds the whole
     * tree. Once this returns, every view field except offerBottomHorizontalSeparatorView refers
     * to a live view.
     */
    public OfferView(Context context, boolean isPortrait,
                     boolean isShowingRating) {
        this(context, null);
        buildLayout(context, isPortrait, isShowingRating);
    }

    /**
     * Only calls super, so a view made this way (for example by XML inflation) has no children.
     * All view fields stay null, and the getters return null, until buildLayout is called.
     */
    public OfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ================================================================================================
    // Getters
    // ================================================================================================

    public ImageView getOfferImageView() {
        // Like every getter here, returns the view buildLayout created, or null if buildLayout
        // never ran. The image uses FIT_CENTER, so any bitmap set on it is scaled to fit its area
        // with its aspect ratio kept.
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

    public TextView getOfferCreditOnlyNumberTextView() {
        return offerCreditOnlyNumberTextView;
    }

    public ImageView getOfferPriceTermImageView() {
        return offerPriceTermImageView;
    }

    public TextView getOfferPriceTermTextView() {
        return offerPriceTermTextView;
    }

    public View getOfferBottomHorizontalSeparatorView() {
        return offerBottomHorizontalSeparatorView;
    }

    public TextView getOfferDescriptionTextView() {
        return offerDescriptionTextView;
    }

    public Button getActionButton() {
        // The button supplies only the coloured background behind the action area. Its visible
        // content (price term icon, text and three dots) is a separate layout drawn over it in the
        // same FrameLayout, so text set on the button itself would sit underneath that layout.
        return actionButton;
    }

    public ImageButton getCloseButton() {
        // No click handling is attached in this class. The button starts transparent and shows the
        // close bitmap only once AssetCache delivers it.
        return closeButton;
    }

    // ================================================================================================
    // Layout building
    // ================================================================================================

    protected void buildLayout(Context context, boolean isPortrait, boolean isShowingRating) {

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Offer View wrapper
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        FrameLayout windowView = new FrameLayout(context);

        // Fills the window frame and carries the white card background. Its orientation puts the
        // image above the info column in portrait (VERTICAL) or to its left in landscape
        // (HORIZONTAL), and the weights further down split the space along that same axis.
        LinearLayout contentView = new LinearLayout(context);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentView.setBackgroundColor(Color.WHITE);
        if (isPortrait) {
            contentView.setOrientation(LinearLayout.VERTICAL);
        } else {
            contentView.setOrientation(LinearLayout.HORIZONTAL);
        }

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Offer description
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        LinearLayout imageLayout = new LinearLayout(context);

        LinearLayout.LayoutParams imageLayoutParams;
        // Base margin reused around the image, as the gap between the credit half and the button
        // half, and as the base for the landscape ratios. It is the ScreenUtils.dpToPx result for
        // 20, truncated to int.
        int offerImageViewMargins = (int) ScreenUtils.dpToPx(getContext(), 20.0f);
        // The size along contentView's axis is 0 so that the weight alone sets it: height in
        // portrait, width in landscape. The other axis fills the parent.
        if (isPortrait) {
            imageLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0);
        } else {
            imageLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LayoutParams.MATCH_PARENT);
        }
        if (isPortrait) {
            imageLayoutParams.setMargins(offerImageViewMargins,
                    offerImageViewMargins,
                    offerImageViewMargins,
                    offerImageViewMargins);
        } else {
            // Landscape trims the side margins. For example, with a base of 40 px the margins are
            // left (int)(40*0.7)=28, top 40, right 40/4=10 and bottom 40, which keeps the image
            // close to the info column beside it.
            imageLayoutParams.setMargins((int) (offerImageViewMargins * 0.7),
                    offerImageViewMargins, offerImageViewMargins / 4,
                    offerImageViewMargins);
        }
        // contentView has no weightSum, so the 52 here and the 48 of offerInfoLayout share the
        // free space after margins. For example, 1000 px left along the axis gives the image area
        // 520 px and the info column 480 px.
        imageLayoutParams.weight = 52;

        // Offer image view
        offerImageView = new ImageView(context);
        LinearLayout.LayoutParams offerImageViewNormalLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Centers the image view in imageLayout. FIT_CENTER then centers the bitmap inside that
        // view.
        offerImageViewNormalLayoutParams.gravity = Gravity.CENTER;
        offerImageView.setScaleType(ScaleType.FIT_CENTER);

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Offer description
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        LinearLayout offerInfoLayout = new LinearLayout(context);
        LinearLayout.LayoutParams offerInfoLayoutParams;
        // The same 0-along-the-axis rule as imageLayout applies, so the 48 weight decides this
        // column's length in either orientation.
        if (isPortrait) {
            offerInfoLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0);
        } else {
            offerInfoLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LayoutParams.MATCH_PARENT);
        }
        offerInfoLayout.setOrientation(LinearLayout.VERTICAL);
        // Percentage of the screen from the whole screen
        offerInfoLayoutParams.weight = 48;
        // The children's weights are measured against 3.05. In landscape they add up to exactly
        // 3.05 (0.9+0.025+1.1+0.025+1); in portrait they add up to 2.8, so part of the height goes
        // to no child. With 610 px free, one unit is 200 px. Portrait then gives 180, 5, 225, 5
        // and 145 px, with 50 px left over; landscape gives 180, 5, 220, 5 and 200 px, filling all
        // 610.
        offerInfoLayout.setWeightSum(3.05f);
        // ----------------------
        int offerInfoLayoutMargins = (int) ScreenUtils.dpToPx(getContext(), 20.0f);
        // ----------------------
        if (isPortrait) {
            // Portrait sets only side margins, so the vertical gaps come from the image's bottom
            // margin and the children's own margins. In landscape the column has no left margin,
            // because the image's right margin already separates them.
            offerInfoLayoutParams.setMargins(offerInfoLayoutMargins,
                    0, offerInfoLayoutMargins, 0);
        } else {
            // Landscape example with a 40 px base: left 0, top (int)(40*1.8)=72, right
            // (int)(40*0.7)=28, bottom 40.
            offerInfoLayoutParams.setMargins(
                    0,
                    (int) (offerInfoLayoutMargins * 1.8),
                    (int) (offerInfoLayoutMargins * 0.7),
                    offerInfoLayoutMargins);
        }
        // -------------------------------------
        int offerInfoLayoutInternalMargins = (int) ScreenUtils.dpToPx(getContext(), 2.0f);

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // offerMainTextLayout -> The main text layout (Title + description)
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        LinearLayout offerMainTextLayout = new LinearLayout(context);
        LinearLayout.LayoutParams offerMainTextLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0);
        // All inner blocks of the info column use this smaller 2-unit margin (the
        // ScreenUtils.dpToPx result for 2), or multiples of it, instead of the 20-unit base.
        offerMainTextLayoutParams.setMargins(offerInfoLayoutInternalMargins,
                offerInfoLayoutInternalMargins, offerInfoLayoutInternalMargins,
                offerInfoLayoutInternalMargins);
        offerMainTextLayout.setGravity(Gravity.CENTER);
        offerMainTextLayout.setOrientation(LinearLayout.VERTICAL);
        // With 0 height, this block's share is 0.9 of the column's 3.05 weightSum, for example 180
        // of 610 px. Title and description must fit inside that share.
        offerMainTextLayoutParams.weight = 0.9f;

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Title text view
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        offerTitleTextView = new TextView(context);
        offerTitleTextView.setTextColor(Color.parseColor("#ff505050"));
        offerTitleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        LinearLayout.LayoutParams offerTitleTextViewLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Title and description both measure at their content height, and any height left in the
        // block is then shared 2 : 5.25. For example, 72.5 px left over gives the title 20 px and
        // the description 52.5 px more.
        offerTitleTextViewLayoutParams.weight = 2;
        // COMPLEX_UNIT_PX makes the value from ScreenUtils.scaleToPixels be used as raw pixels, so
        // the system font-scale setting does not enlarge it again.
        offerTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.045f));
        offerTitleTextView.setEllipsize(TextUtils.TruncateAt.END);

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Description text view
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        offerDescriptionTextView = new TextView(context);
        offerDescriptionTextView.setTextColor(Color.parseColor("#ff505050"));
        offerDescriptionTextView.setTypeface(Typeface.SANS_SERIF);
        offerDescriptionTextView.setLineSpacing(-3, 1);
        offerDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
        LinearLayout.LayoutParams offerDescriptionTextViewLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Equal min and max lines fix the description at three lines tall whether the text is
        // short or long. Text beyond the third line ends in an ellipsis.
        offerDescriptionTextView.setMinLines(3);
        offerDescriptionTextView.setMaxLines(3);
        offerDescriptionTextView.setEllipsize(TextUtils.TruncateAt.END);
        offerDescriptionTextViewLayoutParams.weight = 5.25f;

        // ----------------------------------------
        // Sepration lines top and bottom
        // ----------------------------------------
        View separator1 = new View(context);
        LinearLayout.LayoutParams separatorLayoutParams1 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0);
        separatorLayoutParams1.setMargins(offerInfoLayoutInternalMargins, 0,
                offerInfoLayoutInternalMargins, 0);
        // A weight of 0.025 out of 3.05 gives a hairline that grows with the column, for example 5
        // px of a 610 px column. Since its height is 0, this weight is its only height.
        separatorLayoutParams1.weight = 0.025f;
        separator1.setBackgroundColor(Color.parseColor("#ffcccccc"));

        View separator2 = new View(context);
        LinearLayout.LayoutParams separatorLayoutParams2 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0);
        separatorLayoutParams2.setMargins(offerInfoLayoutInternalMargins, 0,
                offerInfoLayoutInternalMargins, 0);
        separatorLayoutParams2.weight = 0.025f;
        separator2.setBackgroundColor(Color.parseColor("#ffcccccc"));

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // CIRCLES - LAYOUT
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        LinearLayout offerInfoCirclesLayout = new LinearLayout(context);

        // This block receives its circle content only after it is already in the tree, when
        // buildLayout ends with addCircleIcons.
        LinearLayout.LayoutParams offerInfoCirclesLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0);
        // The int casts truncate. With a 4 px internal margin, the top and bottom margins are
        // (int)(4*1.2)=4, not 5.
        offerInfoCirclesLayoutParams.setMargins(offerInfoLayoutInternalMargins,
                (int) (offerInfoLayoutInternalMargins * 1.2),
                offerInfoLayoutInternalMargins,
                (int) (offerInfoLayoutInternalMargins * 1.2));
        offerInfoCirclesLayout.setGravity(Gravity.CENTER);
        // Portrait gives the circles 1.125 and the credit row 0.725; landscape gives 1.1 and 1.
        // These are the values that make the column's weights total 2.8 or 3.05.
        if (isPortrait) {
            offerInfoCirclesLayoutParams.weight = 1.125f;
        } else {
            offerInfoCirclesLayoutParams.weight = 1.1f;
            offerInfoCirclesLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        }

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // BOTTOM Layout
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        LinearLayout creditsLayout = new LinearLayout(context);
        LinearLayout.LayoutParams creditsLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0);
        // Top margin example: a 4 px internal margin gives (int)(4*1.35)=5 px above the credit
        // row.
        creditsLayoutParams.setMargins(offerInfoLayoutInternalMargins,
                (int) (offerInfoLayoutInternalMargins * 1.35),
                offerInfoLayoutInternalMargins, offerInfoLayoutInternalMargins);
        creditsLayout.setGravity(Gravity.CENTER);
        if (isPortrait) {
            creditsLayoutParams.weight = 0.725f;
        } else {
            creditsLayoutParams.weight = 1;
        }
        // The left (credit) half and the right (button) half each have weight 1 and width 0, so
        // the row's width after margins is split evenly between them.
        creditsLayout.setWeightSum(2);

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // CURRENCY
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // offerCurrencyImageView -> The credit icon
        offerCurrencyImageView = new ImageView(context);
        // A fixed square of 35 times ScreenUtils.density, cut to int. For example, a density of 2
        // gives 70 px with 2 px of padding on each side.
        LinearLayout.LayoutParams creditIconLayoutParams = new LinearLayout.LayoutParams(
                (int) (35 * ScreenUtils.density),
                (int) (35 * ScreenUtils.density));
        creditIconLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        offerCurrencyImageView.setId(5);
        offerCurrencyImageView.setScaleType(ScaleType.FIT_CENTER);
        offerCurrencyImageView
                .setPadding((int) (1 * ScreenUtils.density),
                        (int) (1 * ScreenUtils.density),
                        (int) (1 * ScreenUtils.density),
                        (int) (1 * ScreenUtils.density));
        
        // CURRENCY Left Layout
        LinearLayout creditsLayoutLeft = new LinearLayout(context);
        LinearLayout.LayoutParams creditsLayoutLeftLayoutParams = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT);
        creditsLayoutLeftLayoutParams.weight = 1;
        // Half of the base margin goes to each side of the split. With a 40 px base, the credit
        // half ends 20 px before the gap and the button half starts 20 px after it, 40 px in all.
        creditsLayoutLeftLayoutParams.rightMargin = offerImageViewMargins / 2;
        creditsLayoutLeft.setGravity(Gravity.LEFT);
        
        // offerCurrencyImageView Wrapper
        LinearLayout offerCreditTextWrapper = new LinearLayout(context);
        LinearLayout.LayoutParams currencyTextWrapperLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        offerCreditTextWrapper.setGravity(Gravity.LEFT);
        offerCreditTextWrapper.setLayoutParams(currencyTextWrapperLayoutParams);
        // Stacks offerCreditOnlyNumberTextView above offerCreditTextView, in the order they are
        // added further down, next to the currency icon.
        offerCreditTextWrapper.setOrientation(LinearLayout.VERTICAL);
        
        // offerCreditTextView -> The credit TextView
        offerCreditTextView = new TextView(context);
        offerCreditTextView.setTextColor(Color.parseColor("#ff505050"));
        offerCreditTextView.setTypeface(Typeface.SANS_SERIF);
        offerCreditTextView.setMaxLines(1);
        // Single-line and end-ellipsized, so a long credit label is cut off instead of pushing the
        // row taller.
        offerCreditTextView.setEllipsize(TextUtils.TruncateAt.END);
        offerCreditTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
        LinearLayout.LayoutParams offerCreditTextViewLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                3);
        offerCreditTextViewLayoutParams.leftMargin = (int) (2 * ScreenUtils.density);
        
        // offerCreditOnlyNumberTextView -> The credit number TextView
        offerCreditOnlyNumberTextView = new TextView(context);
        offerCreditOnlyNumberTextView.setTextColor(Color.parseColor("#ff505050"));
        offerCreditOnlyNumberTextView.setTypeface(Typeface.SANS_SERIF,
                Typeface.BOLD);
        offerCreditOnlyNumberTextView.setMaxLines(1);
        offerCreditOnlyNumberTextView.setEllipsize(TextUtils.TruncateAt.END);
        offerCreditOnlyNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.06f));
        LinearLayout.LayoutParams offerCreditOnlyNumberTextViewLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                3);
        offerCreditOnlyNumberTextViewLayoutParams.leftMargin = (int) (2 * ScreenUtils.density);
        
        // CURRENCY Right Layout
        FrameLayout creditsLayoutRight = new FrameLayout(getContext());
        LinearLayout.LayoutParams actionButtonFrameLayoutParams;
        // In portrait the button frame fills the credit row's height. In landscape it wraps its
        // content, so its height comes from the button content and the 20-unit vertical padding
        // set below.
        if (isPortrait) {
            actionButtonFrameLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LayoutParams.MATCH_PARENT);
        } else {
            actionButtonFrameLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LayoutParams.WRAP_CONTENT);
        }
        actionButtonFrameLayoutParams.weight = 1;
        // Copies the margin set on creditsLayoutLeftLayoutParams a few steps earlier. That value
        // must already be assigned here, or the gap on this side would be 0.
        actionButtonFrameLayoutParams.leftMargin = creditsLayoutLeftLayoutParams.rightMargin;
        // Twice the internal margin above and below, for example 8 px each with a 4 px internal
        // margin. This insets the coloured button inside its half of the row.
        actionButtonFrameLayoutParams.topMargin = offerInfoLayoutInternalMargins * 2;
        actionButtonFrameLayoutParams.bottomMargin = actionButtonFrameLayoutParams.topMargin;

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // ACTION BUTTON LAYOUT
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        actionButton = new Button(context);
        actionButton.setTypeface(Typeface.SANS_SERIF);
        LinearLayout.LayoutParams actionButtonLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // A flat colour replaces the platform button background. This colour is what shows behind
        // the centered content layered on top.
        actionButton.setBackgroundColor(0xFF00FFC6);

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // ACTION BUTTON RELATIVE LAYOUT - to center the next layout
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        RelativeLayout actionButtonRelativeLayout = new RelativeLayout(getContext());
        // Create this layout to center the next layout
        FrameLayout.LayoutParams actionButtonRelativeLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Centers its single child, centerInActionButtonView, inside the full area of the button
        // frame.
        actionButtonRelativeLayout.setGravity(Gravity.CENTER);
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // ACTION BUTTON CONTENT (IMAGE + TEXT)
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // ===================================================
        // in the middle
        // ===================================================
        LinearLayout centerInActionButtonView = new LinearLayout(getContext());
        LinearLayout.LayoutParams centerInActionButtonViewLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centerInActionButtonView.setGravity(Gravity.CENTER);
        // Portrait keeps the content tight (1 unit top and bottom, 5 at the sides), because the
        // frame's height already comes from the row. Landscape pads 20 units top and bottom, and
        // that padding largely sets the button's height there.
        if (isPortrait) {
            int centerInActionButtonViewPaddingGeneral = (int) ScreenUtils.dpToPx(context, 1.0f);
            int centerInActionButtonViewPaddingLeftRight = (int) ScreenUtils.dpToPx(context, 5.0f);
            centerInActionButtonView.setPadding(
                    centerInActionButtonViewPaddingLeftRight,
                    centerInActionButtonViewPaddingGeneral,
                    centerInActionButtonViewPaddingLeftRight,
                    centerInActionButtonViewPaddingGeneral);
        } else {
            int centerInActionButtonViewPaddingTopBottom = (int) ScreenUtils.dpToPx(context, 20.0f);
            int centerInActionButtonViewPaddingLeftRight = (int) ScreenUtils.dpToPx(context, 5.0f);

            centerInActionButtonView.setPadding(
                    centerInActionButtonViewPaddingLeftRight,
                    centerInActionButtonViewPaddingTopBottom,
                    centerInActionButtonViewPaddingLeftRight,
                    centerInActionButtonViewPaddingTopBottom);
        }
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Price term text of the action button
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        offerPriceTermTextView = new TextView(context);
        offerPriceTermTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
        // The same light colour is used for the dots below, so both read against the button's
        // background.
        offerPriceTermTextView.setTextColor(Color.parseColor("#FFFCFCFE"));
        LinearLayout.LayoutParams offerPriceTermTextViewLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, 17);
        // Kept to one line so the price term cannot make the button content taller.
        offerPriceTermTextView.setMaxLines(1);

        // ---------------------------------------------------
        // Three dots (...) text view
        // ---------------------------------------------------
        threeDotsTV = new TypewriterTextView(context);
        threeDotsTV.setTextColor(Color.parseColor("#FFFCFCFE"));
        threeDotsTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.045f));

        LinearLayout.LayoutParams offerPriceTerm3DotsTextViewLayoutParams = new LinearLayout.LayoutParams(
                (int) (14 * ScreenUtils.density),
                LayoutParams.MATCH_PARENT,
                17);

        offerPriceTermImageView = new ImageView(context);
        // A 32-times-density slot. CENTER_INSIDE shrinks a larger image to fit it but never
        // enlarges a smaller one.
        LinearLayout.LayoutParams offerPriceTermImageViewLayoutParams = new LinearLayout.LayoutParams(
                (int) (32 * ScreenUtils.density),
                LayoutParams.MATCH_PARENT, 17);
        offerPriceTermImageView.setId(7);
        offerPriceTermImageView.setScaleType(ScaleType.CENTER_INSIDE);

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Close button on the offer view
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        windowView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        closeButton = new ImageButton(context);
        // Stays transparent until the close bitmap arrives, and stays that way if loading fails.
        closeButton.setBackgroundColor(Color.TRANSPARENT);

        // The button is a 21-unit square pinned TOP|RIGHT in the window frame, 12 units in from
        // the edges. For example, with these values at 63 and 36 px, it covers a 63 px square 36
        // px from the top and right.
        int closeButtonSize = (int) ScreenUtils.dpToPx(getContext(), 21.0f);
        int closeButtonMargins = (int) ScreenUtils.dpToPx(getContext(), 12.0f);
        FrameLayout.LayoutParams closeButtonLayoutParams =
                new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize,
                        Gravity.TOP | Gravity.RIGHT);
        closeButtonLayoutParams.setMargins(closeButtonMargins,
                closeButtonMargins, closeButtonMargins, closeButtonMargins);
        closeButton.setLayoutParams(closeButtonLayoutParams);

        // Whenever AssetCache reports the bitmap, the listener wraps it as the close button's
        // background.
        AssetCache.loadAsset(context, "ic_close_button.png", new BitmapListener() {

            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                // A background drawable is stretched to the view's bounds, so the bitmap fills the
                // 21-unit square whatever its pixel size.
                BitmapDrawable d = new BitmapDrawable(responseBitmap);
                closeButton.setBackgroundDrawable(d);
            }

            // On failure nothing changes: the close button keeps its transparent background but
            // stays in place and keeps its size.
            @Override
            public void onBitmapError() {
            }
        });

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Apply the layout parameters (On all items)
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        actionButton.setLayoutParams(actionButtonLayoutParams);
        // Every LayoutParams is set before the matching addView below. addView without explicit
        // params keeps a child's existing LayoutParams, so setting them afterwards would first lay
        // the children out with defaults.
        creditsLayoutRight.setLayoutParams(actionButtonFrameLayoutParams);
        imageLayout.setLayoutParams(imageLayoutParams);
        offerImageView.setLayoutParams(offerImageViewNormalLayoutParams);
        offerInfoCirclesLayout.setLayoutParams(offerInfoCirclesLayoutParams);
        offerInfoLayout.setLayoutParams(offerInfoLayoutParams);
        offerCurrencyImageView.setLayoutParams(creditIconLayoutParams);
        offerCreditTextView.setLayoutParams(offerCreditTextViewLayoutParams);
        offerCreditOnlyNumberTextView.setLayoutParams(offerCreditOnlyNumberTextViewLayoutParams);
        offerPriceTermImageView.setLayoutParams(offerPriceTermImageViewLayoutParams);
        creditsLayout.setLayoutParams(creditsLayoutParams);
        creditsLayoutLeft.setLayoutParams(creditsLayoutLeftLayoutParams);
        offerTitleTextView.setLayoutParams(offerTitleTextViewLayoutParams);
        offerDescriptionTextView
                .setLayoutParams(offerDescriptionTextViewLayoutParams);
        offerMainTextLayout.setLayoutParams(offerMainTextLayoutParams);
        separator1.setLayoutParams(separatorLayoutParams1);
        separator2.setLayoutParams(separatorLayoutParams2);
        contentView.setLayoutParams(contentLayoutParams);
        actionButtonRelativeLayout
                .setLayoutParams(actionButtonRelativeLayoutParams);
        centerInActionButtonView
                .setLayoutParams(centerInActionButtonViewLayoutParams);
        offerPriceTermTextView
                .setLayoutParams(offerPriceTermTextViewLayoutParams);
        threeDotsTV.setLayoutParams(offerPriceTerm3DotsTextViewLayoutParams);

        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // Add the views to the one another
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        imageLayout.addView(offerImageView);

        // A LinearLayout places children in the order they are added, so this order makes the
        // title sit above the description.
        offerMainTextLayout.addView(offerTitleTextView);
        offerMainTextLayout.addView(offerDescriptionTextView);

        // The info column's order is fixed by these calls and the ones after the button block:
        // text block, separator, circles, separator, credit row.
        offerInfoLayout.addView(offerMainTextLayout);
        offerInfoLayout.addView(separator1);

        creditsLayoutLeft.addView(offerCurrencyImageView);
        creditsLayoutLeft.addView(offerCreditTextWrapper);
        // Adding the number before the label stacks it on top in the vertical wrapper.
        offerCreditTextWrapper.addView(offerCreditOnlyNumberTextView);
        offerCreditTextWrapper.addView(offerCreditTextView);
        creditsLayout.addView(creditsLayoutLeft);
        creditsLayout.addView(creditsLayoutRight);
        
        // Action Button
        creditsLayoutRight.addView(actionButton);
        // Added after the button, so the FrameLayout draws this content layer above the coloured
        // button.
        creditsLayoutRight.addView(actionButtonRelativeLayout);
        actionButtonRelativeLayout.addView(centerInActionButtonView);
        // Left to right inside the button: price term icon, price term text, then the dots.
        centerInActionButtonView.addView(offerPriceTermImageView);
        centerInActionButtonView.addView(offerPriceTermTextView);
        centerInActionButtonView.addView(threeDotsTV);


        // The circles block goes in here while still empty. Its scroll view and circles are added
        // by addCircleIcons at the end of buildLayout.
        offerInfoLayout.addView(offerInfoCirclesLayout);
        offerInfoLayout.addView(separator2);
        offerInfoLayout.addView(creditsLayout);

        contentView.addView(imageLayout);
        contentView.addView(offerInfoLayout);

        // The close button is added after contentView, so the window frame draws it over the
        // card's top-right corner.
        windowView.addView(contentView);
        windowView.addView(closeButton);
        this.addView(windowView);

        // Runs last, after offerInfoCirclesLayout is already in the tree. It fills the circle
        // fields, so those getters return null until this call completes.
        addCircleIcons(context, offerInfoCirclesLayout, isPortrait, isShowingRating);

    }

    /**
     * Builds the circle row inside offerInfoCirclesLayout: a HorizontalScrollView holding a
     * horizontal LinearLayout with one vertical wrapper per circle. Each wrapper is a square
     * FrameLayout, with a LinearLayout under an ImageView, followed by a two-line label. Time,
     * CPE, category and price are always added in that order; rating is added last only when
     * isShowingRating is true. Sizes are fractions of ScreenUtils.shortSide, so the row scrolls
     * when the circles and gaps are wider than the block.
     */
    private void addCircleIcons(Context context, LinearLayout offerInfoCirclesLayout, boolean isPortrait, boolean isShowingRating) {
        // Create a scoller view to hold the four or five elements
        HorizontalScrollView iconsScrollView = new HorizontalScrollView(context);
        LinearLayout.LayoutParams iconsScrollViewLPs = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        iconsScrollViewLPs.gravity = Gravity.CENTER;
        iconsScrollView.setLayoutParams(iconsScrollViewLPs);
        // The scroll view still scrolls, but shows no bar that would take space under or beside
        // the circles.
        iconsScrollView.setHorizontalScrollBarEnabled(false);
        iconsScrollView.setVerticalScrollBarEnabled(false);

        offerInfoCirclesLayout.addView(iconsScrollView);

        // Internal layout
        LinearLayout iconsScrollViewInternal = new LinearLayout(context);
        iconsScrollViewInternal.setOrientation(LinearLayout.HORIZONTAL);
        iconsScrollViewInternal.setLayoutParams(iconsScrollViewLPs);

        // Sizes and margins of the icons
        int iconRightMargins;
        int secondMargin;
        int iconEdgeSize;

        // For example, with a shortSide of 1080 in portrait, the icons are 140 px with gaps of 54
        // px when rating shows or 129 px when it does not. Wider gaps spread four circles across
        // roughly the same width as five. In landscape the icons are 151 px with 51 px gaps.
        if (isPortrait) {

            if (isShowingRating) {
                iconRightMargins = (int) (ScreenUtils.shortSide * 0.05f);
            } else {
                iconRightMargins = (int) (ScreenUtils.shortSide * 0.12f);
            }

            secondMargin = (int) (ScreenUtils.shortSide * 0.02);
            iconEdgeSize = (int) (ScreenUtils.shortSide * 0.13);
        } else {
            secondMargin = (int) (ScreenUtils.shortSide * 0.04);
            iconEdgeSize = (int) (ScreenUtils.shortSide * 0.14);
            iconRightMargins = (int) (ScreenUtils.shortSide * 0.048);
        }
        int thirdMargin = 0;
        secondMargin = 0;

        // (Wrapper) - contain two parts: 1) FrameLayout; 2) TexteView
        LinearLayout.LayoutParams circleIconFrameLayoutParams = new LinearLayout.LayoutParams(iconEdgeSize, iconEdgeSize);
        circleIconFrameLayoutParams.topMargin = secondMargin;
        // One LayoutParams instance is shared by every circle's image and inner layout, and
        // likewise for the frames, wrappers and labels. Changing a shared instance later changes
        // all the circles that use it at once.
        LinearLayout.LayoutParams circleIconParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        circleIconParams.setMargins(0, 0, 0, thirdMargin);

        LinearLayout.LayoutParams circleIconWrapperParams = new LinearLayout.LayoutParams(iconEdgeSize,
                LayoutParams.WRAP_CONTENT);
        // Only the wrappers that have another circle after them use this params object, so each
        // gap sits between two circles.
        circleIconWrapperParams.rightMargin = iconRightMargins;
        circleIconWrapperParams.gravity = Gravity.CENTER_VERTICAL;

        // Same size as the wrappers above but with no right margin, so the last circle in the row
        // leaves no trailing gap.
        LinearLayout.LayoutParams circleIconWrapperMostRightParams = new LinearLayout.LayoutParams(iconEdgeSize,
                LayoutParams.WRAP_CONTENT);
        circleIconWrapperMostRightParams.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams circleIconTextViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // One text size for all five labels, applied as raw pixels, like the other TextViews in
        // this class.
        float iconTextSize = ScreenUtils.scaleToPixels(0.030f);
        // Wrapper Layout
        // ---------------------------------------------------------------------------------------
        // Estimated time
        // ---------------------------------------------------------------------------------------
        // Wrapper
        LinearLayout circleIconTimeEstWrapper = new LinearLayout(context);
        circleIconTimeEstWrapper.setLayoutParams(circleIconWrapperParams);
        circleIconTimeEstWrapper.setOrientation(LinearLayout.VERTICAL);
        // Wrapper layout component: 1) Frame wrapper for layout and image
        FrameLayout circleIconFrameLayoutTimeEst = new FrameLayout(context);
        circleIconFrameLayoutTimeEst.setLayoutParams(circleIconFrameLayoutParams);

        // ---------------------------------------------------------------------------------------
        circleTimeEstIV = new ImageView(context);
        circleTimeEstIV.setLayoutParams(circleIconParams);

        // ---------------------------------------------------------------------------------------
        circleIconTimeEst = new LinearLayout(context);
        circleIconTimeEst.setLayoutParams(circleIconParams);

        // ---------------------------------------------------------------------------------------
        // Estimated time TextView
        circleIconTimeEstTV = new TextView(context);
        circleIconTimeEstTV.setLayoutParams(circleIconTextViewParams);
        circleIconTimeEstTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        circleIconTimeEstTV.setTextColor(Color.parseColor("#ff505050"));
        circleIconTimeEstTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconTextSize);
        // Every label is fixed at two lines, so all wrappers have the same height and the circles
        // stay on one line however long a label is.
        circleIconTimeEstTV.setMinLines(2);
        circleIconTimeEstTV.setMaxLines(2);
        circleIconTimeEstTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        // ---------------------------------------------------------------------------------------
        // CPE
        // ---------------------------------------------------------------------------------------
        // Wrapper
        LinearLayout circleIconCpeWrapper = new LinearLayout(context);
        circleIconCpeWrapper.setLayoutParams(circleIconWrapperParams);
        circleIconCpeWrapper.setOrientation(LinearLayout.VERTICAL);
        // Wrapper layout component: 1) Frame wrapper for layout and image
        FrameLayout circleIconFrameLayoutCpe = new FrameLayout(context);
        circleIconFrameLayoutCpe.setLayoutParams(circleIconFrameLayoutParams);
        // ---------------------------------------------------------------------------------------
        circleCpeIV = new ImageView(context);
        circleCpeIV.setLayoutParams(circleIconParams);

        // ---------------------------------------------------------------------------------------
        circleIconCPE = new LinearLayout(context);
        circleIconCPE.setLayoutParams(circleIconParams);

        // ---------------------------------------------------------------------------------------
        // CPE TextView
        circleIconCpeTV = new TextView(context);
        circleIconCpeTV.setLayoutParams(circleIconTextViewParams);
        circleIconCpeTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        circleIconCpeTV.setTextColor(Color.parseColor("#ff505050"));
        circleIconCpeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconTextSize);
        circleIconCpeTV.setMinLines(2);
        circleIconCpeTV.setMaxLines(2);
        circleIconCpeTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        // ---------------------------------------------------------------------------------------
        // Category
        // ---------------------------------------------------------------------------------------
        // Wrapper
        LinearLayout circleIconCategoryWrapper = new LinearLayout(context);
        circleIconCategoryWrapper.setLayoutParams(circleIconWrapperParams);
        circleIconCategoryWrapper.setOrientation(LinearLayout.VERTICAL);
        // Wrapper layout component: 1) Frame wrapper for layout and image
        FrameLayout circleIconFrameLayoutCategory = new FrameLayout(context);
        circleIconFrameLayoutCategory.setLayoutParams(circleIconFrameLayoutParams);

        // ---------------------------------------------------------------------------------------
        circleCategoryIV = new ImageView(context);
        circleCategoryIV.setLayoutParams(circleIconParams);

        // ---------------------------------------------------------------------------------------
        circleIconCategory = new LinearLayout(context);
        circleIconCategory.setLayoutParams(circleIconParams);

        // ---------------------------------------------------------------------------------------
        // Category TextView
        circleIconCategoryTV = new TextView(context);
        circleIconCategoryTV.setLayoutParams(circleIconTextViewParams);
        circleIconCategoryTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        circleIconCategoryTV.setTextColor(Color.parseColor("#ff505050"));
        circleIconCategoryTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconTextSize);
        circleIconCategoryTV.setMinLines(2);
        circleIconCategoryTV.setMaxLines(2);
        circleIconCategoryTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        // ---------------------------------------------------------------------------------------
        // Price
        // ---------------------------------------------------------------------------------------
        // Wrapper
        LinearLayout circleIconPriceWrapper = new LinearLayout(context);

        // Price is the last circle when rating is hidden, so it takes the no-margin params.
        // Otherwise it keeps the normal gap before the rating circle.
        if (isShowingRating) {
            circleIconPriceWrapper.setLayoutParams(circleIconWrapperParams);
        } else {
            circleIconPriceWrapper.setLayoutParams(circleIconWrapperMostRightParams);
        }
        circleIconPriceWrapper.setOrientation(LinearLayout.VERTICAL);
        // Wrapper layout component: 1) Frame wrapper for layout and image
        FrameLayout circleIconFrameLayoutPrice = new FrameLayout(context);
        circleIconFrameLayoutPrice.setLayoutParams(circleIconFrameLayoutParams);


        // ---------------------------------------------------------------------------------------
        circlePriceIV = new ImageView(context);
        circlePriceIV.setLayoutParams(circleIconParams);


        // ---------------------------------------------------------------------------------------
        circleIconPrice = new LinearLayout(context);
        circleIconPrice.setLayoutParams(circleIconParams);


        // ---------------------------------------------------------------------------------------
        // Price TextView
        circleIconPriceTV = new TextView(context);
        circleIconPriceTV.setLayoutParams(circleIconTextViewParams);
        circleIconPriceTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        circleIconPriceTV.setTextColor(Color.parseColor("#ff505050"));
        circleIconPriceTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconTextSize);
        circleIconPriceTV.setMinLines(2);
        circleIconPriceTV.setMaxLines(2);
        circleIconPriceTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        // ---------------------------------------------------------------------------------------
        // Rating
        // ---------------------------------------------------------------------------------------
        // Wrapper
        LinearLayout circleIconRatingWrapper = new LinearLayout(context);

        // Rating is always the rightmost circle when shown, so it always takes the no-margin
        // params.
        circleIconRatingWrapper.setLayoutParams(circleIconWrapperMostRightParams);

        circleIconRatingWrapper.setOrientation(LinearLayout.VERTICAL);
        // Wrapper layout component: 1) Frame wrapper for layout and image
        FrameLayout circleIconFrameLayoutRating = new FrameLayout(context);
        circleIconFrameLayoutRating.setLayoutParams(circleIconFrameLayoutParams);
        // ---------------------------------------------------------------------------------------
        circleRatingIV = new ImageView(context);
        circleRatingIV.setLayoutParams(circleIconParams);
        // ---------------------------------------------------------------------------------------
        circleIconRating = new LinearLayout(context);
        circleIconRating.setLayoutParams(circleIconParams);
        // ---------------------------------------------------------------------------------------
        // Rating TextView
        circleIconRatingTV = new TextView(context);
        circleIconRatingTV.setLayoutParams(circleIconTextViewParams);
        circleIconRatingTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        circleIconRatingTV.setTextColor(Color.parseColor("#ff505050"));
        circleIconRatingTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconTextSize);
        circleIconRatingTV.setMinLines(2);
        circleIconRatingTV.setMaxLines(2);
        circleIconRatingTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        // Inside each frame the LinearLayout is added before its ImageView, so the image is drawn
        // on top of it. Each wrapper joins the row only after its frame and label are inside it.
        iconsScrollView.addView(iconsScrollViewInternal);
        circleIconFrameLayoutTimeEst.addView(circleIconTimeEst);
        circleIconFrameLayoutTimeEst.addView(circleTimeEstIV);
        circleIconTimeEstWrapper.addView(circleIconFrameLayoutTimeEst);
        circleIconTimeEstWrapper.addView(circleIconTimeEstTV);
        iconsScrollViewInternal.addView(circleIconTimeEstWrapper);

        circleIconFrameLayoutCpe.addView(circleIconCPE);
        circleIconFrameLayoutCpe.addView(circleCpeIV);
        circleIconCpeWrapper.addView(circleIconFrameLayoutCpe);
        circleIconCpeWrapper.addView(circleIconCpeTV);
        iconsScrollViewInternal.addView(circleIconCpeWrapper);

        circleIconFrameLayoutCategory.addView(circleIconCategory);
        circleIconFrameLayoutCategory.addView(circleCategoryIV);
        circleIconCategoryWrapper.addView(circleIconFrameLayoutCategory);
        circleIconCategoryWrapper.addView(circleIconCategoryTV);
        iconsScrollViewInternal.addView(circleIconCategoryWrapper);

        circleIconFrameLayoutPrice.addView(circleIconPrice);
        circleIconFrameLayoutPrice.addView(circlePriceIV);
        circleIconPriceWrapper.addView(circleIconFrameLayoutPrice);
        circleIconPriceWrapper.addView(circleIconPriceTV);
        iconsScrollViewInternal.addView(circleIconPriceWrapper);

        // When rating is hidden, its views are configured above but never attached, so they take
        // no space and the row has four circles.
        if (isShowingRating) {
            circleIconFrameLayoutRating.addView(circleIconRating);
            circleIconFrameLayoutRating.addView(circleRatingIV);
            circleIconRatingWrapper.addView(circleIconFrameLayoutRating);
            circleIconRatingWrapper.addView(circleIconRatingTV);
            iconsScrollViewInternal.addView(circleIconRatingWrapper);
        }


    }


    // ================================================================================================
    // Getters when updating needed
    // ================================================================================================
    public LinearLayout getCircleIconTimeEst() {
        // These getters return the circle views, which exist only after addCircleIcons has run.
        // Each layout sits under its image view in the same square, so a background set on it
        // shows wherever the image is transparent.
        return circleIconTimeEst;
    }

    public LinearLayout getCircleIconCPE() {
        return circleIconCPE;
    }

    public LinearLayout getCircleIconCategory() {
        return circleIconCategory;
    }

    public LinearLayout getCircleIconPrice() {
        return circleIconPrice;
    }

    public LinearLayout getCircleIconRating() {
        // Returns a live view even when the rating circle is hidden. Changes to it then have no
        // visible effect, because it is not attached.
        return circleIconRating;
    }


    public TextView getCircleIconTimeEstTV() {
        return circleIconTimeEstTV;
    }

    public TextView getCircleIconCpeTV() {
        return circleIconCpeTV;
    }

    public TextView getCircleIconCategoryTV() {
        return circleIconCategoryTV;
    }

    public TextView getCircleIconPriceTV() {
        return circleIconPriceTV;
    }

    public TextView getCircleIconRatingTV() {
        // As with the other rating getters, the label is detached when isShowingRating was false
        // at construction.
        return circleIconRatingTV;
    }

    public ImageView getCircleTimeEstIV() {
        return circleTimeEstIV;
    }

    public ImageView getCircleCpeIV() {
        return circleCpeIV;
    }

    public ImageView getCircleCategoryIV() {
        return circleCategoryIV;
    }

    public ImageView getCirclePriceIV() {
        return circlePriceIV;
    }

    public ImageView getCircleRatingIV() {
        // Returns the image that sits over getCircleIconRating in the rating circle's frame. It is
        // visible only when the rating circle was attached.
        return circleRatingIV;
    }

    public TypewriterTextView getThreeDotsTV() {
        // The dots view sits after the price term text inside the button content, in a
        // 14-times-density slot.
        return threeDotsTV;
    }

}
