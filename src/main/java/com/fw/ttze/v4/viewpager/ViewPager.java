/*
 * setCurrentItem clamps the index, marks the pager settling and starts the Scroller. step then
 * moves the scroll once per animation frame until the Scroller finishes, and then posts cm. While
 * the pager is settling, onLayout leaves the pages alone. The static setScrollState lets other
 * code in the package set the state.
 */
package com.fw.ttze.v4.viewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A pager whose children are its pages, side by side, each as wide as the pager. A move to another
 * page scrolls there frame by frame; when it ends, cm sets the state idle and lays the pages out
 * again.
 */
public class ViewPager extends ViewGroup {
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_SETTLING = 2;

	private final Scroller scroller;
	private int currentItem = 0;
	private int scrollState = SCROLL_STATE_IDLE;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			} else {
				post(new cm(ViewPager.this));
			}
		}
	};

	public ViewPager(Context context) {
		super(context);
		scroller = new Scroller(context);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public int getScrollState() {
		return scrollState;
	}

	public void setCurrentItem(int item) {
		// Clamped to the children: with three pages, 5 becomes 2 and -1 becomes 0; with no pages,
		// it becomes 0.
		currentItem = Math.max(0, Math.min(item, getChildCount() - 1));
		scrollState = SCROLL_STATE_SETTLING;
		// Scrolls by the distance to the target over 300 ms; at width 400, moving from 0 to page 2
		// covers 800 pixels.
		scroller.startScroll(getScrollX(), 0, currentItem * getWidth() - getScrollX(), 0, 300);
		// Drops a step still queued from an earlier move, so only one chain of frames runs.
		removeCallbacks(step);
		postOnAnimation(step);
	}

	static void setScrollState(ViewPager pager, int state) {
		pager.scrollState = state;
	}

	/** Lays the pages out again, the current one in view. */
	void e() {
		int w = getWidth();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * w, 0, (i + 1) * w, getHeight());
		}
		scrollTo(currentItem * w, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Skipped while settling, because the scrollTo in e() would jump straight to the end of
		// the move.
		if (scrollState == SCROLL_STATE_IDLE) e();
	}
}
