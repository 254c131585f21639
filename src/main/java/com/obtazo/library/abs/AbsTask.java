/*
 * AbsTask runs one HTTP request for a subclass and reports the parsed result to listeners. start()
 * works on a cached executor. It may first deliver a cached response and show a progress dialog,
 * then submits an HttpCallable to the HTTP pool and waits for it. The callable builds the URL,
 * fetches through HttpManger, parses with praseJson and saves the raw body, then routes to
 * completed, failed or error. error may schedule retries with a doubling delay. httpCallable and
 * isSending are shared across threads: every start, get or getInCurrentThread cancels the previous
 * callable before creating a new one. There are two listener sets. onTaskCompleteListeners are
 * called at once on the reporting thread. onTaskPostCompleteListeners are called through the
 * handle methods, on the UI thread when the context is an Activity that is not finishing.
 */
package com.obtazo.library.abs;

import android.app.Activity;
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

import com.obtazo.library.R;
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

/**
 * 任务基类
 * 
 */
public abstract class AbsTask<T extends Serializable> implements Runnable, DialogInterface.OnCancelListener {

	/**
	 * 加载框类型0为滚动条,其他为默认加载类型
	 */
	public int progressDialogType = 0;

	/**
	 * 滚动条位置
	 */
	public int progressY;

	/**
	 * 上下文
	 */
	private WeakReference<Context> weakReference;

	/**
	 * 是否可以被取消
	 */
	public boolean cancelable = true;

	/**
	 * 是否需要缓存
	 */
	public boolean needLast;

	/**
	 * 是否只获取缓存解析回调
	 */
	public boolean needOnlyLast;
	
	/**
	 * api调用失败后是否以toast的方式提示
	 */
	public boolean needFailedToast = true;

	/**
	 * api调用失败后是否需要重试
	 */
	public boolean needRestart;

	/**
	 * 缓存是否需要打印log
	 */
	public boolean needLastLog;

	/**
	 * 请求头
	 */
	protected static HashMap<String, String> headers;

	/**
	 * Supplies the request body or multipart entity; when null, no body is passed to HttpManger.
	 */
	public AbsRequest request;

	/**
	 * Gates the progress dialog in start, its dismissal in handleComplete and the cancel path, and
	 * (together with needFailedToast) the error toasts.
	 */
	public boolean needToast;

	/**
	 * 需要请求头
	 */
	public boolean needHeader = true;

	/**
	 * 是否需要上传文件
	 */
	public boolean needUploadFile;

	/**
	 * Set true by start, get and getInCurrentThread. It is cleared on result, failure or user
	 * cancel, but not when a callable is superseded by a newer request. The retry runnable in
	 * error restarts only while it is false.
	 */
	public boolean isSending;

	/**
	 * Resolved full request URL, written by doInBackground and exposed through getUrl.
	 */
	private String url;

	/**
	 * 错误重试间隔(秒)
	 */
	private int delay = 1;

	/**
	 * The callable of the most recent request; completed, failed and error read its isCancelled
	 * flag to drop reports for a cancelled request.
	 */
	protected HttpCallable<T> httpCallable;

	/**
	 * Used only for non-upload requests; multipart uploads ignore it.
	 */
	public HttpManger.MethodType method_type = HttpManger.MethodType.post;

	/**
	 * 接口回调
	 */
	private volatile Set<OnTaskCompleteListener<T>> onTaskCompleteListeners;

	/**
	 * Unlike onTaskCompleteListeners, these run from handleComplete, handleFail and handleCancel,
	 * so for a finishing Activity they are skipped.
	 */
	private volatile Set<OnTaskCompleteListener<T>> onTaskPostCompleteListeners;

	/**
	 * 当前活动对话框
	 */
	private AbsDialog dialog;

	/**
	 * 进度条
	 */
	private ProgressBar progressBar;

	/**
	 * Percent shown by the bar: setProgress raises it by 3 every 100 ms up to 90, and
	 * handleComplete sets it to 100.
	 */
	private int progress;

	/**
	 * 加载文字
	 */
	public String loadingText = "加载中";

