/*
 * Downloads a URL over HTTP into a local file, resuming from a partial temp file when the download
 * database holds a saved record of bytes already read. The download overloads work out a target
 * path and add the observer to a per-URL set kept in a concurrent map. The first caller for a URL
 * runs tryDownload, inline on a worker thread or on the download pool when called from the main
 * thread; later callers join the existing set. tryDownload makes up to five attempts with
 * downloadFromNet, which streams the body into a temp file and renames it once the read is
 * complete. Observer callbacks are posted to the main thread, and finish, fail or cancel removes
 * the map entry and wakes threads waiting on the set's lock.
 */
package com.obtazo.library.manager;

import android.os.Looper;
import android.util.Log;

import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件下载管理类
 * 
 */
public final class FileDownLoadManager
{

	/**
	 * 下载监听
	 * 
	 */
	public static abstract class DownloadObserver
	{
		@SuppressWarnings("unused")
		public Object object;

		public DownloadObserver()
		{
		}

		public DownloadObserver(Object object)
		{
			this.object = object;
		}

		/**
		 * Called on the main thread once the file is complete, and also reached through the
		 * default onFileExists when the target already existed.
		 */
		public abstract void onDownloadFinish(String url, File path);

		/**
		 * Receives the long size cast to int by the default long overload, so -1 stays -1 and
		 * sizes above the int range lose their high bits.
		 */
		@Deprecated
		public void onDownloadStart(String url, int size)
		{
		}
		
		/**
		 * Because this forwards to onDownloadFinish, observers that don't override it can't tell
		 * an existing file from a new download.
		 */
		public void onFileExists(String url, File path)
		{
			//兼容旧api
			onDownloadFinish(url, path);
		}

		/**
		 * totalSize is the full file length including any resumed offset, or -1 when the server
		 * sent no Content-Length.
		 */
		public void onDownloadStart(String url, long totalSize)
		{
			//兼容旧api
			onDownloadStart(url, (int)totalSize);
		}

		/**
		 * percent goes from 0 to 100 and is sent only when it rises by at least one whole point;
		 * after a retry it can start low again.
		 */
		public void onDownloadInProgress(String url, int percent)
		{
		}

		/**
		 * errorCode is the HTTP status of the last failed attempt, or 0 when the attempt ended in
		 * an exception or a short body; errorString is always the fixed failure text.
		 */
		public void onDownloadFail(String url, int errorCode, String errorString)
		{
		}
	}

	public static File download(String url)
	{
		return download(url, true, null);
	}

	public static File download(String url, boolean ext)
	{
		return download(url, ext, null);
	}

	public static File download(String url, DownloadObserver downloadListener)
	{
		return download(url, true, downloadListener);
	}

	public static File download(String url, String path)
	{
		return download(url, path, null);
	}

	public static File download(String url, boolean ext, DownloadObserver downloadListener)
	{
		return download(url, FileUtil.urlToFilename(url, ext), downloadListener);
	}

	public static File download(final String url, final String filePath, final DownloadObserver downloadListener)
	{
		return download(url, filePath, null, downloadListener);
	}

	/**
	 * With an empty filePath the file name comes from the URL and is placed in fileDirPath; when
	 * both are empty, tryDownload returns null.
	 */
	public static File download(final String url, final String filePath, final String fileDirPath,
			final DownloadObserver downloadListener)
	{
		// A download for this URL is already running, so this call joins it instead of starting
		// another. A worker thread blocks until finish, fail or cancel removes the entry, then
		// returns the file that was recorded (null if none was set). The main thread returns null
		// at once.
		DownloadObserverSet downloadListeners = downloadingUrls.get(url);
		if (downloadListeners != null)
		{
			if (downloadListener != null)
			{
				// Observer sets are changed and iterated under their own monitor, which the posted
				// callbacks also hold while they loop.
				synchronized (downloadListeners)
				{
					downloadListeners.add(downloadListener);
				}
			}
			if (Looper.myLooper() != Looper.getMainLooper())
			{
				synchronized (downloadListeners.getLock())
				{
					try
					{
						// 已结束(条目已移除)则不再等待, 以免错过已发出的通知
						while (downloadingUrls.get(url) == downloadListeners)
						{
							// Looping on the map check also absorbs spurious wakeups.
							downloadListeners.getLock().wait();
						}
					} catch (InterruptedException e)
					{
						// An interrupt ends the wait early, and the file returned may then still
						// be null.
						e.printStackTrace();
					}
				}
				return downloadListeners.file;
			}
		} else
		{
			// Creates and registers the set if it is absent, under the class lock.
			downloadListeners = getObservers(url);
			if (downloadListener != null)
			{
				synchronized (downloadListeners)
				{
					downloadListeners.add(downloadListener);
				}
			}
			if (Looper.myLooper() != Looper.getMainLooper())
			{
				// 在子线程同步下载
				return tryDownload(url, filePath, fileDirPath);
			} else
			{
				// 在主线程则异步下载
				ThreadPoolManager.downloadExecute(new Runnable()
				{
					@Override
					public void run()
					{
						tryDownload(url, filePath, fileDirPath);
					}
				});
			}
		}

		return null;
	}
	
