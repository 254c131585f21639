/*
 * setSongSingerInfos copies the list and shows the first picture. showNext then reposts itself
 * through next every SHOW_TIME ms while there are two or more pictures. Removing next before a new
 * list and on detach keeps a single chain of reposts running.
 */
package com.calsavex.mystyle.boardktv.widget.ksong;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.calsavex.mystyle.boardktv.bean.SinglePicBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the singer's downloaded pictures behind the karaoke lyrics, each for a while in turn.
 */
public class SingerImageView extends AppCompatImageView {

    /**
     * In ms, so each picture shows for 10 seconds.
     */
    private static final long SHOW_TIME = 10000;

    private final List<SinglePicBean> pics = new ArrayList<>();
    private int index;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public SingerImageView(Context context) {
        this(context, null);
    }

    public SingerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSongSingerInfos(List<SinglePicBean> infos) {
        removeCallbacks(next);
        pics.clear();
        if (infos != null) {
            pics.addAll(infos);
        }
        // -1 so the showNext() just below shows index 0.
        index = -1;
        showNext();
    }

    private void showNext() {
        // An empty or null list clears the picture and posts nothing.
        if (pics.isEmpty()) {
            setImageBitmap(null);
            return;
        }
        index = (index + 1) % pics.size();
        // decodeFile gives null for a file it cannot read, leaving the view blank for that turn.
        setImageBitmap(BitmapFactory.decodeFile(pics.get(index).getFilePath()));
        if (pics.size() > 1) {
            postDelayed(next, SHOW_TIME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
