/*
 * Reacts to a finished request: when its state code is 200, a ThreadPool task calls
 * refreshDownloads, which reads every stored download record and passes each one to
 * DownloadUtil.process.
 */
package com.fw.ttze.ads;

import android.content.Context;

import com.fw.ttze.business.thread.ThreadPool;
import com.fw.ttze.db.EntityDao;
import com.fw.ttze.model.BusinessDataContext;
import com.fw.ttze.model.bean.AdInfo;
import com.fw.ttze.model.bean.DownloadInfoEntity;
import com.fw.ttze.util.DownloadUtil;

import org.apache.http.HttpStatus;

import java.util.List;

/**
 * 广告
 * 
 */
public class AdDownloadHandler<T extends AdInfo> implements ResultListener {

	/**
	 * Runs on the pool thread; with no stored records the loop does nothing.
	 */
	void refreshDownloads(Context context) {

		EntityDao<DownloadInfoEntity> downloadDB = new EntityDao<DownloadInfoEntity>(
				context);
		List<DownloadInfoEntity> list = downloadDB.findAll();
		for (DownloadInfoEntity download : list) {
			DownloadUtil.process(context, download);
		}
	}

	public void handleResult(BusinessDataContext<T> result) {
		if (HttpStatus.SC_OK == result.getStateCode()) {
			ThreadPool.execute(new AdDownloadRunnable(this, result));
		}
	}

	@Override
	public void onResult(Object info) {
		// Unchecked cast: an argument that is not a BusinessDataContext fails here with
		// ClassCastException.
		handleResult((BusinessDataContext<T>) info);
	}

}