	/**
	 * Outcome of one attempt: a null file leads to a retry, errorCode holds a non-2xx status, and
	 * isCancel stops retries and callbacks.
	 */
	private final static class DownloadResult
	{
		int errorCode;
		boolean isCancel;
		File file;
	}

	private final static class DownloadObserverSet extends HashSet<DownloadObserver>
	{

		private Object lock;
		private File file;
		boolean isCanceled;

		public Object getLock()
		{
			if (lock == null)
			{
				lock = new Object();
			}
			return lock;
		}
	}

	/**
	 * A URL key is present while its download runs and is removed on finish, fail or cancel;
	 * isDownloading and joining callers depend on this.
	 */
	private static final Map<String, DownloadObserverSet> downloadingUrls = new ConcurrentHashMap<String, DownloadObserverSet>();

	private static synchronized DownloadObserverSet getObservers(String url)
	{
		DownloadObserverSet downloadListeners = downloadingUrls.get(url);
		if (downloadListeners == null)
		{
			downloadListeners = new DownloadObserverSet();
			downloadingUrls.put(url, downloadListeners);
		}
		return downloadListeners;
	}

	public static boolean isDownloading(final String url)
	{
		return downloadingUrls.containsKey(url);
	}

	private static File tryDownload(String url, String filePath, String fileDirPath)
	{
		if (StringUtil.isEmpty(filePath))
		{
			if (StringUtil.isEmpty(fileDirPath))
			{
				return null;
			}
			filePath = new File(fileDirPath, FileUtil.getFilename(url)).getPath();
		}
		File file = new File(filePath);
		// An existing target counts as done without any network access and is reported through
		// onFileExists.
		if (file.exists())
		{
			onDownloadFinish(url, file, true);
			return file;
		}
		DownloadResult result = null;
		int tryCount = 0;//尝试计数
		// Retries only while an attempt produced no file and wasn't cancelled; a non-2xx status
		// also retries, so a 404 is requested five times before failing.
		do
		{
			tryCount++;
			result = downloadFromNet(url, filePath, fileDirPath);
		} while (result.file == null && !result.isCancel && tryCount < 5);//尝试五次
		if (!result.isCancel)
		{
			if (result.file != null && result.file.exists())
			{
				onDownloadFinish(url, result.file, false);
			} else
			{
				onDownloadFail(url, result.errorCode);
			}
		}

		// Checks the original path, so a cancelled run returns null unless the target already
		// existed.
		return file.exists() ? file : null;
	}

