/*
 * Single-method callback that receives a Lyric.
 */
package com.fenteria.lyric;

public interface OnLyricChangeListener {
	
	void onLyricChangge(Lyric lyric);
}
