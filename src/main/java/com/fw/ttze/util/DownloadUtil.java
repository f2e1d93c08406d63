/*
 * Makes one blocking call per download. It connects, resumes or restarts the file according to the
 * response code, then marks the entity complete in the database.
 */
package com.fw.ttze.util;

import android.content.Context;
import android.util.Log;

import com.fw.ttze.db.EntityDao;
import com.fw.ttze.model.bean.DownloadInfoEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {

	/**
	 * Brings a stored download to completion: what the file lacks is fetched from its address (from
	 * where it stopped, where the server takes a Range) and the entity is stored as complete.
	 */
	public static void process(Context context, DownloadInfoEntity download) {
		if (download.complete) return;
		File file = new File(download.path);
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(download.url).openConnection();
			// A partial file of 1000 bytes asks for "bytes=1000-"; an empty or missing file asks
			// for the whole body.
			if (file.length() > 0) con.setRequestProperty("Range", "bytes=" + file.length() + "-");
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new java.io.IOException("HTTP " + code);
			}
			// Appends only on 206. A 200 means the server sent the whole file, so the file is
			// rewritten from the start.
			try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			}
			download.complete = true;
			new EntityDao<DownloadInfoEntity>(context).save(download);
		} catch (Exception e) {
			// On any failure complete stays false and nothing is saved, so the stored row still
			// reads incomplete and the bytes written so far stay on disk.
			Log.d("DownloadUtil", "download " + download.url + " failed: " + e);
		}
	}
}
