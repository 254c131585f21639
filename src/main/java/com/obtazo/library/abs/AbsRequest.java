/*
 * Turns a request object's fields into HTTP parameters by reflection. getParams collects each
 * non-null instance field, from the runtime class up to but not including AbsRequest. getBody
 * converts the values to strings for a URL query or a form. getMultipartEntity sends File values
 * as file parts and every other value as a text part.
 */
package com.obtazo.library.abs;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 请求参数基类: 子类的字段就是请求参数(字段名为参数名, null不发送)
 */
public abstract class AbsRequest {

	/**
	 * 表单或地址参数
	 */
	public HashMap<String, String> getBody(Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : getParams().entrySet()) {
			// String.valueOf gives decimal text for numbers and the path for a File; for example,
			// an Integer field type holding 1 becomes "1".
			params.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return params;
	}

	/**
	 * 上传文件的请求体, File字段作为文件上传
	 */
	public MultipartBody getMultipartEntity(AbsTask<?> task) {
		MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (Map.Entry<String, Object> entry : getParams().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof File) {
				File file = (File) value;
				builder.addFormDataPart(entry.getKey(), file.getName(),
						RequestBody.create(MediaType.parse("application/octet-stream"), file));
			} else {
				builder.addFormDataPart(entry.getKey(), String.valueOf(value));
			}
		}
		return builder.build();
	}

	private HashMap<String, Object> getParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The subclass is visited first, and the containsKey check keeps its value when a
		// superclass declares a field with the same name.
		for (Class<?> c = getClass(); c != AbsRequest.class && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(this);
					if (value != null && !params.containsKey(field.getName())) {
						params.put(field.getName(), value);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return params;
	}
}