	/**
	 * 最后一次的回发数据(最后一次大部分情况是当前缓存)
	 */
	private String lastResponse;

	/**
	 * 是否无变化
	 */
	public boolean resultNoChange;

	/**
	 * 取得当前上下文
	 * 
	 * @return
	 */
	public final Context getContext() {
		// The context is held weakly; a null result here makes start, doInBackground, loadLast and
		// saveLast return early without any callback.
		if (weakReference != null) {
			return weakReference.get();
		}
		return null;
	}

	/**
	 * <p>
	 * 详细描述:加入回调
	 * 
	 * @param listener
	 */
	public final void addListener(OnTaskCompleteListener<T> listener) {
		// A HashSet, so adding the same listener twice notifies it once, and notification order is
		// unspecified.
		if (listener != null) {
			if (onTaskPostCompleteListeners == null) {
				onTaskPostCompleteListeners = new HashSet<>();
			}
			onTaskPostCompleteListeners.add(listener);
		}
	}

	/**
	 * <p>
	 * 详细描述:不调用回调的监听
	 * 
	 * @param listener
	 */
	public final void addListenerWithOutPost(OnTaskCompleteListener<T> listener) {
		if (listener != null) {
			if (onTaskCompleteListeners == null) {
				onTaskCompleteListeners = new HashSet<>();
			}
			onTaskCompleteListeners.add(listener);
		}
	}

	/**
	 * 设置context
	 * 
	 * @param context
	 *            the context to set
	 */
	public final void setContext(Context context) {
		this.weakReference = new WeakReference<>(context);
	}

	/**
	 * 构造
	 * 
	 * @param context
	 * @param request
	 */
	public AbsTask(Context context, AbsRequest request) {
		this(context, request, null);
	}

	/**
	 * init runs last, after request and listener are set; as with any Java super constructor,
	 * subclass field initializers have not run yet at that point.
	 */
	public AbsTask(Context context, AbsRequest request, OnTaskCompleteListener<T> listener) {
		this.weakReference = new WeakReference<>(context);
		this.request = request;
		addListener(listener);
		init();
	}

	/**
	 * 初始化
	 */
	protected void init() {
	}

	/**
	 * 在后台任务
	 * 
	 * @param callable
	 * 
	 * @return
	 */
	private T doInBackground(HttpCallable<T> callable) throws Throwable {
		Context context = getContext();
		// Cancellation, a collected context or a finishing Activity all yield null without
		// reporting a failure.
		if (callable.isCancelled || context == null) {
			return null;
		}
		if (isActivityFinishing(context)) {
			return null;
		}
		url = getApiMethodName();
		if (!url.startsWith("http")) {
			String requesturl = getRequesturl();
			if (requesturl.endsWith("/") && url.startsWith("/")) {
				url = requesturl.substring(0, requesturl.length() - 1) + url;
			} else if (!requesturl.endsWith("/") && !url.startsWith("/")) {
				url = requesturl + "/" + url;
			} else {
				url = requesturl + url;
			}
		}
		HashMap<String, String> initHeaders = null;
		if (needHeader) {
			initHeaders = initHeaders();
		}
		Response response;
		
		// The task's hashCode tags the request so HttpCallable.cancel can abort it through
		// HttpManger.cancel with the same key.
		if (needUploadFile && request != null) {
			response = HttpManger.getResponse(hashCode(), url, initHeaders, request.getMultipartEntity(this));
		}else {
			response = HttpManger.getResponse(hashCode(), url, initHeaders, request == null ? null : request.getBody(context), method_type);
		}
		if (!callable.isCancelled && response != null) {
			// Non-2xx responses are closed and reported with the HTTP status message and code;
			// error is not involved, so no retry happens.
			if (!response.isSuccessful()) {
				response.close();
				failed(response.message(), response.code());
				return null;
			}
			String raw = response.body().string();
			// lastResponse holds the cached body loaded in this start. If the network body is
			// identical, the cached result was already delivered, so resultNoChange makes call()
			// skip completed.
			if (lastResponse != null && lastResponse.equals(raw)) {
				if (needLastLog) {
					Log.i("request", getClass().getSimpleName() + ":" + raw);
				}
				lastResponse = null;
				resultNoChange = true;
				return null;
			}
			if(!checkResponse(raw)) return null;
			T t = handleResponse(raw);
			if(t==null){
				return null;
			}
			// Only first-page responses are cached, matching loadLast, which start calls only when
			// isLoadMore is false.
			if(needLast && !callable.isLoadMore){
				saveLast(raw);
			}
			return t;
		}
		if (response != null) {
			response.close();
		}
		return null;
	}

