/*
 * Stores DownloadInfo rows keyed by url, so saveOrUpdate rewrites the row for a known url instead
 * of adding a new one.
 */
package com.obtazo.library.dbhelper;

import com.obtazo.library.model.DownloadInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 下载断点记录, 每个url一行
 */
public class DownloadInfoDbHelper extends AbsDbHelper<DownloadInfo> {

	public DownloadInfoDbHelper() {
		super(DownloadInfo.class, "url");
	}

	public DownloadInfo queryOne(String url) {
		HashMap<String, Object> condition = new HashMap<>();
		condition.put("url", url);
		ArrayList<DownloadInfo> list = query(condition);
		// If several rows share a url, the one with the lowest _id is returned; no match gives
		// null.
		return list.isEmpty() ? null : list.get(0);
	}

	public int delete(DownloadInfo info) {
		HashMap<String, Object> condition = new HashMap<>();
		condition.put("url", info.url);
		return delete(condition);
	}
}
