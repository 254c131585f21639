/*
 * Base request class whose task-specific getMultipartEntity forwards to the inherited AbsTask
 * version with a null task.
 */
package com.calsavex.mystyle.boardktv.base.kugou;

import com.obtazo.library.abs.AbsRequest;
import com.obtazo.library.abs.AbsTask;

import okhttp3.MultipartBody;

/**
 * AbsKuGouTask的请求参数基类: 子类的字段就是请求参数
 */
public abstract class AbsKuGouRequest extends AbsRequest {

	public MultipartBody getMultipartEntity(AbsKuGouTask<?> task) {
		return getMultipartEntity((AbsTask<?>) null);
	}
}