	protected T handleResponse(String raw) throws Throwable{
		// new JSONObject throws on a non-JSON body; call() catches that and routes it to error,
		// which may retry.
		T praseJson = praseJson(new JSONObject(raw));
		if(praseJson!=null){
			return praseJson;
		}
		// A null parse result becomes failed(null, 0), which failed turns into the message "数据异常".
		failed(null, 0);
		return null;
	}
	
	protected boolean checkResponse(String raw){
		// Rejects a body only if it starts with <html or <!doctype and contains all three closing
		// tags, ignoring case; any other text is passed on as JSON.
		if((raw.toLowerCase().startsWith("<html") || raw.toLowerCase().startsWith("<!doctype")) && raw.toLowerCase().contains("</html>") && raw.toLowerCase().contains("</body>") && raw.toLowerCase().contains("</head>")){
			failed("网络异常", 0);
			return false;
		}
		return true;
	}

	protected static final boolean isActivityFinishing(Context context) {
		return context instanceof Activity && ((Activity) context).isFinishing();
	}

	/**
	 * 
	 * 当前是否在ui线程上
	 * 
	 * @return
	 */
	protected static final boolean isRunOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * 初始化进度框
	 */
	private final void initDialog() {
		// The dialog is built once and reused. Type 0 is a 3dp horizontal bar pinned to the top at
		// offset progressY; any other type is a centered spinner with the background dimmed to
		// 0.5.
		if (dialog == null) {
			Context context = getContext();
			if (context == null) {
				return;
			}
			dialog = new AbsDialog(context, R.style.transparent_dialog);
			if (progressDialogType == 0) {
				progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
				progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_task));
				progressBar.setMax(100);
				dialog.setContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DipUtil.getIntDip(3f)));
				Window window = dialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.gravity = Gravity.TOP;
				lp.y = progressY;
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = DipUtil.getIntDip(3f);
				window.setAttributes(lp);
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

	@Override
	public void onCancel(DialogInterface dialog) {
		// Called when a cancelable dialog is dismissed by the user; this takes the user-cancel
		// path that notifies onCancel listeners.
		AbsTask.this.cancel();
	}

	protected String getUrl() {
		return url;
	}

	/**
	 * One instance per request. It drops its task reference when done or cancelled, so later
	 * cancel calls on it do nothing.
	 */
	protected static final class HttpCallable<T extends Serializable> implements Callable<T> {

		private AbsTask<T> absTask;

		private boolean isLoadMore;

		private Future<T> future;

		private boolean isRestart;

		public HttpCallable(AbsTask<T> absTask) {
			this.absTask = absTask;
		}

		@Override
		public T call() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			AbsTask<T> absTask = this.absTask;
			if (absTask == null) {
				return null;
			}
			// A callable cancelled before it started only clears isSending.
			if (isCancelled) {
				absTask.isSending = false;
				return null;
			}
			T t = null;
			try {
				t = absTask.doInBackground(this);
			} catch (Throwable e) {
				e.printStackTrace();
				// 已取消(被用户或新的请求取消)的请求不再报错
				if (!isCancelled) {
					absTask.error(e.getMessage(), 0);
				}
			}
			// 失败已由failed/error通知(或error已安排重试), 只有结果不为空才回调完成
			if (!isCancelled && !absTask.resultNoChange && t != null) {
				absTask.completed(t, isLoadMore, false);
			}
			// Reset every time so a suppressed unchanged result does not also suppress the next
			// request.
			absTask.resultNoChange = false;
			// 被新请求取消时isSending属于新请求
			if (!isCancelled) {
				absTask.isSending = false;
			}
			// 尽快gc
			this.absTask = null;
			return t;
		}

		/**
		 * Volatile because cancel runs on the caller's or UI thread while call() and the retry
		 * runnable read it on pool threads.
		 */
		private volatile boolean isCancelled;

		private void cancel() {
			cancel(false);
		}

		private void cancel(boolean cancelPost) {
			AbsTask<T> absTask = this.absTask;
			// Acts only once, and only while the task is sending. cancelPost true means a user
			// cancel: isSending is cleared and cancel listeners run. False means replacement by a
			// newer request, which stays silent.
			if (absTask != null && !isCancelled && absTask.isSending) {
				isCancelled = true;
				HttpManger.cancel(absTask.hashCode());
				// 只有用户取消才结束发送; 被新请求取消时isSending属于新请求
				if (cancelPost) {
					absTask.isSending = false;
				}
				if (absTask.needToast && absTask.dialog != null && absTask.dialog.isShowing()) {
					try {
						absTask.dialog.dismiss();
					} catch (Exception e) {
					}
				}
				if (cancelPost) {
					absTask.onCancel();
				}
				// 尽快gc
				this.absTask = null;
			}
		}

	}

	/**
	 * 初始化headers
	 * 
	 * 
	 * @return
	 */
	protected HashMap<String, String> initHeaders() {
		// Default sends no headers; called only when needHeader is true.
		return null;
	}

	/**
	 * <p>
	 * 详细描述: 缓存获取标示
	 * 
	 * @return
	 */
	protected String getLastTag() {
		// Selects the cache file. A null or empty tag makes the file name just the class name, so
		// all such requests of one class share one cache.
		return null;
	}
	
	protected abstract String getApiMethodName();
	
	protected abstract String getRequesturl();
	
	/**
	 * Blocks the calling thread for up to 300 seconds. It skips the cache, the network check and
	 * the dialog, and returns null on timeout, cancellation or failure. call() still notifies
	 * listeners on success.
	 */
	public final T get(){
		HttpCallable<T> httpCallable = this.httpCallable;
		if (httpCallable != null) {
			httpCallable.cancel();
			if (httpCallable.future != null) {
				httpCallable.future.cancel(true);
			}
		}
		// Set before the callable exists, so a cancel during the wait can reach it.
		isSending = true;
		HttpCallable<T> callable = new HttpCallable<T>(this);
		this.httpCallable = callable;
		T t = null;
		try {
			callable.future = ThreadPoolManager.httpSubmit(callable);
			t = callable.future.get(300,TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			isSending = false;
		}
		return t;
	}
	
	/**
	 * Runs call() directly on the caller's thread with no timeout; isSending is cleared afterwards
	 * even if the call failed.
	 */
	public final T getInCurrentThread(){
		HttpCallable<T> httpCallable = this.httpCallable;
		if (httpCallable != null) {
			httpCallable.cancel();
			if (httpCallable.future != null) {
				httpCallable.future.cancel(true);
			}
		}
		isSending = true;
		this.httpCallable = new HttpCallable<T>(this);
		T t = this.httpCallable.call();
		isSending = false;
		return t;
	}
	
	/**
	 * <p>
	 * 详细描述: 开始请求
	 * 
	 * @param isLoadMore
	 */
	public void start(){
		start(false, false);
	}
	
	public void start(boolean isLoadMore){
		start(isLoadMore, false);
	}
	
	protected void start(final boolean isLoadMore,final boolean isRestart){	
		isSending = true;
		// Cleared so that only a cache loaded during this run can mark the network response as
		// unchanged.
		lastResponse = null;
		// All work, including the blocking wait on the future, runs on a cached-executor thread,
		// so start returns immediately.
		ThreadPoolManager.cacheExecute(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				final Context context = getContext();
				if (context == null) {
					return;
				}
				HttpCallable<T> httpCallable = AbsTask.this.httpCallable;
				if (httpCallable == null) {
					// isRestart is recorded only when replacing an existing callable; retries
					// always come from error, which requires one to exist.
					AbsTask.this.httpCallable = httpCallable = new HttpCallable<T>(AbsTask.this);
				} else {
					httpCallable.cancel();
					if (httpCallable.future != null) {
						httpCallable.future.cancel(true);
					}
					AbsTask.this.httpCallable = httpCallable = new HttpCallable<T>(AbsTask.this);
					httpCallable.isRestart = isRestart;
				}
				httpCallable.isLoadMore = isLoadMore;
				T t = null;
				boolean loadLast = false;
				// The cached result is delivered first with isLocalCache true. With needOnlyLast
				// set, no network request follows.
				if (needLast && !isLoadMore) {
					t = loadLast();
					if (t != null) {
						loadLast = true;
						completed(t, isLoadMore, true);
						if (needOnlyLast) {
							isSending = false;
							return;
						}
					}
				}

				if (HttpManger.isNetworkAvailable()) {
					// The dialog is shown only for a first-page, non-retry request that had no
					// cached result to display.
					if (!loadLast && needToast && !httpCallable.isRestart && !isLoadMore) {
						if (context instanceof Activity) {
							Activity activity = (Activity) context;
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
				} else {
					// Offline with a cached result already shown, the task returns silently;
					// otherwise it toasts and reports failure. No retry is scheduled.
					if (!loadLast) {
						if (needToast && needFailedToast) {
							ToastUtil.showErrorToast("网络异常，请确认是否联网");
						}
						failed("网络异常，请确认是否联网", 0);
					}
					return;
				}
				try {
					httpCallable.future = ThreadPoolManager.httpSubmit(httpCallable);
					// Waits up to 600 seconds. A timeout goes to error as "请求超时" and may retry; a
					// CancellationException from a newer request is ignored.
					httpCallable.future.get(600L, TimeUnit.SECONDS);
				} catch (Throwable e) {
					e.printStackTrace();
					if (e instanceof TimeoutException) {
						error("请求超时", 0);
					} else if (!(e instanceof CancellationException)) {
						error(e.getMessage(), 0);
					}
				}
			}
		});
	}

	/**
	 * Runs on the UI thread. For a non-Activity or finishing context the dialog is built but never
	 * shown.
	 */
	private void showDialog() {
		initDialog();

		if (dialog != null && !dialog.isShowing()) {
			dialog.setCancelable(cancelable);
			if (cancelable) {
				dialog.setOnCancelListener(AbsTask.this);
			}
			Context context = getContext();
			if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
				return;
			}
			try {
				dialog.show();
			} catch (Throwable ex) {
			}
			if (progressBar != null) {
				progress = 0;
				progressBar.setProgress(0);
				setProgress();
			}
		}
	}

	private void setProgress() {
		ThreadPoolManager.cacheExecute(new Runnable() {
			@Override
			public void run() {
				// Takes 30 steps of 100 ms (about 3 seconds) to reach 90, stopping early once the
				// dialog is hidden. Each step posts this task's run() to the UI thread.
				while (dialog.isShowing() && progress < 90) {
					progress += 3;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Activity activity = (Activity) getContext();
					if (activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(AbsTask.this);
					}
				}
			}
		});

	}

	@Override
	public final void run() {
		// Runs through runOnUiThread from setProgress; it is the reason AbsTask implements
		// Runnable.
		progressBar.setProgress(progress);
	}

	/**
	 * 解析json
	 * 
	 * @param params
	 * @throws Throwable
	 */
	protected abstract T praseJson(JSONObject params) throws Throwable;

	/**
	 * 
	 * 加载最后一次
	 * 
	 * @return
	 */
	protected final T loadLast() {
		Context context = getContext();
		if (context == null) {
			return null;
		}
		FileInputStream fileInputStream = null;
		try {
			// Reads the private file named class name plus the MD5 of getLastTag. A missing file
			// or unparsable content returns null silently.
			fileInputStream = context.openFileInput(getClass().getName() + getLastTagMD5());
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int len = -1; (len = fileInputStream.read(buffer, 0, buffer.length)) != -1;) {
				byteArrayOutputStream.write(buffer, 0, len);
			}

			// Stored even if parsing fails, so doInBackground still compares the network body
			// against it.
			lastResponse = new String(byteArrayOutputStream.toByteArray(), "UTF-8");

			return praseJson(new JSONObject(lastResponse));

		} catch (Throwable e) {
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * 保存最后一次
	 * 
	 * @param response
	 */
	protected final void saveLast(String response) {
		Context context = getContext();
		if (context == null) {
			return;
		}
		FileOutputStream fileOutputStream = null;
		try {
			// MODE_PRIVATE overwrites the previous cache for the same name; write errors are
			// swallowed.
			fileOutputStream = context.openFileOutput(getClass().getName() + getLastTagMD5(), Context.MODE_PRIVATE);
			fileOutputStream.write(response.getBytes());
		} catch (Throwable e) {
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String getLastTagMD5() {
		String lastTag = getLastTag();
		// An empty or null tag gives an empty suffix, so the file name is just the class name.
		if (TextUtils.isEmpty(lastTag)) {
			return "";
		}
		return DigestUtil.getMD5Str(lastTag);
	}

	/**
	 * 
	 * 取消当前请求
	 */
	public final void cancel() {
		HttpCallable<T> httpCallable = this.httpCallable;
		if (httpCallable != null) {
			// User cancel: cancel(true) clears isSending and notifies cancel listeners.
			httpCallable.cancel(true);
		}
	}

	/**
	 * 
	 * 访问完成方法
	 * 
	 * @param result
	 *            返回值
	 */
	private void completed(final T result, final boolean isLoadMore, final boolean isLocalCache) {
		//成功后发送成功数据, 网络请求成功才重置重试间隔
		if (!isLocalCache) {
			delay = 1;
		}
		// These listeners run on the current thread, for cached and network results alike, even
		// when the request was cancelled in the meantime.
		if (onTaskCompleteListeners != null) {
			for (OnTaskCompleteListener<T> listener : onTaskCompleteListeners) {
				if (isLoadMore) {
					listener.onTaskLoadMoreComplete(result);
				} else {
					listener.onTaskComplete(result,isLocalCache);
				}
			}
		}

		// A cancelled request still reaches the immediate listeners above but not the dismissal or
		// post listeners.
		if (httpCallable != null && httpCallable.isCancelled) {
			if (!isLocalCache) {
				isSending = false;
			}
			return;
		}

		final Context context = getContext();
		if (context == null) {
			return;
		}
		// An Activity context that is not finishing gets the UI thread; with a finishing Activity
		// nothing further happens. Any other context runs handleComplete on the current thread.
		if (context instanceof Activity) {
			if (!((Activity) context).isFinishing()) {
				if (isRunOnMainThread()) {
					handleComplete(result, isLoadMore,isLocalCache);
					if (!isLocalCache) {
						isSending = false;
					}
				} else {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Activity activity = (Activity) getContext();
							if (activity == null || activity.isFinishing()) {
								return;
							}
							handleComplete(result, isLoadMore,isLocalCache);
							if (!isLocalCache) {
								isSending = false;
							}
						}
					});
				}
			}
		} else {
			handleComplete(result, isLoadMore,isLocalCache);
			if (!isLocalCache) {
				isSending = false;
			}
		}
	}

	private void handleComplete(T result, boolean isLoadMore, boolean isLocalCache) {		
		if (needToast) {
			if (dialog != null && dialog.isShowing()) {
				if (progressBar != null) {
					// Jumps the bar to 100 before dismissing so the last frame shows completion.
					progress = 100;
					progressBar.setProgress(100);
				}
				try {
					dialog.dismiss();
				} catch (Exception ex) {
				}
			}
		}
		if (onTaskPostCompleteListeners != null) {
			for (OnTaskCompleteListener<T> listener : onTaskPostCompleteListeners) {
				if (isLoadMore) {
					listener.onTaskLoadMoreComplete(result);
				} else {
					listener.onTaskComplete(result,isLocalCache);
				}
			}
		}
	}

	/**
	 * 
	 * 访问失败,被子类调用
	 * 
	 * @param message
	 *            消息
	 * @param errorCode
	 */
	protected final void failed(final String message, final int errorCode) {
		// Null, empty or "null" in any case becomes "数据异常". For example, failed(null, 0) reports
		// "数据异常" with code 0.
		final String temp = message == null || message.isEmpty() || message.toLowerCase().equals("null") ? "数据异常" : message;
		// Failures of a cancelled request, or one with no callable, are dropped after clearing
		// isSending.
		if (httpCallable == null || httpCallable.isCancelled) {
			isSending = false;
			return;
		}

		if (onTaskCompleteListeners != null) {
			for (OnTaskCompleteListener<T> listener : onTaskCompleteListeners) {
				listener.onTaskFailed(temp,errorCode);
			}
		}

		final Context context = getContext();
		if (context == null) {
			return;
		}
		if (context instanceof Activity) {
			if (!((Activity) context).isFinishing()) {
				if (isRunOnMainThread()) {
					handleFail(temp, errorCode);
				} else {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Activity activity = (Activity) getContext();
							if (activity == null || activity.isFinishing()) {
								return;
							}
							handleFail(temp, errorCode);
						}
					});
				}
			}
		} else {
			handleFail(temp, errorCode);
		}
	}

	private void handleFail(String temp, int errorCode) {
		// The dialog is dismissed here regardless of needToast, unlike on completion.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
			}
		}

		if (needToast && needFailedToast) {
			ToastUtil.showErrorToast(temp);
		}
		if (onTaskPostCompleteListeners != null) {
			for (OnTaskCompleteListener<T> listener : onTaskPostCompleteListeners) {
				listener.onTaskFailed(temp,errorCode);
			}
		}
		isSending = false;
	}

	/**
	 * <p>
	 * 详细描述:取消后调用
	 */
	private void onCancel() {
		// Same two-stage delivery as completed: immediate listeners first, then post listeners on
		// the UI thread.
		if (onTaskCompleteListeners != null) {
			for (OnTaskCompleteListener<T> listener : onTaskCompleteListeners) {
				listener.onTaskCancel();
			}
		}

		final Context context = getContext();
		if (context == null) {
			return;
		}
		if (context instanceof Activity) {
			if (!((Activity) context).isFinishing()) {
				if (isRunOnMainThread()) {
					handleCancel();
				} else {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Activity activity = (Activity) getContext();
							if (activity == null || activity.isFinishing()) {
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

	private void handleCancel() {
		if (onTaskPostCompleteListeners != null) {
			for (OnTaskCompleteListener<T> listener : onTaskPostCompleteListeners) {
				listener.onTaskCancel();
			}
		}
	}

	/**
	 * <p>
	 * 详细描述:操作错误(重连)
	 * 
	 * @param message
	 */
	private void error(final String message, final int errorCode) {
		Log.i("morgan", getClass().getSimpleName() + ":" + message);
		// Errors of a cancelled request are dropped, matching failed.
		if (httpCallable == null || httpCallable.isCancelled) {
			isSending = false;
			return;
		}
		
			if (needRestart) {
				// delay doubles before each sleep, so retries wait 2, 4, 8, 16 and 32 seconds. The
				// sixth consecutive error sees delay 32, which is not below 30, so it resets and
				// reports failure. A successful network result resets delay to 1 in completed.
				if(delay < 30){
					if (httpCallable != null && !httpCallable.isCancelled) {
						// 网络异常开始重连
						ThreadPoolManager.cacheExecute(new Runnable() {
							@Override
							public void run() {
								try {
									delay = delay << 1;
									Thread.sleep(delay * 1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// Re-checked after the sleep so a cancel, a new request or a
								// disabled needRestart in the meantime abandons the retry. Passing
								// isRestart true keeps the dialog from reappearing.
								if (needRestart && httpCallable != null && !httpCallable.isCancelled && !isSending) {
									start(httpCallable.isLoadMore,true);
								}
							}
						});
						return;
					}
				}
				// Reset after giving up so the next run of errors starts again from a 2-second
				// wait.
				delay = 1;
			}
		failed(message,errorCode);
	}

}
