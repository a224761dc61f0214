package com.cyderel.spirefit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A highlightable paged indicator for ViewPagers.
 */
public class PageIndicator extends LinearLayout {
	// How many dots the pager contains. Defaults to 0
	private int mDotCount = 0;

	// Which dot is selected (first pager is 0, second 1, etc). Defaults to 0
	private int mSelectedIndex = 0;

	// Resource locations for selected and unselected dots
	private int mSelectedResId = 0;
	private int mUnselectedResId = 0;

	// Length of time for a dot to remain highlighted
	private int mPageDuration;

	// A ViewPager to auto-page along with
	private ViewPager mViewPager;

	// The context the view is being used in
	private Context mContext;

	// Dot padding if used
	private int mDotPadding = 0;

	// Should the indicator hide if there is only one dot
	private boolean mHideWhenSingleDot = true;

	// How long before the page switch the next dot is shown as pending (ms).
	private int mPendingDuration = 0;

	// Used to highlight the next dot in the sequence and load the next page of the ViewPager
	private Runnable mHighlightSwitchRunnable;
	private Runnable mHighlightSwitchPendingRunnable;
	private AlphaAnimation mFadeOutInAnimation;

	/**
	 * Use this constructor when creating the view in code.
	 *
	 * @param context Context associated with this view
	 */
	public PageIndicator(final Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * Constructor used when inflating from XML.
	 *
	 * @param context The context the view is being used in
	 * @param attrs   Provided custom attributes
	 */
	public PageIndicator(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Constructor used when inflating from XML with a style.
	 *
	 * @param context  The context the view is being used in
	 * @param attrs    Provided custom attributes
	 * @param defStyle Defined style in xml you wish to inherit
	 */
	public PageIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Constructor for API 21 and above.
	 *
	 * @param context  The context the view is being used in
	 * @param attrs    Provided custom attributes
	 * @param defStyle Defined style in xml you wish to inherit
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PageIndicator(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	/**
	 * Set how many dots the indicator shows. Removes old dots and draws the new ones.
	 *
	 * @param dotCount The number of dots. Must be 0 or more
	 */
	public void setDotCount(final int dotCount) {
		this.mDotCount = dotCount;
		// Clamps the selection into the new range; with a count of 0 it becomes -1, which every
		// later bounds check treats as no selection.
		if (mSelectedIndex >= dotCount) {
			mSelectedIndex = mDotCount - 1;
		}

		// Figure out visibility
		if (mHideWhenSingleDot) {
			// Zero or one dot hides the view entirely rather than showing a lone dot.
			setVisibility(mDotCount < 2 ? View.GONE : View.VISIBLE);
		}

		render();

		if (mDotCount > 1 && mPageDuration > 0) {
			// Both runnables are removed before reposting so that repeated calls never stack two
			// countdowns.
			clearAllPending();

			removeCallbacks(mHighlightSwitchRunnable);
			removeCallbacks(mHighlightSwitchPendingRunnable);

			// The pending dot is scheduled ahead of the switch by the pending duration, clamped at
			// zero so a negative value cannot delay it past the page change.
			postDelayed(mHighlightSwitchPendingRunnable, mPageDuration - Math.max(mPendingDuration, 0));
			postDelayed(mHighlightSwitchRunnable, mPageDuration);
		} else {
			clearAllPending();
			removeCallbacks(mHighlightSwitchPendingRunnable);
			removeCallbacks(mHighlightSwitchRunnable);
		}
	}

	/**
	 * Change auto-paging settings. If pageDuration is not zero or less, the indicator will
	 * auto-select a new dot every pageDuration milliseconds. If viewPager is not null, the
	 * auto-selection will go in conjunction with a viewPager to create a slideshow of
	 * the contained page images (or any other page content). This is done by setting
	 * the current item of the viewpager as the next selected dot.
	 *
	 * @param pageDuration    The time between automatic dot selection (ms). 0 or less will
	 *                        cancel any automatic movement.
	 * @param pendingDuration The time before the page switch for which the next dot is shown
	 *                        as pending (ms).
	 * @param viewPager       Optional ViewPager if you want to switch pages in the viewPager
	 *                        when the selected dot changes automatically.
	 */
	public void setAutoPaging(final int pageDuration, final int pendingDuration, final ViewPager viewPager) {
		// Timers are cancelled before the new durations take effect, and setDotCount then restarts
		// them with the new values.
		clearAllPending();
		removeCallbacks(mHighlightSwitchPendingRunnable);
		removeCallbacks(mHighlightSwitchRunnable);

		mPageDuration = pageDuration;
		mPendingDuration = pendingDuration;
		this.mViewPager = viewPager;
		// Reapplies the current count to restart or stop auto-paging with the new settings.
		setDotCount(mDotCount);
	}

	/**
	 * Check if the indicator has been set to automatically move through the dots.
	 *
	 * @return Returns true if auto-paging setup, false if not.
	 */
	public boolean isAutoPaging() {
		return mPageDuration > 0;
	}

	/**
	 * Cancels any current auto-paging. Can be re-set by setAutoPaging.
	 */
	public void cancelAutoPaging() {
		setAutoPaging(0, 0, this.mViewPager);
	}

	/**
	 * Gets the current selected index (0 is the first indicator dot)
	 *
	 * @return The current selected dot's index
	 */
	public int getSelectedDotPosition() {
		return this.mSelectedIndex;
	}

	/**
	 * Selects a dot at specified position index to be highlighted (0 to count-1).
	 * The previously selected index will be deselected.
	 *
	 * @param index the index location of the dot to select (0 is the leftmost dot)
	 */
	public void selectDot(final int index) {
		clearAllPending();

		// Clear old selection
		if (mSelectedIndex < mDotCount && mSelectedIndex >= 0) {
			((ImageView) getChildAt(mSelectedIndex)).setImageResource(mUnselectedResId);
		}

		// Set new selection
		this.mSelectedIndex = index;
		if (mSelectedIndex < mDotCount && mSelectedIndex >= 0) {
			((ImageView) getChildAt(mSelectedIndex)).setImageResource(mSelectedResId);

			// Manual selection restarts the countdown so the next automatic switch happens a full
			// page duration later.
			if (mPageDuration > 0) {
				// If autopaging, reset the autopage countdown
				removeCallbacks(mHighlightSwitchRunnable);
				removeCallbacks(mHighlightSwitchPendingRunnable);

				postDelayed(mHighlightSwitchRunnable, mPageDuration);
				// Unlike setDotCount, the pending duration is not clamped here, so a negative
				// value fires the pending runnable after the switch runnable.
				postDelayed(mHighlightSwitchPendingRunnable, mPageDuration - mPendingDuration);
			}
		}
	}

	/**
	 * Manually set dot as primed to be next dot
	 *
	 * @param index dot index
	 */
	public void setPendingDot(final int index) {
		// Out-of-range indices are ignored instead of failing on a missing child.
		if (index < mDotCount && index >= 0) {
			((ImageView) getChildAt(index)).setImageResource(mSelectedResId);

			getFadeOutInAnimation().reset();
			// Clearing first restarts the shared animation on this dot instead of leaving a stale
			// run.
			getChildAt(index).clearAnimation();
			getChildAt(index).startAnimation(getFadeOutInAnimation());
		}
	}

	/**
	 * Clears any current pending dot.
	 */
	public void clearAllPending() {
		// Resets every dot, including one left pending, to unselected before the selected dot is
		// restored.
		for (int i = 0; i < getChildCount(); ++i) {
			getChildAt(i).clearAnimation();
			((ImageView) getChildAt(i)).setImageResource(mUnselectedResId);
		}
		if (mSelectedIndex > -1 && mSelectedIndex < mDotCount) {
			((ImageView) getChildAt(mSelectedIndex)).setImageResource(mSelectedResId);
		}
	}

	/**
	 * Set drawables to represent the highlighted and normal dots
	 *
	 * @param selectedDrawable   Drawable to represent the selected page
	 * @param unselectedDrawable Drawable to represent an unselected page
	 */
	public void setDrawableResources(final int selectedDrawable, final int unselectedDrawable) {
		this.mSelectedResId = selectedDrawable;
		this.mUnselectedResId = unselectedDrawable;
	}

	/**
	 * Change the padding between drawables
	 *
	 * @param pixels number of pixels padding between each dot
	 */
	public void setDotPadding(int pixels) {
		this.mDotPadding = pixels;
	}

	/**
	 * Redraw the indicator. Useful for changing the drawables dynamically.
	 */
	public void rerenderDots() {
		// Rebuilding happens only when there is a dot and a valid selection; otherwise the old
		// views stay.
		if (mDotCount > 0 && mSelectedIndex > -1) {
			// All views are recreated so new drawables and padding apply to every dot.
			removeAllViews();
			addDots(mDotCount);
			selectDot(mSelectedIndex);
		}
	}

	/**
	 * Setup of private variables
	 *
	 * @param context The context the view is attached to
	 * @param attrs   XML provided attributes
	 */
	private void init(final Context context, AttributeSet attrs) {
		this.mContext = context;

		setOrientation(HORIZONTAL);

		// Used to simulate the paging of the viewpager with highlighting the active dot
		mHighlightSwitchRunnable = new Runnable() {
			@Override
			public void run() {
				// Wraps back to the first dot after the last one, e.g. with 3 dots index 2
				// advances to 0.
				int nextIndex = (mSelectedIndex + 1) >= mDotCount ? 0 : mSelectedIndex + 1;
				clearAllPending();
				if (mViewPager != null) {
					try {
						// The ViewPager follows the selection; selecting the next dot below also
						// reschedules the countdown, with or without a pager.
						mViewPager.setCurrentItem(nextIndex);
					} catch (Exception ex) {
						// Index out of bounds (over the size of the pager) is the likely cause.
						Log.e("HighlightPageIndicator", "Attempted to select a page that doesn't exist!");
					}
				}
				selectDot(nextIndex);
			}
		};

		// Marks the next dot as pending shortly before the page switches
		mHighlightSwitchPendingRunnable = new Runnable() {
			@Override
			public void run() {
				int nextIndex = (mSelectedIndex + 1) >= mDotCount ? 0 : mSelectedIndex + 1;
				setPendingDot(nextIndex);
			}
		};

		// Set defaults for the dots.
		render();
	}

	/**
	 * Removes old dots and redraws them.
	 */
	private void render() {
		// There are no dots to be shown
		if (mDotCount <= 0) {
			this.removeAllViews();
		} else {
			// There are some dots to be shown, and not already at correct amount
			if (mDotCount != this.getChildCount()) {
				this.removeAllViews();
				addDots(mDotCount);
			}
			// We may have switched pages, but number of dots is the same.
			selectDot(mSelectedIndex);
		}
	}

	/**
	 * Adds an ImageView to the indicator for every dot.
	 *
	 * @param count Number of dots to add
	 */
	private void addDots(final int count) {
		for (int i = 0; i < count; i++) {
			ImageView imgView = new ImageView(mContext);
			imgView.setImageResource(mUnselectedResId);
			// Only dots after the first get left padding, so the gap sits between dots and never
			// at the edge.
			if (i > 0) {
				// Space between this dot and the previous one
				imgView.setPadding(mDotPadding, 0, 0, 0);
			}
			this.addView(imgView);
		}
	}

	/**
	 * 添加呼吸效果
	 */
	private Animation getFadeOutInAnimation() {
		// One animation instance is shared by all dots, so starting it on one pending dot takes it
		// from any other.
		if (null == mFadeOutInAnimation) {
			mFadeOutInAnimation = new AlphaAnimation(0.3f, 1f);
			mFadeOutInAnimation.setDuration(500);
			mFadeOutInAnimation.setRepeatMode(Animation.REVERSE);
		}
		// Each half cycle lasts 500 ms, so a 1500 ms pending time gives 3 repeats; anything under
		// 250 ms gives none.
		mFadeOutInAnimation.setRepeatCount(Math.round(mPendingDuration / 500f));
		return mFadeOutInAnimation;
	}
}
