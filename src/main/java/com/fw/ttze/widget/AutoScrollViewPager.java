/*
 * startAutoScroll stores the interval and queues message 0 on the AutoScrollHandler after that
 * delay; k advances one page.
 */
package com.fw.ttze.widget;

import android.content.Context;

import com.fw.ttze.v4.viewpager.ViewPager;

/**
 * A pager that moves one page on every interval, back to the first after the last.
 */
public class AutoScrollViewPager extends ViewPager {
	/** The interval in milliseconds. */
	long a = 1500;
	private final AutoScrollHandler handler = new AutoScrollHandler(this);

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public void startAutoScroll(long interval) {
		a = interval;
		scheduleScroll(this, a);
	}

	/** One page on, wrapping at the end. */
	void k() {
		// With three pages, page 2 becomes 0; with none, nothing moves.
		if (getChildCount() > 0) setCurrentItem((getCurrentItem() + 1) % getChildCount());
	}

	static void scheduleScroll(AutoScrollViewPager pager, long delay) {
		// Removing first keeps at most one message 0 pending.
		pager.handler.removeMessages(0);
		pager.handler.sendEmptyMessageDelayed(0, delay);
	}
}
