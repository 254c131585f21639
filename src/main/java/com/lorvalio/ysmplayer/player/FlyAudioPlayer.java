/*
 * Plays 16-bit PCM through an AudioTrack on its own thread, pulling each chunk from an
 * IFlyMediaDataProvider. initPlayer sets the rate and channel layout and sizes the track buffer
 * and each read, and these values apply to the next startPlay. The thread creates the track,
 * primes it with silence and then writes provider data while playerRunning stays set. stopPlay
 * clears that flag. Status messages go to the Handler when the track starts and after it is
 * released.
 */
package com.lorvalio.ysmplayer.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.FlyMediaUtils;

public class FlyAudioPlayer implements Runnable, AudioTrack.OnPlaybackPositionUpdateListener
{
    /**
     * Base track buffer size per channel. initPlayer multiplies it by the channel count and raises
     * it to the platform minimum if needed.
     */
    private static final int AUDIO_BUFFER_SIZE = 8192;
    private static final int AUDIO_BUFFER_READ_SIZE = 8192;
    /**
     * Upper limit on a single read from the provider.
     */
    private static final int MAX_AUDIO_BUFFER_READ_SIZE = 32768;

    private volatile boolean playerRunning = false;
    private volatile boolean threadRunning = false;

    private AudioTrack audioTrack = null;
    private int sampleRate = 11025;
    private int channelFormat = AudioFormat.CHANNEL_OUT_MONO;

    private int bufSize = AUDIO_BUFFER_SIZE;
    private int readSize = 4096;
    private Handler messageHandler = null;
    private IFlyMediaDataProvider dataProvider = null;

    public FlyAudioPlayer(Handler handler, IFlyMediaDataProvider provider)
    {
        messageHandler = handler;
        dataProvider = provider;
    }

    public boolean initPlayer(int sr, int ch)
    {
        sampleRate = sr;
        if (ch > 1) {
            channelFormat = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            channelFormat = AudioFormat.CHANNEL_OUT_MONO;
        }

        int minSize = AudioTrack.getMinBufferSize(sampleRate,
                channelFormat,
                AudioFormat.ENCODING_PCM_16BIT);
        // For example, stereo gives max(8192 * 2, minSize) = 16384 bytes unless the device minimum
        // is larger.
        bufSize = Math.max(AUDIO_BUFFER_SIZE * ch, minSize);
        // The per-read size is the device minimum raised to at least 8192 and capped at 32768.
        readSize = Math.max(AUDIO_BUFFER_READ_SIZE, minSize);
        if (readSize > MAX_AUDIO_BUFFER_READ_SIZE)
            readSize = MAX_AUDIO_BUFFER_READ_SIZE;
        Log.i("Init FlyAudioPlayer", String.format("minSize=%d, readSize=%d, bufSize=%d, sr=%d, ch=%d", minSize, readSize, bufSize, sr, ch));
        return true;
    }

    /**
     * Milliseconds of audio the track buffer holds at 2 bytes per sample. For example, 44100 Hz
     * stereo with 16384 bytes gives 16384000 / 176400 = 92 ms after integer division.
     */
    public int getBufferTime()
    {
        int bytesPerSecond = sampleRate * 2;
        if (channelFormat == AudioFormat.CHANNEL_OUT_STEREO) {
            bytesPerSecond *= 2;
        }
        return bufSize * 1000 / bytesPerSecond;
    }

    public int getAudioBufferSize()
    {
        return bufSize;
    }

    /**
     * The full track buffer, less one read when keepPrevious is set, and never below 0. For
     * example, 16384 - 8192 = 8192.
     */
    public int getBytesToIgnore(boolean keepPrevious)
    {
        int ignore = bufSize;
        if (keepPrevious) {
            ignore -= readSize;
        }
        if (ignore < 0)
            ignore = 0;
        return ignore;
    }

    public boolean isRunning()
    {
        return (playerRunning || threadRunning);
    }

