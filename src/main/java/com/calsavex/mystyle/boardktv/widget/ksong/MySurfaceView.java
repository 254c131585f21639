/*
 * start() takes the next file from CommonController.getLocalMVs() in turn but opens it only once
 * the surface exists. surfaceCreated opens a file chosen earlier, and surfaceDestroyed drops the
 * player but keeps current, so a new surface reopens the same MV. The paused flag outlives each
 * player: an MV prepared while paused waits for resume(). pause, resume and rePlay act only after
 * preparation.
 */
package com.calsavex.mystyle.boardktv.widget.ksong;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calsavex.mystyle.boardktv.ui.controller.CommonController;
import com.calsavex.mystyle.boardktv.utils.LogUtils;

import java.io.File;
import java.util.List;

/**
 * Plays the local MVs behind the karaoke lyrics, muted and looping, one MV per song in turn; it
 * hides itself while there is no local MV.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "MySurfaceView";

    private MediaPlayer player;
    private File current;
    /**
     * Starts at -1 so the first start() picks index 0.
     */
    private int mvIndex = -1;
    private boolean surfaceReady;
    private boolean prepared;
    private boolean paused;

    public MySurfaceView(Context context) {
        this(context, null);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /** Moves on to the next local MV. */
    public void start() {
        List<File> mvs = CommonController.getLocalMVs();
        if (mvs.isEmpty()) {
            release();
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Wraps round the list; with 3 MVs the index goes 0, 1, 2, 0. If the list shrank, say
        // index 4 and size 3, it becomes 5 % 3 = 2, still in range.
        mvIndex = (mvIndex + 1) % mvs.size();
        current = mvs.get(mvIndex);
        // Without a surface only current is stored; surfaceCreated opens it later.
        if (surfaceReady) {
            open();
        }
    }

    private void open() {
        // Drops any earlier player first, so a single MediaPlayer draws on the holder.
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setDataSource(current.getPath());
            player.setDisplay(getHolder());
            player.setLooping(true);
            player.setVolume(0f, 0f);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // A pause that came before preparation is honoured here, since pause() could
                    // not stop a player not yet prepared.
                    if (!paused) {
                        mp.start();
                    }
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            LogUtils.e(TAG, "MV不能播放:" + current + ":" + e.getMessage());
            releasePlayer();
        }
    }

    public void pause() {
        paused = true;
        // Before preparation only the flag is set, and onPrepared then keeps the player from
        // starting.
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        paused = false;
        if (player != null && prepared && !player.isPlaying()) {
            player.start();
        }
    }

    /** Starts the MV over, with the song. */
    public void rePlay() {
        if (player != null && prepared) {
            player.seekTo(0);
        }
    }

    public void release() {
        releasePlayer();
        // Clearing current stops surfaceCreated from reopening it; mvIndex is kept, so the next
        // start() continues the turn.
        current = null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so a later open() waits for its own onPrepared.
        prepared = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (current != null) {
            open();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releasePlayer();
    }
}
