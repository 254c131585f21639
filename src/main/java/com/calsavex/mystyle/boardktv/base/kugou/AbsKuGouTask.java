/*
 * Runs one HTTP request per task on a thread pool and turns the JSON reply into a result through
 * subclass hooks. It reports success, failure or cancel to two listener sets: one called on the
 * worker thread, and one run on the main thread when the context is a live Activity. start() runs
 * a coordinator on the cache pool that may first deliver a cached last response from a private
 * file and may show a progress dialog; it then submits an HttpCallable and blocks on its future
 * for up to ten minutes. get() and getInCurrentThread() return the result directly instead. Each
 * new request cancels the previous callable, and the isSending flag, the current httpCallable and
 * the retry delay are state shared between these threads.
 */
package com.calsavex.mystyle.boardktv.base.kugou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.calsavex.mystyle.boardktv.R;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.manager.ThreadPoolManager;
import com.obtazo.library.util.DigestUtil;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Response;

import org.json.JSONObject;

public abstract class AbsKuGouTask<T extends Serializable> implements Runnable, DialogInterface.OnCancelListener {
	protected static HashMap<String, String> headers;
	private Dialog dialog;
	protected HttpCallable<T> httpCallable;
	/**
	 * Set true when a request begins; cleared when its callable ends, fails or is cancelled by the
	 * user. error() checks it so a delayed retry does not start while another request is in
	 * flight.
	 */
	public boolean isSending;// 是否发送了请求
	private String url;// 地址
	public AbsKuGouRequest request;
	private WeakReference<Context> weakReference;
	/**
	 * Text read from the cache file by loadLast; doInBackground compares the fresh body against it
	 * and skips parsing when they are equal.
	 */
	private String lastResponse;
	/**
	 * Both sets are created lazily on the first add, so null means no listener of that kind, and
	 * adding the same listener twice registers it once.
	 */
	private volatile Set<OnTaskCompleteListener<T>> onTaskPostCompleteListeners; // 在主线程回调的监听器
	private volatile Set<OnTaskCompleteListener<T>> onTaskCompleteListeners; // 在当前线程直接回调的监听器
	/**
	 * Bar value from 0 to 100: setProgress adds 3 every 100 ms while below 90, so from 0 it
	 * reaches 90 after 30 ticks, about 3 s; handleComplete sets it to 100.
	 */
	private int progress;
	private ProgressBar progressBar;
	/**
	 * 0 builds a 3 dp horizontal bar pinned to the top of the window; any other value builds a
	 * centred spinner over a half-dimmed background.
	 */
	public int progressDialogType = 0; // 可不同的请求弹窗不同
	public int progressY; // 顶部进度条的纵向偏移
	public boolean cancelable = true;
	public boolean needLast; // 此Task需要存储最后一个请求返回内容
	public boolean needLastLog; // 是否需要输出last内容
	public boolean needOnlyLast;// 只加载上次请求结果
	public boolean needUploadFile;
	public boolean needToast;
	public boolean needFailedToast = true;
	public boolean needHeader = true;
	public boolean resultNoChange; // 请求结果与上次相同
	/**
	 * Retry wait in seconds: error() doubles it before each sleep, and a network success in
	 * completed resets it to 1.
	 */
	private int delay = 1; // 重试等待秒数
	public boolean needRestart; // 失败时自动重试
	/**
	 * Used only for non-upload requests; uploads send the multipart body without it.
	 */
	public HttpManger.MethodType method_type= HttpManger.MethodType.post;
	public String loadingText="加载中";

	/**
	 * 构造器
	 *
	 * @param ctx     上下文
	 * @param request 请求体
	 */
	public AbsKuGouTask(Context ctx, AbsKuGouRequest request) {
		this(ctx, request, null);
	}

	/**
	 * 请求任务构造器
	 *
	 * @param ctx      上下文
	 * @param request  请求体
	 * @param listener 任务完成监听器
	 */
	public AbsKuGouTask(Context ctx, AbsKuGouRequest request, OnTaskCompleteListener<T> listener) {
		// Held weakly so a pending task does not keep an Activity alive; each step re-reads it
		// through getContext and stops when it has been cleared.
		this.weakReference = new WeakReference<Context>(ctx);
		this.request = request;
		// The constructor's listener goes in the main-thread set. init() runs last, so an override
		// already sees the request and the listener.
		addListener(listener);
		init();
	}

