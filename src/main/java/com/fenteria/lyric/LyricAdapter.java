/*
 * Binds each Sentence of a list to a lyric row view, reusing rows the list hands back and
 * reapplying the shared drawing flags, time, colours and size on every bind. Setters that change a
 * value call notifyDataSetChanged so that visible rows rebind.
 */
package com.fenteria.lyric;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.obtazo.library.abs.AbsAdapter;

public final class LyricAdapter extends AbsAdapter<Sentence> {

	/**
	 * Static, so it applies to every adapter, and only to rows created after it changes.
	 */
	public static boolean USE_TEXTURE_VIEW = false;

	private long currentTime;
	private boolean isDrawOnTop = true;
	private boolean isDrawWholeSentence;
	private boolean isDrawSimpleSentence;

	private int textColor1;
	private int textColor2;
	private int strokeColor1;
	private int strokeColor2;

	private int lyricSize;

	/**
	 * The same object is given to every row this adapter creates; setLyricViewHeight edits it in
	 * place.
	 */
	private final AbsListView.LayoutParams params = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		iLyricView lyricView;
		if (convertView == null) {
			if (USE_TEXTURE_VIEW) {
				lyricView = new LyricTextureView(parent.getContext());
			} else {
				lyricView = new LyricView(parent.getContext());
			}
			lyricView.setLayoutParams(params);
		} else {
			// A recycled row must be an iLyricView as created above.
			lyricView = (iLyricView) convertView;
		}
		lyricView.setDrawOnTop(isDrawOnTop);
		lyricView.setDrawWholeSentence(isDrawWholeSentence);
		lyricView.setDrawSimpleSentence(isDrawSimpleSentence);
		lyricView.setSentence(getItem(position));
		lyricView.setCurrentTime(currentTime);
		lyricView.setPosition(position);

		// Colors are applied when at least one of them is set. All zeros keeps the row's own colors.
		if (textColor1 != 0 || strokeColor1 != 0 || textColor2 != 0
				|| strokeColor2 != 0) {
			lyricView.setLyricColor(textColor1, strokeColor1, textColor2,
					strokeColor2);
		}
		
		// A size of 0 keeps the row's own size.
		if (lyricSize > 0) {
			lyricView.setLyricSize(lyricSize);
		}
		
		return lyricView.getView();
	}

	public void setLyricSize(int lyricSize) {
		if (this.lyricSize != lyricSize) {
			this.lyricSize = lyricSize;
			notifyDataSetChanged();
		}
	}

	public void setLyricViewHeight(int height) {
		if (params.height != height) {
			params.height = height;
			notifyDataSetChanged();
		}
	}

	/**
	 * Does not notify, so the time reaches rows only when they are next bound.
	 */
	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	public void setDrawOnTop(boolean isDrawOnTop) {
		if (this.isDrawOnTop != isDrawOnTop) {
			this.isDrawOnTop = isDrawOnTop;
			notifyDataSetChanged();
		}
	}

	public void setDrawWholeSentence(boolean isDrawWholeSentence) {
		if (this.isDrawWholeSentence != isDrawWholeSentence) {
			this.isDrawWholeSentence = isDrawWholeSentence;
			notifyDataSetChanged();
		}
	}

	public void setLyricColor(int color1, int strokeColor1, int color2,
			int strokeColor2) {
		textColor1 = color1;
		textColor2 = color2;
		this.strokeColor1 = strokeColor1;
		this.strokeColor2 = strokeColor2;
		// Notifies every time, even when the colours are unchanged.
		notifyDataSetChanged();
	}

	public void setDrawSimpleSentence(boolean isDrawSimpleSentence) {
		if (this.isDrawSimpleSentence != isDrawSimpleSentence) {
			this.isDrawSimpleSentence = isDrawSimpleSentence;
			notifyDataSetChanged();
		}

	}
}
