/*
 * On message 0 it calls the pager's k and schedules the next scroll with pager.a, so scrolling
 * repeats; other codes are ignored.
 */
package com.fw.ttze.widget;

import android.os.Handler;
import android.os.Message;

class AutoScrollHandler extends Handler {
	final AutoScrollViewPager pager;

	AutoScrollHandler(AutoScrollViewPager pager) {
		this.pager = pager;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			pager.k();
			AutoScrollViewPager.scheduleScroll(pager,
					pager.a);
			break;
		}
	}
}