	private static DownloadResult downloadFromNet(String url, String filePath, String fileDirPath)
	{
		HttpURLConnection conn = null;
		InputStream in = null;
		RandomAccessFile raf = null;
		String encodedUrl = url;
		DownloadInfo downloadInfo = null;
		DownloadInfoDbHelper helper = null;
		long fullSize = 0;
		DownloadInfo dbDownloadInfo = null;
		DownloadResult downloadResult = new DownloadResult();
		File filePathFile = new File(filePath);
		filePathFile.getParentFile().mkdirs();//建立目录
		File tmpFile = new File(FileUtil.getTempUrl(filePath));
		tmpFile.getParentFile().mkdirs();//建立目录
		try
		{
			if (!url.contains("%"))
			{// 带%号的地址视为已编码，不再编码
				// URLEncoder escapes everything, then + becomes %20 and the delimiters : / ? = &
				// are restored; for example "a b/c?x=1" becomes "a%20b/c?x=1". The database key
				// stays the raw url.
				encodedUrl = URLEncoder.encode(url, "utf-8").replaceAll("\\+", "%20").replaceAll("%3A", ":")
						.replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&");
			}
			helper = new DownloadInfoDbHelper();
			dbDownloadInfo = helper.queryOne(url);
			// A saved record with an existing temp file resumes from the record's read count. A
			// record without a temp file is dropped, and a temp file without a record is deleted,
			// so the attempt starts at zero.
			if (dbDownloadInfo != null)
			{
				if (!tmpFile.exists())
				{
					helper.delete(dbDownloadInfo);
				} else
				{
					dbDownloadInfo.start = dbDownloadInfo.read;
					downloadInfo = dbDownloadInfo;
				}
			} else
			{
				if (tmpFile.exists())
				{
					tmpFile.delete();
				}
			}

			// Closed before connecting, so the database is not held open during the transfer.
			helper.close();
			helper = null;
			if (downloadInfo == null)
			{
				// 重建数据
				downloadInfo = new DownloadInfo(url);
			}
			// end 0 asks for an open-ended range, and start 0 sends no Range header at all.
			conn = getConnection(new URL(encodedUrl), downloadInfo.start, 0);
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)
			{
				// 200 is the whole file (the server ignored the range), so it is written from the start.
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					downloadInfo = new DownloadInfo(url);
				}
				byte[] buffer = new byte[1024];
				// On a range request Content-Length counts only the remaining bytes, so the offset
				// is added back. For example, start 4000 with 6000 remaining gives 10000. Without
				// Content-Length the size is unknown (-1).
				fullSize = conn.getContentLength() < 0 ? -1 : conn.getContentLength() + downloadInfo.start;
				onDownloadStart(url, fullSize);
				// Mode "rw" keeps the existing bytes, so resumed writes after the seek leave the
				// earlier part intact.
				raf = new RandomAccessFile(tmpFile, "rw");

				if (fullSize > 0)
				{
					// Because the temp file is pre-sized to the full length, its size doesn't show
					// progress; the read count in DownloadInfo does.
					raf.setLength(fullSize);
				}
				if (downloadInfo.start > 0)
				{
					raf.seek(downloadInfo.start);
				}

				if (downloadInfo.read > 0)
				{
					// read already includes the resumed bytes, so read 4000 of fullSize 10000
					// reports 40 percent before any new data arrives.
					downloadInfo.newPercent = ((float) downloadInfo.read / fullSize) * 100;
					downloadInfo.percent = (int) downloadInfo.newPercent;
				}

				if (downloadInfo.percent > 0)
				{
					onDownloadInProgress(url, downloadInfo.percent);
				}

				in = conn.getInputStream();

				// false means the download was cancelled mid-stream. isCancel then makes
				// tryDownload skip its callbacks and return null.
				if (!download(url, conn, in, raf, filePathFile, buffer, fullSize, downloadInfo))
				{
					downloadResult.file = filePathFile;
					downloadResult.isCancel = true;
					return downloadResult;
				}
			} else
			{
				Log.i("jordan", "download error : " + url + " : " + responseCode + " : "
						+ conn.getResponseMessage());
				// The status is kept so a final failure can report it; the file stays null, so
				// tryDownload retries.
				downloadResult.errorCode = responseCode;
				return downloadResult;
			}
		} catch (Exception e)
		{
			Log.i("jordan", "下载失败:" + url + ":" + e.getClass().getSimpleName() + ":" + e.getMessage());
			// 保存下载信息
			if (downloadInfo != null && downloadInfo.read > 0)
			{
				helper = new DownloadInfoDbHelper();
				helper.saveOrUpdate(downloadInfo, false);
				helper.close();
			}
			return downloadResult;
		} finally
		{
			if (raf != null)
			{
				try
				{
					raf.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		// Reached only after the stream ended normally, so 100 is posted even when the byte count
		// turns out short.
		if (downloadInfo != null)
		{
			downloadInfo.percent = 100;
			downloadInfo.newPercent = 100;
			onDownloadInProgress(url, 100);
		}

		// 完成下载
		if (dbDownloadInfo != null)
		{
			// The stored record is removed whether or not the size check passes, so a short body
			// restarts from zero.
			helper = new DownloadInfoDbHelper();
			helper.delete(dbDownloadInfo);
			helper.close();
		}
		// The temp file becomes the target only when the byte count matches the expected size, or
		// the size is unknown and the body ended normally. Otherwise it is deleted and a null file
		// makes tryDownload retry.
		if (downloadInfo != null && (fullSize < 0 || downloadInfo.read == fullSize))
		{
			FileUtil.renameTo(tmpFile, filePathFile);
			downloadResult.file = filePathFile;
		} else
		{
			tmpFile.delete();
			downloadResult.file = null;
		}
		return downloadResult;
	}

	/**
	 * Returns true when the stream ends and false on cancel. Cancel is checked before each write,
	 * so the chunk just read is discarded and the saved read count matches the bytes on disk.
	 */
	private static boolean download(String url, HttpURLConnection conn, InputStream in, RandomAccessFile raf,
			File filePathFile, byte[] buffer, long fullSize, DownloadInfo downloadInfo) throws IOException
	{
		int len;
		while ((len = in.read(buffer)) != -1)
		{
			if (isCanceled(url))
			{
				// Removing the entry and waking waiters here does what finish or fail would
				// otherwise do, since tryDownload skips both on cancel.
				DownloadObserverSet listeners = downloadingUrls.remove(url);
				if (listeners != null)
				{
					synchronized (listeners.getLock())
					{
						listeners.getLock().notifyAll();
					}
				}
				DownloadInfoDbHelper helper = new DownloadInfoDbHelper();
				helper.saveOrUpdate(downloadInfo, false);
				helper.close();
				return false;
			}
			raf.write(buffer, 0, len);
			downloadInfo.read += len;

			if (fullSize > 0)
			{
				// Capped at 100 and reported only on a gain of at least one point. For example,
				// 2,550 of 10,000 gives 25.5; after 24 was last sent, 25 is posted.
				downloadInfo.newPercent = ((float) downloadInfo.read / fullSize) * 100;
				if (downloadInfo.newPercent > 100)
				{
					downloadInfo.newPercent = 100;
				}
				if (downloadInfo.newPercent - downloadInfo.percent >= 1)
				{
					downloadInfo.percent = (int) downloadInfo.newPercent;
					onDownloadInProgress(url, downloadInfo.percent);
				}
			}
		}
		return true;
	}

	private static HttpURLConnection getConnection(URL u, long start, long end) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		// An identity encoding keeps the body uncompressed, so Content-Length and offsets count
		// file bytes. start 4000 with end 0 sends "bytes=4000-".
		conn.setRequestProperty("Accept-Encoding", "identity");
		if (start != 0 || end != 0)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("bytes=");
			sb.append(start);
			sb.append("-");
			if (end != 0)
			{
				sb.append(end);
			}
			conn.setRequestProperty("RANGE", sb.toString());
		}
		return conn;
	}

	private static void onDownloadFinish(final String url, final File path, final boolean isExists)
	{
		// The file is set before the entry is removed and waiting threads are woken, so they can
		// read it. A later call for this URL starts fresh.
		final DownloadObserverSet observers = downloadingUrls.get(url);
		if (observers != null)
		{
			observers.file = path;
			downloadingUrls.remove(url);
			synchronized (observers.getLock())
			{
				observers.getLock().notifyAll();
			}
			// The loop runs later on the main thread and holds the set's monitor against adds from
			// callers that fetched the set earlier.
			if (!observers.isEmpty())
			{
				MainHandlerUtil.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (observers)
						{
							if (isExists)
							{
								for (DownloadObserver observer : observers)
								{
									observer.onFileExists(url, path);
								}
							} else
							{
								for (DownloadObserver observer : observers)
								{
									observer.onDownloadFinish(url, path);
								}
							}
						}
					}
				});
			}
		}

	}

	private static void onDownloadStart(final String url, final long fullSize)
	{
		final DownloadObserverSet observers = downloadingUrls.get(url);
		if (observers != null && !observers.isEmpty())
		{
			MainHandlerUtil.post(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (observers)
					{
						for (DownloadObserver observer : observers)
						{
							observer.onDownloadStart(url, fullSize);
						}
					}
				}
			});
		}
	}

	private static void onDownloadInProgress(final String url, final int percent)
	{
		final DownloadObserverSet observers = downloadingUrls.get(url);
		if (observers != null && !observers.isEmpty())
		{
			MainHandlerUtil.post(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (observers)
					{
						for (DownloadObserver observer : observers)
						{
							observer.onDownloadInProgress(url, percent);
						}
					}
				}
			});
		}
	}

	private static void onDownloadFail(final String url, final int errorCode)
	{
		// The entry is removed first, so a new call for this URL starts a fresh download while
		// these callbacks are still queued.
		final DownloadObserverSet observers = downloadingUrls.remove(url);
		if (observers != null)
		{
			synchronized (observers.getLock())
			{
				observers.getLock().notifyAll();
			}
			if (!observers.isEmpty())
			{
				MainHandlerUtil.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (observers)
						{
							for (DownloadObserver observer : observers)
							{
								observer.onDownloadFail(url, errorCode, "下载失败");
							}
						}
					}
				});
			}
		}
	}

	private static boolean isCanceled(String url)
	{
		DownloadObserverSet listeners = downloadingUrls.get(url);
		// A cancel flag counts only while the set has observers, matching stopDownload, which sets
		// the flag only in that case.
		if (listeners != null && !listeners.isEmpty() && listeners.isCanceled)
		{
			return true;
		}
		return false;
	}

	/**
	 * Only sets the flag. The read loop notices it at the next chunk, so this returns before the
	 * download has stopped.
	 */
	public static void stopDownload(String url)
	{
		DownloadObserverSet listeners = downloadingUrls.get(url);
		if (listeners != null && !listeners.isEmpty())
		{
			listeners.isCanceled = true;
		}
	}
}
