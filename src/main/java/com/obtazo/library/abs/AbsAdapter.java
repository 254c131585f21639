/*
 * Backs a ListView adapter with a list. setList keeps the caller's list object itself, not a copy,
 * and notifies the view, so getCount, getItem and clear all act on that same list.
 */
package com.obtazo.library.abs;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's ListView adapters: holds the list that getCount and getItem read.
 */
public abstract class AbsAdapter<T> extends BaseAdapter {
    protected List<T> list = new ArrayList<T>();

    public AbsAdapter() {
    }

    public void setList(List<T> list) {
        // A null list becomes a new empty one, so getCount returns 0 instead of throwing.
        this.list = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    public List<T> getList() {
        return list;
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an item's id changes when it moves.
        return position;
    }
}
