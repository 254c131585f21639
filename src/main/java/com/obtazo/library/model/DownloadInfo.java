/*
 * Resume record for one download URL, which DownloadInfoDbHelper stores as a table row.
 */
package com.obtazo.library.model;

/**
 * 下载断点信息: start为本次请求的起点, read为已写入临时文件的字节数
 */
public class DownloadInfo {

	public String url;

	public long start;

	public long read;

	public int percent;

	public float newPercent;

	/**
	 * AbsDbHelper.read calls this through reflection to build beans from rows.
	 */
	DownloadInfo() {
	}

	public DownloadInfo(String url) {
		this.url = url;
	}
}
