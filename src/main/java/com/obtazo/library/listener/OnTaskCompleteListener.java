/*
 * Callbacks for a task's outcomes: a result, an extra page, a failure with a message and a type,
 * or a cancel.
 */
package com.obtazo.library.listener;

/**
 * 任务回调
 */
public interface OnTaskCompleteListener<T> {

	/**
	 * @param isCache 结果是否来自本地缓存
	 */
	void onTaskComplete(T result, boolean isCache);

	void onTaskLoadMoreComplete(T result);

	void onTaskFailed(String error, int failedType);

	void onTaskCancel();
}
