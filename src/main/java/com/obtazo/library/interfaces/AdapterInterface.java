/*
 * Lets code read and replace an adapter's items without knowing the adapter's type.
 */
package com.obtazo.library.interfaces;

import java.util.List;

/**
 * 持有数据列表的适配器
 */
public interface AdapterInterface<T> {

	List<T> getList();

	void setList(List<T> list);
}
