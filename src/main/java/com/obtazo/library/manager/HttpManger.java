/*
 * Runs blocking HTTP requests on one shared OkHttp client. Both overloads, GET or POST form and
 * multipart, build a Request and pass it to execute. execute adds the headers, records the Call
 * under the caller's tag and blocks until the response arrives. cancel looks up the tag from
 * another thread and cancels that call, which makes the blocked execute throw. The caller must
 * close the returned Response and must not call from the main thread, where Android rejects
 * network access.
 */
package com.obtazo.library.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtazo.library.abs.AbsApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 同步http请求, 每个请求以tag登记以便取消
 */
public final class HttpManger {

	public enum MethodType {
		get, post
	}

	private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.build();

	/**
	 * Maps each tag to its in-flight call. It is a ConcurrentHashMap because the requesting thread
	 * and the cancelling thread differ.
	 */
	private static final Map<Integer, Call> CALLS = new ConcurrentHashMap<Integer, Call>();

	private HttpManger() {
	}

	/**
	 * get时参数加在地址后, post时以表单发送
	 */
	public static Response getResponse(int tag, String url, HashMap<String, String> headers, HashMap<String, String> params,
			MethodType methodType) throws IOException {
		Request.Builder builder = new Request.Builder();
		if (methodType == MethodType.get) {
			HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// addQueryParameter percent-encodes each pair and keeps any query already in
					// url, so a=1 plus {b: 2} gives a=1&b=2.
					urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
				}
			}
			builder.url(urlBuilder.build()).get();
		} else {
			FormBody.Builder form = new FormBody.Builder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					form.add(entry.getKey(), entry.getValue());
				}
			}
			builder.url(url).post(form.build());
		}
		return execute(tag, builder, headers);
	}

	/**
	 * 上传文件
	 */
	public static Response getResponse(int tag, String url, HashMap<String, String> headers, MultipartBody multipart)
			throws IOException {
		return execute(tag, new Request.Builder().url(url).post(multipart), headers);
	}

	private static Response execute(int tag, Request.Builder builder, HashMap<String, String> headers) throws IOException {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				builder.header(entry.getKey(), entry.getValue());
			}
		}
		Call call = CLIENT.newCall(builder.build());
		// Registered before execute blocks, so cancel can find the call while it waits.
		CALLS.put(tag, call);
		try {
			return call.execute();
		} finally {
			// The two-argument remove clears the entry only if it still holds this call, so a
			// newer request that reused the tag stays cancellable.
			CALLS.remove(tag, call);
		}
	}

	public static void cancel(int tag) {
		Call call = CALLS.remove(tag);
		if (call != null) {
			call.cancel();
		}
	}

	public static boolean isNetworkAvailable() {
		AbsApplication context = AbsApplication.getInstance();
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
