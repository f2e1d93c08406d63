/*
 * Carries a handler and a result to a pool thread, where run calls refreshDownloads with the
 * result's Context.
 */
package com.fw.ttze.ads;

import com.fw.ttze.model.BusinessDataContext;

class AdDownloadRunnable implements Runnable {
	final AdDownloadHandler owner;
	final BusinessDataContext context;

	AdDownloadRunnable(AdDownloadHandler owner, BusinessDataContext context) {
		this.owner = owner;
		this.context = context;
	}

	@Override
	public void run() {
		owner.refreshDownloads(context.getContext());
	}
}