	public final Context getContext() {
		Context context = null;
		if (weakReference != null) {
			context = this.weakReference.get();
		}
		return context;
	}

	public final void addListener(OnTaskCompleteListener<T> listener) {
		if (listener != null) {
			if (onTaskPostCompleteListeners == null) {
				onTaskPostCompleteListeners = new HashSet<>();
			}
			onTaskPostCompleteListeners.add(listener);
		}
	}

	/**
	 * Listeners added here are called directly on whichever thread finishes the request, before
	 * the main-thread ones, and they are called even when the callable has been cancelled.
	 */
	public final void addListenerWithOutPost(OnTaskCompleteListener<T> listener) {
		if (listener != null) {
			if (onTaskCompleteListeners == null) {
				onTaskCompleteListeners = new HashSet<>();
			}
			onTaskCompleteListeners.add(listener);
		}
	}

	public final void setContext(Context ctx) {
		// The dialog is built only once, so a dialog made before this call keeps its old context.
		weakReference = new WeakReference<Context>(ctx);
	}

	/**
	 * 在后台线程中完成http请求和json解析
	 *
	 * @param callable 不为空且未取消
	 * @return 解析结果，失败时为null
	 */
	private T doInBackground(HttpCallable<T> callable) throws Throwable {
		// Any exception from the HTTP call or parsing propagates to HttpCallable.call, which
		// passes it to error(). Null is returned on cancel, a missing or finishing context, an
		// unchanged body, an HTML page, a null parse or an HTTP error status.
		T t = null;
		// 初始化请求参数，上下文不为空且未取消时发送请求
		Context context = getContext();
		if (!callable.isCancelled && context != null && !isActivityFinishing(context)) {
			// A method name starting with "http" is used as is. Otherwise exactly one slash joins
			// host and path: "a/" + "/b" and "a" + "b" both give "a/b", and "a/" + "b" gives "a/b"
			// by plain concatenation.
			url = getApiMethodName();
			if(!url.startsWith("http")) {
				String host = getRequesturl();
				if(host.endsWith("/") && url.startsWith("/")) {
					url = host.substring(0, host.length() - 1) + url;
				} else if(!host.endsWith("/") && !url.startsWith("/")) {
					url = host + "/" + url;
				} else {
					url = host + url;
				}
			}
			HashMap<String, String> httpHeaders = null;
			if (needHeader) {
				httpHeaders = initHeaders();
			}
			// 发送请求，需要上传文件时使用MultipartEntity
			Response http;
			// The task's hashCode is the first argument here and also to HttpManger.cancel, which
			// ties this call to the task's cancel.
			if (needUploadFile && request != null) {
				http = HttpManger.getResponse(hashCode(), url, httpHeaders, request.getMultipartEntity(this));
			} else {
				http = HttpManger.getResponse(hashCode(), url, httpHeaders, request == null ? null : request.getBody(context), method_type);
			}
			// Re-checked after the blocking call, so a response that arrives after a cancel is
			// closed unread.
			if (!callable.isCancelled && http != null) {
				if (http.isSuccessful()) {
					String result = http.body().string();
					// 请求返回的与上次结果没有发生变化或者响应状态不对则由回调方法处理
					if (lastResponse != null && lastResponse.equals(result)) {
						if (needLastLog) {
							Log.i("request", getClass().getSimpleName() + ":" + result);
						}
						// Cleared so only the first fetch after loading the cache is compared.
						// resultNoChange makes call() skip completed, because start() already
						// delivered this same data from the cache.
						lastResponse = null;
						resultNoChange = true;
						return null;
					}
					// A body that looks like a full HTML page is reported as a network failure
					// instead of being parsed as JSON.
					if (!checkResponse(result)) {
						return null;
					}
					// 解析Json
					t = handleResponse(result);
					if (t == null) {
						return null;
					}
					// Task需要缓存最后一次结果并且不是加载更多时将该结果缓存
					if (needLast && !callable.isLoadMore) {
						// Saved only after praseJson accepted the body, so the file never holds a
						// reply that parsed to null.
						saveLast(result);
					}
				} else {
					http.close();
					// The status text and HTTP code go to failed; t stays null, so call() skips
					// completed.
					failed(http.message(), http.code());
				}
			} else if (http != null) {
				http.close();
			}
		}
		return t;
	}

