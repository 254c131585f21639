/*
 * Paging contract for a list view: a load-more listener, progress display, a has-more flag and
 * access to the adapter.
 */
package com.obtazo.library.interfaces;

import com.obtazo.library.listener.OnLoadMoreListener;

/**
 * 可加载更多的列表控件
 */
public interface LoadMoreable {

	void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener);

	void showProgress();

	void hideProgress();

	void loadMoreComplete();

	void setHasMore(boolean hasMore);

	AdapterInterface<?> getAbsAdapter();
}
