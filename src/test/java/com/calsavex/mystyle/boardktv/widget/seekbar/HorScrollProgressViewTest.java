/*
 * Checks that the horizontal scroll bar linked to a RecyclerView draws its thumb back at the start
 * right after clearData(), before the list lays out again. The list has 20 items of 100 pixels
 * each in a 300-pixel view.
 */
package com.calsavex.mystyle.boardktv.widget.seekbar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorScrollProgressViewTest {

	/**
	 * Measures at exactly the given size and lays the view out at the origin.
	 */
	private static void size(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void clearedBarDrawsItsThumbBeforeTheNextLayout() {
		Context context = RuntimeEnvironment.getApplication();
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View item = new View(parent.getContext());
				item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
				return new RecyclerView.ViewHolder(item) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 20;
			}
		});
		// 20 × 100 = 2000 pixels of content in a 300-pixel view, so the content scrolls.
		size(list, 300, 100);
		HorScrollProgressView bar = new HorScrollProgressView(context);
		bar.initPrority(list, 1, 0);
		// Called directly, as a global layout listener would be called, so the bar reads the
		// list's sizes.
		bar.onGlobalLayout();
		size(bar, 300, 10);

		// a new list is coming: the bar is cleared and drawn before the list lays out again
		bar.clearData();
		List<RectF> drawn = new ArrayList<>();
		// Records every rounded rectangle drawn; each rect is copied because the caller may reuse
		// the same object.
		bar.draw(new Canvas() {
			@Override
			public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
				drawn.add(new RectF(rect));
			}
		});
		// Two rounded rectangles are expected, and the second, the thumb according to the test's
		// name, starts at x 0.
		assertEquals(2, drawn.size());
		assertEquals(0f, drawn.get(1).left, 0f);
	}
}
