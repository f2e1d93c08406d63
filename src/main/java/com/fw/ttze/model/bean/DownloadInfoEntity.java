/*
 * Mutable record that EntityDao stores; an id of 0 marks one not yet saved, and complete starts
 * false.
 */
package com.fw.ttze.model.bean;

/**
 * A stored download: the address it comes from, the file it goes to, and whether it is complete.
 */
public class DownloadInfoEntity {
	public long id;
	public String url;
	public String path;
	public boolean complete;

	public DownloadInfoEntity(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
