/*
 * Callback that receives the list view asking to load more items.
 */
package com.obtazo.library.listener;

import com.obtazo.library.interfaces.LoadMoreable;

public interface OnLoadMoreListener {

	void onLoadMore(LoadMoreable loadMoreable);
}
