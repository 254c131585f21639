/*
 * Checks the horizontal list's load-more trigger with 20 fixed-size items in a 300 x 100 view. At
 * the start, a scroll-state change must not ask for more. Near the end, it asks once until
 * loadMoreComplete is called, and it asks again when it is still at the end afterwards, even when
 * the listener completes synchronously inside its own call.
 */
package com.calsavex.mystyle.boardktv.widget.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.abs.AbsRecyclerAdapter;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbsApplication.class)
public class HorRecyclerviewTest {

	/**
	 * Every item is 100 x 100, so three items fill the 300-pixel width.
	 */
	static class Adapter extends AbsRecyclerAdapter<Integer> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = new View(parent.getContext());
			view.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		}
	}

	/**
	 * Measures and lays out at exactly 300 x 100; the tests call it again after a scroll so the
	 * new position is applied.
	 */
	private static void layout(HorRecyclerview view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 100);
	}

	@Test
	public void nearTheEndAsksItsListenerOnce() {
		HorRecyclerview view = new HorRecyclerview(RuntimeEnvironment.getApplication());
		view.setLayoutManager(1);
		Adapter adapter = new Adapter();
		// Twenty null entries; only the count matters to the layout.
		adapter.setList(new ArrayList<>(Arrays.asList(new Integer[20])));
		view.setAdapter(adapter);
		final List<LoadMoreable> asked = new ArrayList<>();
		view.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(LoadMoreable loadMoreable) {
				asked.add(loadMoreable);
			}
		});
		view.setHasMore(true);
		layout(view);

		// At the start of the list, no request is expected.
		view.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
		assertEquals(0, asked.size());

		view.scrollToPosition(19);
		layout(view);
		view.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);
		// Two state changes while a request is pending still give one request.
		view.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);
		assertEquals(1, asked.size());
		// The view passes itself as the LoadMoreable.
		assertSame(view, asked.get(0));
		assertSame(adapter, view.getAbsAdapter());

		view.loadMoreComplete();
		// After completion, the list is still at the end and has more, so the next state change
		// asks again.
		view.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
		assertEquals(2, asked.size());
	}

	@Test
	public void aListenerThatFinishesAtOnceIsAskedAgain() {
		HorRecyclerview view = new HorRecyclerview(RuntimeEnvironment.getApplication());
		view.setLayoutManager(1);
		Adapter adapter = new Adapter();
		adapter.setList(new ArrayList<>(Arrays.asList(new Integer[20])));
		view.setAdapter(adapter);
		final List<LoadMoreable> asked = new ArrayList<>();
		view.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(LoadMoreable loadMoreable) {
				asked.add(loadMoreable);
				// Completing inside the callback lets the next state change ask again, giving two
				// requests for two changes.
				loadMoreable.loadMoreComplete();
			}
		});
		view.setHasMore(true);
		view.scrollToPosition(19);
		layout(view);
		view.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);
		view.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
		assertEquals(2, asked.size());
	}
}
