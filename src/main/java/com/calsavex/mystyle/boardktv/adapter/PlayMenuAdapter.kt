/*
 * Shows the ordered songs as numbered "song - singer" rows, coloring the playing row differently.
 * mSelectedIndex tracks the row meant to hold focus: it follows focus changes on rows, and
 * setSlectPosition moves it along with the playing mark. setItemViewSelect focuses that row
 * through the layout manager set by setLayoutManager. setPostDelay does the same 300 ms later,
 * replacing any pending request.
 */
package com.calsavex.mystyle.boardktv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.extension.ContextUtils
import com.obtazo.library.abs.AbsRecyclerAdapter
import com.obtazo.library.util.MainHandlerUtil

/**
 * The karaoke screen's ordered songs: marks the song playing, and gives the focus to the selected
 * item (at once, or a moment later once the list has settled).
 */
class PlayMenuAdapter(private val context: Context) : AbsRecyclerAdapter<MusicBean>() {

    private var mSelectedIndex = 0
    /**
     * -1 means no song is marked playing, so no row gets the playing color.
     */
    private var mPlayingIndex = -1
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * One shared Runnable, so removeCallbacks can cancel a pending focus request.
     */
    private val mSelectTask = Runnable { setItemViewSelect() }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIndex: TextView = view.findViewById(R.id.tvMenuIndex)
        val tvSong: TextView = view.findViewById(R.id.tvMenuSong)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = Holder(LayoutInflater.from(context).inflate(R.layout.item_play_menu, parent, false))
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && holder.adapterPosition != RecyclerView.NO_POSITION) {
                mSelectedIndex = holder.adapterPosition
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bean = list[position]
        (holder as Holder).tvIndex.text = (position + 1).toString()
        holder.tvSong.text = bean.songName + " - " + bean.singer
        val color = if (position == mPlayingIndex) R.color.ksong_playing else R.color.ksong_text
        holder.tvIndex.setTextColor(ContextUtils.getColor(color))
        holder.tvSong.setTextColor(ContextUtils.getColor(color))
    }

    /** The item that takes the focus. */
    fun setSelectedIndex(index: Int) {
        mSelectedIndex = index
    }

    /** Gives the focus to the selected item, if it is laid out. */
    fun setItemViewSelect() {
        mLayoutManager?.findViewByPosition(mSelectedIndex)?.requestFocus()
    }

    fun setPostDelay() {
        // Removing first means repeated calls keep only the last request, which runs 300 ms after
        // that call.
        MainHandlerUtil.getHandler().removeCallbacks(mSelectTask)
        MainHandlerUtil.postDelayed(mSelectTask, 300)
    }

    fun removePostDelay() {
        MainHandlerUtil.getHandler().removeCallbacks(mSelectTask)
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager?) {
        mLayoutManager = layoutManager
    }

    /** Marks the song playing, and selects it. */
    fun setSlectPosition(index: Int) {
        mPlayingIndex = index
        mSelectedIndex = index
        // Rebinds every row, so the old and new playing rows both get their colors.
        notifyDataSetChanged()
    }
}
