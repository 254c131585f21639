/*
 * Maps a URL to a path in the cache directory named by the URL's MD5, optionally keeping the
 * extension of its last path segment, and moves or deletes files. renameTo tries a plain rename
 * and falls back to copy-then-delete. deleteFile and cleanDirectory call each other to remove
 * directory trees.
 */
package com.obtazo.library.util;

import com.obtazo.library.abs.AbsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具: url对应的本地文件名, 临时文件, 改名和删除
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * url在缓存目录中的文件, 文件名为url的MD5, 不带扩展名
	 */
	public static String urlToFilename(String url) {
		return urlToFilename(url, false);
	}

	/**
	 * @param ext 是否带上url中文件的扩展名
	 */
	public static String urlToFilename(String url, boolean ext) {
		String name = urlToNameMD5(url);
		if (ext) {
			String filename = getFilename(url);
			int dot = filename.lastIndexOf('.');
			// Only the text after the last dot is kept, so a.tar.gz gives .gz, and a name without
			// a dot adds nothing.
			if (dot >= 0) {
				name += filename.substring(dot);
			}
		}
		return new File(AbsApplication.getInstance().getCachePath(), name).getPath();
	}

	public static String urlToNameMD5(String url) {
		return DigestUtil.getMD5Str(url);
	}

	/**
	 * url路径的最后一段, 不含参数
	 */
	public static String getFilename(String url) {
		int end = url.length();
		int query = url.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = url.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		// Whichever of the query and the fragment comes first is cut off before taking the text
		// after the last slash, so a path ending in /f.zip?v=2#top gives f.zip.
		String path = url.substring(0, end);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getTempUrl(String filePath) {
		return filePath + ".tmp";
	}

	/**
	 * 改名, 已有的目标文件被替换; 不能直接改名时复制后删除源文件
	 */
	public static boolean renameTo(File src, File dest) {
		if (dest.exists()) {
			deleteFile(dest);
		}
		// File.renameTo can fail, for example across file systems, and the copy below handles that
		// case.
		if (src.renameTo(dest)) {
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
			close(out);
		}
		// After a copy, success depends on removing the source.
		return src.delete();
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 删除文件, 目录连同其内容
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			// File.delete only removes empty directories, so the contents go first.
			cleanDirectory(file);
		}
		return file.delete();
	}

	/**
	 * 清空目录, 保留目录本身
	 */
	public static void cleanDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFile(file);
			}
		}
	}
}
