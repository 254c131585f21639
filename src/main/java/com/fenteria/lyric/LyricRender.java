/*
 * A contract for a lyric display: rend supplies the lyric, setCurrentTime drives it, and the
 * remaining methods reach its view, layout and drawing options.
 */
package com.fenteria.lyric;

import android.view.View;
import android.view.ViewGroup;

public interface LyricRender {

	void rend(Lyric lyric);
	
	void setCurrentTime(long time);
	
	/**是否是可见的0代表VISIBLE*/
	void setVisibility(int visibility);
	
	ViewGroup.LayoutParams getLayoutParams();
	
	void requestLayout();

	View getView();

	void setDrawOnTop(boolean onTop);

	void setDrawWholeSentence(boolean draw);


	void setDrawSimpleSentence(boolean draw);

	void setLyricColor(int lyricEnd, int strokeEnd, int lyricStart, int strokeStart);

}
