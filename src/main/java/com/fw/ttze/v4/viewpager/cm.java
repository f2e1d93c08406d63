/*
 * Marks the pager's scroll state idle, then calls its e method.
 */
package com.fw.ttze.v4.viewpager;

class cm implements Runnable {
	final ViewPager a;

	cm(ViewPager vp) {
		this.a = vp;
	}

	@Override
	public void run() {
		ViewPager.setScrollState(a, ViewPager.SCROLL_STATE_IDLE);
		a.e();
	}
}
