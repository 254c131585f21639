/*
 * RecyclerView adapter base whose item count follows its own list. setList copies the given items
 * into that list, and a null list means empty.
 */
package com.obtazo.library.abs;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.library.interfaces.AdapterInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView适配器基类: 持有数据列表, setList复制给出的数据
 */
public abstract class AbsRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdapterInterface<T> {

	protected ArrayList<T> list = new ArrayList<T>();

	@Override
	public ArrayList<T> getList() {
		return list;
	}

	@Override
	public void setList(List<T> list) {
		// Nothing is notified here, so callers must call notifyDataSetChanged or a similar method
		// after setList.
		this.list.clear();
		if (list != null) {
			this.list.addAll(list);
		}
	}

	@Override
	public int getItemCount() {
		return list.size();
	}
}