    /**
     * Does nothing while an earlier thread is still shutting down, so only one playback thread
     * runs at a time.
     */
    public void startPlay()
    {
        if (isRunning()) {
            return;
        }
        playerRunning = true;
        (new Thread(this)).start();
    }

    /**
     * Only clears the flag. The thread finishes its current step, releases the track and then
     * posts status 2.
     */
    public void stopPlay()
    {
        if (!playerRunning) {
            return;
        }
        playerRunning = false;
    }

    /**
     * After a pause the track is no longer playing, so the loop sleeps instead of pulling data
     * until resume.
     */
    public void pause()
    {
        if (playerRunning && audioTrack != null) {
            audioTrack.pause();
        }
    }

    public void resume()
    {
        if (playerRunning && audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    public void run() {
        threadRunning = true;

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        try {
            // When a Bluetooth device is connected, the track uses the voice-call stream instead
            // of the music stream.
            if (FlyMediaUtils.isBluetoothConnected())
            {
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
                        channelFormat, AudioFormat.ENCODING_PCM_16BIT, bufSize,
                        AudioTrack.MODE_STREAM);
            } else {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        channelFormat, AudioFormat.ENCODING_PCM_16BIT, bufSize,
                        AudioTrack.MODE_STREAM);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("FlyAudioPlayer", e.getMessage());
            playerRunning = false;
        }
        // A track the device refused is made without an exception but left uninitialized.
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            audioTrack.release();
            audioTrack = null;
            playerRunning = false;
        }
        if (audioTrack == null) {
            threadRunning = false;
            return;
        }
        // A zero-filled array the size of the track buffer is written once after play and flush,
        // so playback starts with silence.
        byte[] buffer = new byte[bufSize];
        notifyStatusChange(1);
        audioTrack.play();
        audioTrack.flush();
        audioTrack.write(buffer, 0, buffer.length);
        while (playerRunning) {
            if (audioTrack.getPlayState() == audioTrack.PLAYSTATE_PLAYING) {
                // When the provider has no data or the write fails, the thread waits 20 ms before
                // asking again.
                if (!fillBuffer(audioTrack)) {
                    try{
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                        Log.w("FlyAudioPlayer", e.getMessage());
                    }
                }

            } else {
                try{
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    Log.w("FlyAudioPlayer", e.getMessage());
                }
            }
        }
        // Pauses and flushes the track before release so queued audio is dropped. Status 2 is
        // posted only after threadRunning is cleared.
        audioTrack.pause();
        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;
        threadRunning = false;
        notifyStatusChange(2);
    }

    private boolean fillBuffer(AudioTrack track)
    {
        // The provider may return a different length than requested. The whole returned array is
        // written, and only the mismatch is logged.
        byte[] buffer = dataProvider.getAudioData(readSize);
        if (buffer != null && buffer.length > 0) {
            if (readSize != buffer.length) {
                Log.w("FlyAudioPlayer", "Wanted size: " + readSize + " not equal return: " + buffer.length);
            }
            int ret = track.write(buffer, 0, buffer.length);
            // Only these two error codes count as a failed write.
            if (ret == AudioTrack.ERROR_INVALID_OPERATION || ret == AudioTrack.ERROR_BAD_VALUE) {
                Log.e("FlyAudioPlayer", "write data failed: " + ret);
                return false;
            }
        } else {
            Log.w("FlyAudioPlayer", "getAudioData return 0");
            return false;
        }
        return true;
    }


    private void notifyStatusChange(int type)
    {
        // Each message carries a FlyMediaStatusMessage whose type is 1 after the track is created
        // and 2 after it is released.
        if (messageHandler != null) {

            FlyMediaStatusMessage data = new FlyMediaStatusMessage(12);
            data.setMessageType(type);
            Message msg = messageHandler.obtainMessage();
            msg.obj = data;
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {

    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {

    }
}
