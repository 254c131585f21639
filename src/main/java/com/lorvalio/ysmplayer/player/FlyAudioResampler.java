/*
 * Wraps a native resampler loaded from the "audiomixer" library. Each native resampler is
 * identified by the id that n_InitResampler returns, and init reports success when that id is
 * non-negative. resample and uninit pass the stored id, and after uninit or a failed init,
 * resample returns 0 without calling native code.
 */
package com.lorvalio.ysmplayer.player;

import android.util.Log;

public class FlyAudioResampler
{
    static {
        try {
            System.loadLibrary("audiomixer");
        } catch (Exception e) {
            Log.i("FlyAudioResampler", "loadLibrary failed: " + e.getMessage());
        }
    }

    /**
     * -1 means no native resampler is held.
     */
    private int pid = -1;

    private native int n_InitResampler(int srcchn, int srcrate, int dstchn, int dstrate);
    private native void n_DestroyResampler(int pid);
    private native int n_Resample(int pid, byte[] buffer, int offset, byte[] outBuffer, int size);

    public boolean init(int srcchn, int srcrate, int dstchn, int dstrate)
    {
        pid = n_InitResampler(srcchn, srcrate, dstchn, dstrate);
        return (pid >= 0);
    }

    public void uninit() {
        if (pid >= 0) {
            n_DestroyResampler(pid);
            pid = -1;
        }
    }

    public int resample(byte[] buffer, int offset, byte[] outBuffer, int size) {
        if (pid < 0) {
            return 0;
        }
        return n_Resample(pid, buffer, offset, outBuffer, size);
    }
}
