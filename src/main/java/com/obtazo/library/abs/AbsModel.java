/*
 * An empty base class with only a no-argument constructor.
 */
package com.obtazo.library.abs;

/**
 * 数据模型基类
 */
public class AbsModel {

	public AbsModel() {
	}
}
