package com.lorvalio.ysmplayer.mixer;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

public class FlyMixerAdaptor
{
    private static final String TAG = "FlyMixerAdaptor";

    /**
     * The duration in ms of the file's first track that states one, or 0 when it can't be read.
     */
    public static long getFileDuration(String path)
    {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    return format.getLong(MediaFormat.KEY_DURATION) / 1000;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getFileDuration failed: " + e.getMessage());
        } finally {
            extractor.release();
        }
        return 0;
    }
}
