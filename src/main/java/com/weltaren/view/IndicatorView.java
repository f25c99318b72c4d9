/*
 * Draws a row of ring-shaped page indicators, one per page, with a filled dot marking the current
 * page, and moves that dot when the page changes. setPages rebuilds the row and must run before
 * nextPage or previousPage, which index into the indicator array. A page change either swaps which
 * indicator is lit after 250 ms or, with JUMP_ANIMATION on API 11 and up, slides the current dot
 * along an arc to its neighbour. With rounded set, stepping past either end wraps around;
 * otherwise those calls change nothing.
 */
package com.weltaren.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.weltaren.util.ScreenUtils;

public class IndicatorView extends LinearLayout
{

	/**
	 * Picks how a page change is shown; initDefaults sets VISIBILITY_SWAP as the default.
	 */
	public enum IndicatorAnimation {VISIBILITY_SWAP, JUMP_ANIMATION};

	private Indicator[] indicators;
	private int currentPage;
	private int pageCount;
	private boolean rounded;
	private IndicatorAnimation animation;

	public IndicatorView(Context context) {
		super(context);
		initDefaults();

		// Clipping is off so that the moving dot is still drawn when it leaves its own indicator's
		// bounds, which it can do by up to the distance to its neighbour.
		setClipChildren(false);
		setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
	}

	private void initDefaults() {
		this.pageCount = 1;
		this.currentPage = 0;
		this.rounded = false;
		this.animation = IndicatorAnimation.VISIBILITY_SWAP;
	}

	public void setPages(int count, int current) {
		this.pageCount = count;
		this.currentPage = current;

		// A current below 0 or at or above count falls back to 0.
		if (this.currentPage < 0 || this.currentPage >= this.pageCount) {
			this.currentPage = 0;
		}

		buildIndicators();
	}

	/**
	 * Lights only the indicator at page, at once and without animation, and records that page as
	 * current.
	 */
	public void setPageIndicated(int page) {

		this.currentPage = page;

		if (indicators != null && indicators.length >= page) {
			for (int i=0; i < indicators.length; ++i) {
				if (i == page) {
					indicators[i].setIndicated(true);
				} else {
					indicators[i].setIndicated(false);
				}
			}
		}
	}

	public void setRoundedIndicator(boolean rounded) {
		this.rounded = rounded;
	}

	public void setIndicatorAnimation(IndicatorAnimation indicatorAnimation) {
		this.animation = indicatorAnimation;
	}

	public void nextPage() {
		// At the last indicator, a rounded row wraps to the first through animateTransition;
		// otherwise the method returns and the state stays as it was.
		if (currentPage >= indicators.length-1) {
			if (rounded) {
				int firstPage = 0;
				animateTransition(indicators[currentPage], indicators[firstPage]);
				currentPage = firstPage;
			}
			return;
		}
		// Steps in the middle of the row also follow the chosen animation, because jumpAnimate
		// falls back to a visibility swap when JUMP_ANIMATION is not set.
		jumpAnimate(indicators[currentPage], indicators[currentPage + 1]);
		currentPage++;
	}

	public void previousPage() {
		if (currentPage <= 0) {
			if (rounded) {
				int lastPage = indicators.length-1;
				animateTransition( indicators[0], indicators[lastPage]);
				currentPage = lastPage;
			}
			return;
		}
		jumpAnimate(indicators[currentPage], indicators[currentPage - 1]);
		currentPage--;
	}

	private void animateTransition(Indicator currentIndicator, Indicator nextIndicator) {
		if (animation == IndicatorAnimation.JUMP_ANIMATION) {
			jumpAnimate(currentIndicator, nextIndicator);
		} else if (animation == IndicatorAnimation.VISIBILITY_SWAP) {
			swapVisibility(currentIndicator, nextIndicator);
		}
	}

