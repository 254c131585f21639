/*
 * A Dialog built with a given theme resource; it adds no behaviour of its own.
 */
package com.obtazo.library.abs;

import android.app.Dialog;
import android.content.Context;

/**
 * 对话框基类
 */
public class AbsDialog extends Dialog {

	public AbsDialog(Context context, int theme) {
		super(context, theme);
	}
}
