package com.calsavex.mystyle.boardktv.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obtazo.library.abs.AbsRecyclerAdapter

/**
 * A list of items, each shown by one item layout that bind fills in.
 */
class ItemAdapter<T>(private val layoutId: Int, private val bind: (View, T, Int) -> Unit) : AbsRecyclerAdapter<T>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bind(holder.itemView, list[position], position)
    }

    /** The first page replaces the list, later ones are added to it. */
    fun setPage(data: List<T>, start: Int) {
        if (start == 0) {
            setList(data)
        } else {
            list.addAll(data)
        }
        notifyDataSetChanged()
    }
}