	/**
	 * The JSONObject constructor throws on non-JSON text, which reaches error() through call(). A
	 * null from praseJson goes to failed with a null message, which failed turns into its default
	 * text.
	 */
	protected T handleResponse(String result) throws Throwable {
		T t = praseJson(new JSONObject(result));
		if (t != null) {
			return t;
		} else {
			failed(null, 0);
			return null;
		}

	}

	protected boolean checkResponse(String result) {
		if ((result.toLowerCase().startsWith("<html") || result.toLowerCase().startsWith("<!doctype")) && result.toLowerCase().contains("</html>")
				&& result.toLowerCase().contains("</body>") && result.toLowerCase().contains("</head>")) {
			failed("网络异常", 0);
			return false;
		} else {
			return true;
		}
	}

	protected static final boolean isActivityFinishing(Context context) {
		// Non-Activity contexts are treated as never finishing.
		if (context instanceof Activity) {
			return ((Activity) context).isFinishing();
		} else {
			return false;
		}
	}

	private final void initDialog() {
		// The dialog is built once; later calls reuse it with the progressDialogType and progressY
		// in force at that first build.
		if (dialog == null) {
			Context context = getContext();
			if (context != null) {
				dialog = new Dialog(context, R.style.transparent_dialog);
				if (progressDialogType == 0) {
					progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

					progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_task));
					progressBar.setMax(100);
					dialog.setContentView(progressBar,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DipUtil.getIntDip(3)));
					Window window = dialog.getWindow();
					WindowManager.LayoutParams params = window.getAttributes();
					params.gravity = Gravity.TOP;
					params.y = progressY;
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					params.height = DipUtil.getIntDip(3);
					window.setAttributes(params);
				} else {
					progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
					dialog.setContentView(progressBar);
					Window window = dialog.getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					window.setDimAmount(0.5f);
				}
				dialog.setCanceledOnTouchOutside(false);
			}

		}
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		cancel();
	}

	/**
	 * Path appended to getRequesturl, or a full URL when it starts with "http".
	 */
	protected abstract String getApiMethodName();

	/**
	 * A tag lets one task class keep separate cache files, for example one per parameter set; null
	 * or empty uses the class name alone.
	 */
	protected String getLastTag() {
		return null;
	}

	/**
	 * Called only when needHeader is true; a null map is passed on as is.
	 */
	protected HashMap<String, String> initHeaders() {
		return null;
	}

	protected abstract String getRequesturl();

	/**
	 * Returning null signals a parse failure; it is used both for network bodies and for the cache
	 * file.
	 */
	protected abstract T praseJson(JSONObject jsonObject)throws Throwable;

	protected void init() {
	}

	protected String getUrl() {
		// Null until a doInBackground has built the URL; afterwards it holds the URL of the latest
		// request.
		return url;
	}

	/**
	 * 同步等待请求返回处理结果，Callable不为空且没有取消，且非线上异常情况时进行处理
	 * 成功会通知监听器回调结果，出现错误通知回调错误
	 *
	 * @return 请求结果，出错时为null
	 */
	public final T get() {
		// The previous callable is cancelled without user-cancel callbacks before a new one is
		// made. The calling thread then blocks for up to ten minutes. A timeout or other exception
		// here is only printed and yields null without calling error(), so no retry follows.
		if (httpCallable != null) {
			httpCallable.cancel();
			if (httpCallable.future != null) {
				httpCallable.future.cancel(true);
			}
		}
		isSending = true;
		httpCallable = new HttpCallable<>(this);
		try {
			httpCallable.future = ThreadPoolManager.httpSubmit(httpCallable);
			return httpCallable.future.get(10 * 60, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared even after a timeout, while the submitted call may still be running.
			isSending = false;
		}
		return null;
	}

	/**
	 * 在当前线程执行，及阻塞等待请求返回处理结果，Callable不为空且没有取消，且非线上异常情况时进行处理
	 * 成功会通知监听器回调结果，出现错误通知回调错误
	 *
	 * @return t
	 */
	public final T getInCurrentThread() {
		// Runs call() directly, so the calling thread itself gets the background priority that
		// call() sets. Exceptions from doInBackground are caught inside call() and go to error().
		if (httpCallable != null) {
			httpCallable.cancel();
			if (httpCallable.future != null) {
				httpCallable.future.cancel(true);
			}
		}
		isSending = true;
		httpCallable = new HttpCallable<>(this);
		T t = httpCallable.call();
		isSending = false;
		return t;
	}

	/**
	 * 发出请求
	 */
	public void start() {
		start(false, false);
	}

	/**
	 * @param isLoadMore 是否是分页加载更多
	 */
	public void start(boolean isLoadMore) {
		start(isLoadMore, false);
	}

	/**
	 * Task启动请求
	 *
	 * @param isLoadMore 是否是分页加载更多
	 * @param isRestart  是否是重新启动请求
	 */
	protected void start(final boolean isLoadMore, final boolean isRestart) {
		// Set before the pool picks up the runnable, so a waiting retry in error() sees a request
		// in flight.
		isSending = true;
		// 清空上次结果
		lastResponse = null;
		ThreadPoolManager.cacheExecute(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				boolean existCache = false;
				Context ctx = getContext();
				// 上下文不为空才发起请求
				if (ctx != null) {
					// The first request creates the callable. A later start cancels the current
					// one without user-cancel callbacks and sets isRestart, which hides the dialog
					// below, only on this replacement.
					if (httpCallable == null) {
						httpCallable = new HttpCallable<>(AbsKuGouTask.this);
					} else {
						httpCallable.cancel();
						if (httpCallable.future != null) {
							httpCallable.future.cancel(true);
						}
						httpCallable = new HttpCallable<>(AbsKuGouTask.this);
						httpCallable.isRestart = isRestart;
					}
					httpCallable.isLoadMore = isLoadMore;
					// 不是加载更多且需要缓存最后一次结果时从Task中读最后一次结果，如果结果不为空则下结果返回来通知
					if (needLast && !isLoadMore) {
						// The cached result is delivered with useStore true; the network result
						// follows unless needOnlyLast is set. Without a cache file the request
						// goes to the network even with needOnlyLast.
						T lastData = loadLast();
						if (lastData != null) {
							existCache = true;
							completed(lastData, isLoadMore, true);
							if (needOnlyLast) {
								isSending = false;
								return;
							}
						}
					}

					// 网络可用则发送请求，不可用通知网络异常
					if (HttpManger.isNetworkAvailable()) {
						// 当前最后一次结果无可用且需要显示对话框则显示对话框等待
						if (!existCache && needToast && !httpCallable.isRestart && !isLoadMore) {
							if (ctx instanceof Activity) {
								Activity activity = (Activity) ctx;
								if (!activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showDialog();
										}
									});
								}
							} else {
								MainHandlerUtil.post(new Runnable() {
									@Override
									public void run() {
										showDialog();
									}
								});
							}
						}
						try {
							// The coordinator blocks on the future so that a ten-minute timeout
							// becomes "请求超时" through error(), possibly with a retry. A
							// CancellationException from a newer request or a user cancel is
							// ignored; any other exception passes its message to error().
							httpCallable.future = ThreadPoolManager.httpSubmit(httpCallable);
							httpCallable.future.get(10 * 60, TimeUnit.SECONDS);
						} catch (Throwable e) {
							e.printStackTrace();
							if (e instanceof TimeoutException) {
								error("请求超时", 0);
							} else if (!(e instanceof CancellationException)) {
								error(e.getMessage(), 0);
							}
						}
					} else {
						// With no network but cached data already delivered, nothing is reported;
						// otherwise an optional toast is shown and failed is called.
						if (!existCache) {
							if (needToast && needFailedToast) {
								ToastUtil.showErrorToast("网络异常，请确认是否联网");
							}
							failed("网络异常，请确认是否联网", 0);
						}
					}
				}
			}
		});

	}

	private void showDialog() {
		// Runs on the main thread. The dialog is shown only for an Activity that is not finishing,
		// an exception from show is swallowed, and each showing restarts the bar from 0.
		initDialog();
		if (dialog != null && !dialog.isShowing()) {
			dialog.setCancelable(cancelable);
			if (cancelable) {
				dialog.setOnCancelListener(this);
			}
			Context ctx = getContext();
			if (ctx != null && ctx instanceof Activity) {
				if (!((Activity) ctx).isFinishing()) {
					try {
						dialog.show();
					} catch (Throwable t) {
					}
					if (progressBar != null) {
						progress = 0;
						progressBar.setProgress(0);
						setProgress();
					}
				}
			}
		}
	}

	private void setProgress() {
		// The background loop pushes progress to the bar through this task's run() on the UI
		// thread. The cast to Activity relies on showDialog showing the dialog only for Activity
		// contexts.
		ThreadPoolManager.cacheExecute(new Runnable() {
			@Override
			public void run() {
				while (dialog.isShowing() && progress < 90) {
					progress += 3;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Activity activity = (Activity) getContext();
					if (activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(AbsKuGouTask.this);
					}
				}
			}
		});
	}

	@Override
	public final void run() {
		// The Runnable side of this class exists only to apply progress to the bar on the UI
		// thread.
		progressBar.setProgress(progress);
	}

	protected final T loadLast() {
		FileInputStream inputStream = null;
		Context context = getContext();
		if (context != null) {
			try {
				// File name is the class name plus the MD5 of getLastTag. The whole file is
				// decoded as UTF-8 into lastResponse and then parsed. A missing file or bad JSON
				// is swallowed and gives null.
				inputStream = context.openFileInput(getClass().getName()+getLastTagMD5());
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				int count = 0;
				byte[] buffer = new byte[512];
				while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
					outputStream.write(buffer, 0, count);
				}
				lastResponse = new String(outputStream.toByteArray(), "UTF-8");
				return praseJson(new JSONObject(lastResponse));
			} catch (Throwable e) {
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	protected final void saveLast(String response) {
		FileOutputStream outputStream = null;
		Context context = getContext();
		if (context != null) {
			try {
				// MODE_PRIVATE overwrites any earlier cache for the same name; write errors are
				// swallowed.
				outputStream = context.openFileOutput(getClass().getName()+getLastTagMD5(), Context.MODE_PRIVATE);
				outputStream.write(response.getBytes());
			} catch (Throwable e) {
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private String getLastTagMD5() {
		String tag=getLastTag();
		// An empty tag adds nothing, so the file name is the class name alone.
		if(TextUtils.isEmpty(tag)){
			return "";
		}else{
			return DigestUtil.getMD5Str(tag);
		}
	}

	/**
	 * 取消请求
	 */
	public final void cancel() {
		// A user cancel: it marks the callable cancelled, clears isSending, dismisses the dialog
		// and fires onTaskCancel. It has no effect when nothing is sending.
		if (httpCallable != null) {
			httpCallable.cancel(true);
		}
	}

	protected static final boolean isRunOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * 回调结果
	 * @param result 执行的结果
	 * @param isLoadMore 是否是分页
	 * @param useStore 是否来自本地缓存
	 */
	private void completed(final T result, final boolean isLoadMore, final boolean useStore) {
		// A network result resets the retry backoff to its starting value; a result served from
		// the cache does not, so retries after errors keep backing off.
		if (!useStore) {
			delay = 1;
		}
		// Worker-thread listeners run first. After that a cancelled callable stops delivery. The
		// main-thread listeners run directly when the code is already on the main thread or the
		// context is not an Activity, and are posted otherwise. isSending is cleared only for
		// network results, because a cache result is followed by the network call.
		if (onTaskCompleteListeners != null) {
			for (OnTaskCompleteListener<T> onTaskCompleteListener : onTaskCompleteListeners) {
				if (isLoadMore) {
					onTaskCompleteListener.onTaskLoadMoreComplete(result);
				} else {
					onTaskCompleteListener.onTaskComplete(result, useStore);
				}
			}
		}
		if (httpCallable != null && httpCallable.isCancelled) {
			if (!useStore) {
				isSending = false;
			}
			return;
		}
		final Context ctx = getContext();
		if (ctx == null) {
			return;
		}
		if (ctx instanceof Activity) {
			final Activity activity = (Activity) ctx;
			if (!activity.isFinishing()) {
				if (isRunOnMainThread()) {
					handleComplete(result, isLoadMore, useStore);

					if (!useStore) {
						isSending = false;
					}
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Re-checked because the Activity may have finished between posting
							// and running.
							Activity ctx1 = (Activity) getContext();
							if (ctx1 == null || ctx1.isFinishing()) {
								return;
							}

							handleComplete(result, isLoadMore, useStore);
							if (!useStore) {
								isSending = false;
							}
						}
					});
				}
			}
		} else {
			handleComplete(result, isLoadMore, useStore);
			if (!useStore) {
				isSending = false;
			}
		}
	}

	private void handleComplete(T result, boolean isLoadMore, boolean useStore) {
		// 检测是否需要显示对话框，需要则取消
		if (needToast) {
			if (dialog != null && dialog.isShowing()) {
				if (progressBar != null) {
					progress = 100;
					progressBar.setProgress(100);
				}
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		}

		if (onTaskPostCompleteListeners != null) {
			for (OnTaskCompleteListener<T> onTaskCompleteListener : onTaskPostCompleteListeners) {
				if (isLoadMore) {
					onTaskCompleteListener.onTaskLoadMoreComplete(result);
				} else {
					onTaskCompleteListener.onTaskComplete(result, useStore);
				}
			}
		}
	}

	/**
	 * 通知监听器请求失败，并在主线程回调出错结果
	 * @param inMessage 错误信息
	 * @param code 错误码
	 */
	protected final void failed(String inMessage, int code) {
		// A null, empty or "null" message in any case becomes "数据异常". When the callable is
		// cancelled, no listener is called and only isSending is cleared.
		if(inMessage==null || inMessage.isEmpty() || inMessage.toLowerCase().equals("null")){
			inMessage="数据异常";
		}
		final String message = inMessage;

		if (httpCallable != null && !httpCallable.isCancelled) {
			if (onTaskCompleteListeners != null) {
				for (OnTaskCompleteListener<T> onTaskCompleteListener : onTaskCompleteListeners) {
					onTaskCompleteListener.onTaskFailed(message, code);
				}
			}

			Context context = getContext();
			if (context != null) {
				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					if (!activity.isFinishing()) {
						if (isRunOnMainThread()) {
							handleFail(message, code);
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Activity ctx = (Activity) getContext();
									if (ctx == null || ctx.isFinishing()) {
										return;
									}
									handleFail(message, code);
								}
							});

						}
					}
				} else {
					handleFail(message, code);
				}
			}
		} else {
			isSending = false;
		}
	}

	/**
	 * 进行Toast和回调
	 * @param message 错误信息
	 * @param code 错误码
	 */
	private void handleFail(String message, int code) {
		// The dialog is dismissed regardless of needToast, and isSending is cleared after every
		// main-thread listener has run.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}

		if (needToast && needFailedToast) {
			ToastUtil.showErrorToast(message);
		}

		if (onTaskPostCompleteListeners != null) {
			for (OnTaskCompleteListener<T> onTaskCompleteListener : onTaskPostCompleteListeners) {
				onTaskCompleteListener.onTaskFailed(message, code);
			}
		}

		isSending = false;
	}

	private void onCancel() {
		// Uses the same dispatch as failed: worker-thread listeners first, then the main-thread
		// set, through a post when needed.
		if (onTaskCompleteListeners != null) {
			for (OnTaskCompleteListener<T> onTaskCompleteListener : onTaskCompleteListeners) {
				onTaskCompleteListener.onTaskCancel();
			}
		}

		Context context = getContext();
		if (context != null) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (!activity.isFinishing()) {
					if (isRunOnMainThread()) {
						handleCancel();
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Activity ctx1 = (Activity) getContext();
								if (ctx1 == null || ctx1.isFinishing()) {
									return;
								}
								handleCancel();
							}
						});
					}
				}
			} else {
				handleCancel();
			}
		}
	}

	private void handleCancel() {
		if (onTaskPostCompleteListeners != null) {
			for (OnTaskCompleteListener<T> onTaskCompleteListener : onTaskPostCompleteListeners) {
				onTaskCompleteListener.onTaskCancel();
			}
		}
	}

	private void error(String message, int code) {
		// With needRestart, each failure sleeps 2, 4, 8, 16 and then 32 s before restarting. The
		// next failure, with delay at 32, resets delay to 1 and reports through failed. A network
		// success in between resets the count.
		Log.i("nero", getClass().getSimpleName() + ":" + message);
		if (httpCallable != null && !httpCallable.isCancelled) {
			if (needRestart) {
				if (delay < 30 && httpCallable != null && !httpCallable.isCancelled) {
					ThreadPoolManager.cacheExecute(new Runnable() {
						@Override
						public void run() {
							try {
								delay *= 2;
								Thread.sleep(1000 * delay);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The retry starts only if, after the wait, the callable is still live
							// and no other request is sending.
							if (needRestart && httpCallable != null && !httpCallable.isCancelled && !isSending) {
								start(httpCallable.isLoadMore, true);
							}
						}
					});
				} else {
					delay = 1;
					failed(message, code);
				}
			} else {
				failed(message, code);
			}
		} else {
			isSending = false;
		}
	}

	/**
	 * HttpCallable
	 * http请求封装Callable
	 */
	protected static final class HttpCallable<T extends Serializable> implements Callable<T> {
		/**
		 * One instance serves one request. isCancelled is volatile because other threads set it
		 * while the worker reads it. absTask is nulled after call or a successful cancel, so a
		 * later call returns null and a later cancel does nothing.
		 */
		private volatile boolean isCancelled;
		private boolean isLoadMore;
		private boolean isRestart;
		private AbsKuGouTask<T> absTask;
		private Future<T> future;

		/**
		 * 构造器
		 * @param task 通过传入目前请求对应的Task来实例化该Callable
		 */
		public HttpCallable(AbsKuGouTask<T> task) {
			this.absTask = task;
		}

		/**
		 * 调用call，执行一次Task的doInBackground()
		 * @return T extends Serializable 返回doInBackground()的处理结果
		 */
		@Override
		public T call() {
			// This applies both on pool threads and on the thread that calls getInCurrentThread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// 构造实例的Task为空自动返回空值
			AbsKuGouTask<T> task = absTask;
			if (task == null) {
				return null;
			}
			//当前Call被取消，则实例化的Task不再占用为其他请求复用
			if (isCancelled) {
				task.isSending = false;
				return null;
			}
			T t = null;
			try {
				// 调用Task的doInBackground()
				t = task.doInBackground(this);
			} catch (Throwable e) {
				e.printStackTrace();
				// A cancelled call (by the user or by a newer request) reports no error.
				if (!isCancelled) {
					task.error(e.getMessage(), 0);
				}
			}
			// completed is skipped when cancelled, and for a null result: that failure has been
			// reported through failed or error (or error has set up a retry), so listeners get no
			// null success after it.
			if (!isCancelled) {
				if (!task.resultNoChange && t != null) {
					task.completed(t, isLoadMore, false);
				}
			}
			// Reset after every call, so one unchanged reply does not suppress the next result.
			task.resultNoChange = false;
			// 处理完毕后Task已处于闲置，非发送状态; 被新请求取消时isSending属于新请求
			if (!isCancelled) {
				task.isSending = false;
			}
			// 实例化的Task用完则置空引用
			absTask = null;
			return t;
		}

		private void cancel() {
			cancel(false);
		}

		/**
		 * Acts only while the task is sending. false means a newer request replaced this one, and
		 * true means a user cancel.
		 */
		private void cancel(boolean isCancelCallback) {
			// 判断正在执行的httpCallable正在执行时才能被成功取消
			AbsKuGouTask<T> task = absTask;
			if (task != null && !isCancelled && task.isSending) {
				// Marked cancelled before the abort, so the aborted call sees it and reports nothing.
				isCancelled = true;
				// Uses the same hashCode key that doInBackground passed to getResponse.
				HttpManger.cancel(task.hashCode());
				// Only a user cancel ends the sending; after a cancel by a newer request the flag
				// belongs to that request.
				if (isCancelCallback) {
					task.isSending = false;
				}
				if (task.needToast && task.dialog != null && task.dialog.isShowing()) {
					try {
						task.dialog.dismiss();
					} catch (Exception e) {
					}
				}
				if (isCancelCallback) {
					task.onCancel();
				}
				absTask = null;
			}
		}
	}
}