	/**
	 * The 250 ms delay matches the length of the jump's horizontal animation.
	 */
	private void swapVisibility(final Indicator currentIndicator, final Indicator nextIndicator) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				currentIndicator.setIndicated(false);
				nextIndicator.setIndicated(true);
			}
		}, 250);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void jumpAnimate(final Indicator currentIndicator, final Indicator nextIndicator) {
		// Property animation needs API 11, so older devices always get the swap.
		if (animation != IndicatorAnimation.JUMP_ANIMATION || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			swapVisibility(currentIndicator, nextIndicator);
			return;
		}

		// Only the current indicator's dot moves; the next one is lit at the end. Example: with a
		// neighbour 32 px to the right, x runs from 0 to 32 over 250 ms while y runs from 0 to -16
		// and back in two 125 ms halves, which traces an arc above the row.
		float moveDeltaX = (nextIndicator.getX() - currentIndicator.getX());
		ValueAnimator xAnimator = ValueAnimator.ofFloat(0, moveDeltaX);
		xAnimator.setDuration(250);
		xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float xUpdateDelta = (Float) animation.getAnimatedValue();
				currentIndicator.setOffsetX(xUpdateDelta);
			}
		});
		xAnimator.addListener(new ValueAnimator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// The next dot is lit first, and the current one is cleared and its offset reset
				// 10 ms later. resetOffset does not invalidate, so it is setIndicated's
				// postInvalidate that redraws the view at rest.
				nextIndicator.setIndicated(true);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						currentIndicator.setIndicated(false);
						currentIndicator.resetOffset();
					}
				}, 10);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		xAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		xAnimator.start();

		// The arc height is half the horizontal distance, taken as a positive value so that the
		// dot rises whichever way it moves.
		float yDelta = Math.abs(moveDeltaX) / 2.0f;
		ValueAnimator yAnimatorUp = ValueAnimator.ofFloat(0, -yDelta);
		yAnimatorUp.setDuration(125);
		yAnimatorUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float yUpdateDelta = (Float) animation.getAnimatedValue();
				currentIndicator.setOffsetY(yUpdateDelta);
			}
		});

		ValueAnimator yAnimatorDown = ValueAnimator.ofFloat(-yDelta, 0);
		yAnimatorDown.setDuration(125);
		yAnimatorDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float yUpdateDelta = (Float) animation.getAnimatedValue();
				currentIndicator.setOffsetY(yUpdateDelta);
			}
		});

		AnimatorSet yAnimSet = new AnimatorSet();
		yAnimSet.playSequentially(yAnimatorUp, yAnimatorDown);
		yAnimSet.start();
	}

	private void buildIndicators() {

		// Old indicators are cleared first, so calling setPages again replaces the row instead of
		// adding to it.
		removeAllViews();
		indicators = new Indicator[pageCount];
		// Each indicator is a 16 dp square, and all of them share this one LayoutParams object.
		int indicatorEdge = (int)ScreenUtils.dpToPx(getContext(), 16);
		LayoutParams indicatorLPs = new LayoutParams(indicatorEdge, indicatorEdge);


		for (int i=0; i<pageCount; ++i) {
			final Indicator indicator = new Indicator(getContext());
			indicator.setLayoutParams(indicatorLPs);
			addView(indicator);

			if (i == currentPage) {
				indicator.setIndicated(true);
			}

			indicators[i] = indicator;
		}
	}

	class Indicator extends View {

		/**
		 * Set once, by the layout listener, to half the measured width; until then it is 0, so
		 * onMeasure gives a height of 0.
		 */
		private int radius;

		private Paint fillPaint;
		private Paint ringPaint;
		private Paint innerRingPaint;

		private float offsetX;
		private float offsetY;
		private boolean visible;
		/**
		 * As a field initializer this runs before the constructor body calls initPaints, which
		 * uses it for the two ring paints.
		 */
		private float strokeWidth = ScreenUtils.dpToPx(getContext(), 1);

		public Indicator(Context context) {
			super(context);
			initPaints();

			this.offsetX = 0;
			this.offsetY = 0;
			this.visible = false;
			registerLayoutListener();
		}

		private void initPaints() {

			fillPaint = new Paint();
			ringPaint = new Paint();
			innerRingPaint = new Paint();
			configurePaint(fillPaint, 0xeeeeeeee, false);
			configurePaint(ringPaint, 0xdd101010, true);
			configurePaint(innerRingPaint, 0xddfefefe, true);
		}

		private void configurePaint(Paint paint, int circleColor, boolean hollow)
		{
			paint.setColor(circleColor);
			if (hollow)
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strokeWidth);
			}
			paint.setAntiAlias(true);
		}

		public void setIndicated(boolean indicated)
		{
			this.visible = indicated;
			postInvalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

			// The height follows radius, so the view gets its real height only from the second
			// pass that the layout listener requests.
			this.setMeasuredDimension(parentWidth, radius * 2);

		}

		private void registerLayoutListener() {
			final ViewTreeObserver vto = getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {

					if (getMeasuredWidth() > 0)
					{
						radius = getMeasuredWidth() / 2;

						requestLayout();
						invalidate();
					}
					// The listener removes itself after its first run, even when the width was
					// still 0, so radius is computed at most once.
					removeLayoutListener(this);
				}
			});

		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressWarnings("deprecation")
		private void removeLayoutListener(final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener)
		{
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
			} else {
				getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
			}
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			// indicator dot first, then the rings over it
			if (visible) {
				// Only the dot follows the offsets, and the rings stay centred. Example: a 32 px
				// indicator gives radius 16, a dot of radius 7.2 and rings of radius 12.8 and
				// 11.2.
				canvas.drawCircle(offsetX + radius, offsetY + radius, radius * 0.45f, fillPaint);
			}
			canvas.drawCircle(radius, radius, radius * 0.8f, ringPaint);
			canvas.drawCircle(radius, radius, radius * 0.7f, innerRingPaint);

		}

		public void setOffsetX(float offsetX) {
			this.offsetX = offsetX;
			invalidate();
		}

		public void setOffsetY(float offsetY) {
			this.offsetY = offsetY;
			invalidate();
		}

		public void resetOffset() {
			offsetX = 0;
			offsetY = 0;
		}
	}
}
