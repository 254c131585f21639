/*
 * Decodes the first audio track of a media file on its own thread and fills a circular buffer with
 * PCM that a consumer drains through getAudioData. prepare opens a MediaExtractor and a MediaCodec
 * and allocates the buffer, and start launches run on a new thread. run moves compressed samples
 * from the extractor into the codec and writes decoded output into the buffer, converting it first
 * when the output is not 44100 Hz stereo. The decode thread and the consumer share the buffer, the
 * volatile flags, bufferReady and totalBytesRead. stop and seekTo only set flags that run reads on
 * its next loop, and run releases the codec and extractor when it exits, so a later start prepares
 * again.
 */
package com.lorvalio.ysmplayer.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.lorvalio.ysmplayer.IFlyMediaPlayerCallback;
import com.lorvalio.ysmplayer.mixer.FlyMixerAdaptor;
import com.lorvalio.ysmplayer.utils.CircularBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FlyAudioFileDecoder implements Runnable, IFlyMediaDataProvider2
{
    private static  final String TAG = FlyAudioFileDecoder.class.getName();
    /**
     * Microseconds, so each dequeue call in run waits at most 10 ms for a codec buffer.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000;

    private static final int TARGET_SAMPLE_RATE = 44100;
    private static final int TARGET_CHANNEL_NUMBER = 2;

    private int decoderIndex = 0;

    private MediaExtractor mExtractor = null;
    private MediaCodec mCodec = null;
    /**
     * At the 176400 bytes per second that getAudioTimestamp assumes (44100 * 2 channels * 2
     * bytes), this buffer holds 7 seconds of audio.
     */
    private int mBufferSize = 1234800;
    /**
     * run pauses decoding while the buffer has less free space than this, which is one second at
     * 176400 bytes per second. The resampler scratch arrays are also made this size.
     */
    private int mMinimalBufferSize = 176400;
    private CircularBuffer mDecodedDataBuffer = null;
    private String mPath = null;
    private int mSrcRate = 44100;
    private int mSrcChannelNumber = 2;
    private FlyAudioResampler mResampler = null;
    /**
     * The resampler scratch arrays are allocated only when run creates a resampler.
     */
    private byte[] originalDataBuffer;
    private byte[] resampledDataBuffer;


    /**
     * isPlaying is set by start and cleared by stop or by getAudioData at end of data.
     * isThreadRunning stays true from start until run has released its resources.
     */
    private volatile boolean isPlaying = false;
    private volatile boolean isThreadRunning = false;
    private volatile boolean seekRequest = false;
    /**
     * run reads this only after it sees seekRequest, so seekTo writes it before setting the flag.
     */
    private long seekTimeMS = 0;
    /**
     * Counts bytes handed to the consumer. run resets it to zero when it starts and recomputes it
     * on a seek.
     */
    private long totalBytesRead = 0;
    /**
     * -1 means not yet computed. prepare resets it, and getFileDuration fills it.
     */
    private long fileDuration = -1;
    /**
     * Stays false until run first fills the buffer or reaches end of stream. getAudioData returns
     * -1 while it is false.
     */
    private boolean bufferReady = false;

    private IFlyMediaPlayerCallback playerListener = null;

    public void setPlayerListener(IFlyMediaPlayerCallback listener)
    {
        playerListener = listener;
    }


    public FlyAudioFileDecoder(int index) {
        decoderIndex = index;
    }

    /**
     * Returns null when the data source cannot be opened, after releasing the half-made extractor.
     */
    private MediaExtractor createExtractorByFilePath(String path)
    {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return extractor;
        } catch (Exception e) {
            Log.w(TAG, "setDataSource failed: " + e.getMessage());
            e.printStackTrace();
            extractor.release();
        }
        return null;
    }

    /**
     * Uses the first track whose MIME type begins with "audio". If that decoder fails to
     * configure, the method returns null and tries no later tracks. The track is selected only
     * after configure succeeds.
     */
    private MediaCodec createCodecFromExtractor(MediaExtractor extractor)
    {
        String mime = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            mime = format.getString(MediaFormat.KEY_MIME);
            Log.i(TAG, "Source file track " + i + ", format: " + mime);
            if (mime.startsWith("audio")) {
                MediaCodec codec = null;
                try {
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    extractor.selectTrack(i);
                    return codec;
                } catch (Exception e) {
                    Log.e(TAG, "Configure decoder failed: " + e.getMessage());
                    if (codec != null) {
                        codec.release();
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Each successful call allocates a new decoded-data buffer. On codec failure the extractor is
     * released and cleared, so isPrepared is false and start refuses to run without a stored path.
     */
    public boolean prepare(String path)
    {
        fileDuration = -1;
        mExtractor = createExtractorByFilePath(path);
        if (mExtractor == null) {
            return false;
        }
        mPath = path;
        mCodec = createCodecFromExtractor(mExtractor);
        if (mCodec == null) {
            Log.e(TAG, "createCodecFromExtractor failed!");
            mExtractor.release();
            mExtractor = null;
            return false;
        }

        mDecodedDataBuffer = new CircularBuffer(mBufferSize);

        Log.i(TAG, "Prepare decoder success");
        return true;
    }

    public boolean isPrepared()
    {
        return (mExtractor != null);
    }

    /**
     * Remains true after stop until the decode thread has finished its cleanup.
     */
    public boolean isRunning()
    {
        return isPlaying || isThreadRunning;
    }

    /**
     * Returns true without a second thread when already playing.
     */
    public boolean start()
    {
        if (isPlaying) {
            Log.w(TAG, "Aleady playing: " + mPath);
            return true;
        }
        if (mPath == null) {
            Log.e(TAG, "Please prepare first");
            return false;
        }
        // Lets start() be called again after stop() by re-preparing from the stored path; a run
        // clears the codec when it releases it.
        if (mPath != null && mCodec == null) {
            if (!prepare(mPath)) {
                return false;
            }
        }

        isPlaying = true;
        isThreadRunning = true;
        new Thread(this).start();
        Log.i(TAG, "started");
        return true;
    }

    /**
     * Only clears the flag. The decode thread sees it on its next loop, releases the codec and
     * extractor, and then reports playerStop.
     */
    public void stop()
    {
        isPlaying = false;
        Log.i(TAG, "stop index: " + decoderIndex);
    }

    /**
     * Ignored unless playing. run applies the request only on a loop where the buffer has at least
     * mMinimalBufferSize free, so a full buffer delays the seek until the consumer reads.
     */
    public void seekTo(long ms)
    {
        if (isPlaying) {
            seekTimeMS = ms;
            seekRequest = true;
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // Works on local references to the objects made by prepare, so the loop uses one fixed
        // codec and extractor.
        MediaExtractor extractor = mExtractor;
        MediaCodec codec = mCodec;
        CircularBuffer buffer = mDecodedDataBuffer;
        boolean outputFormatChanged = false;
        boolean isEOF = false;
        totalBytesRead = 0;
        bufferReady = false;

        buffer.clear();
        codec.start();
        // Indexes from dequeueInputBuffer and dequeueOutputBuffer select entries in these arrays.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!Thread.interrupted() && isPlaying) {
            // Buffer is nearly full: wait for the consumer
            if (buffer.getFreeSize() < mMinimalBufferSize) {
                // The first time the buffer fills up, the listener is told playback can start, and
                // getAudioData begins returning data only after that (or after end of stream, below).
                if (!bufferReady) {
                    bufferReady = true;
                    if (playerListener != null) {
                        playerListener.playerStart(decoderIndex);
                    }
                }
                try {
                    // Sleeps 300 ms between checks while the buffer is too full for another second
                    // of data.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // Start decoding
            try {
                if (seekRequest) {
                    Log.i(TAG, "Seek to " + seekTimeMS);
                    // The extractor takes microseconds and jumps to the sync sample at or before
                    // the requested time.
                    extractor.seekTo(seekTimeMS * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    // The codec is flushed only once it has reported an output format.
                    if (outputFormatChanged) {
                        codec.flush();
                        // The flush dropped any end of stream queued, so input is read again.
                        isEOF = false;
                    }
                    // Drops decoded audio from before the seek so the consumer never plays it.
                    buffer.clear();
                    // Resets the byte position to match the seek so getAudioTimestamp continues
                    // from it, e.g. 2000 ms gives 2 * 44100 * 2 * 2 = 352800 bytes. It always uses
                    // the 44100 Hz stereo of the buffer.
                    totalBytesRead = 2 * TARGET_SAMPLE_RATE * TARGET_CHANNEL_NUMBER * seekTimeMS / 1000;
                    seekRequest = false;
                }
                if (!isEOF) {
                    // A negative index means no input buffer came free within the timeout, and the
                    // loop goes on to check output.
                    int bufferIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US) ;
                    if (bufferIndex >= 0) {
                        ByteBuffer buf = inputBuffers[bufferIndex];
                        int avail = extractor.readSampleData(buf, 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer carrying the end-of-stream flag is queued and no further input is
                        // read.
                        if (avail < 0) {
                            codec.queueInputBuffer(bufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOF = true;
                            Log.i(TAG, "Read sample return: " + avail);
                        } else {
                            // Passes the sample's presentation time, then advances the extractor
                            // to the next sample.
                            codec.queueInputBuffer(bufferIndex, 0, avail, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int bufferIndex = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);

                if (bufferIndex >= 0) {
                    ByteBuffer buf = outputBuffers[bufferIndex];
                    if (mResampler == null) {
                        // Without a resampler the decoded bytes go straight into the buffer.
                        buffer.putData(buf, info.size);
                    } else {
                        // Copies info.size decoded bytes into the scratch array and converts them.
                        // Only a result greater than 0 and smaller than the output array's length
                        // is stored, and any other result drops that chunk.
                        buf.get(originalDataBuffer, 0, info.size);
                        int resampleSize = mResampler.resample(originalDataBuffer, info.size, resampledDataBuffer, resampledDataBuffer.length);
                        if (resampleSize > 0 && resampleSize < resampledDataBuffer.length) {
                            buffer.putData(resampledDataBuffer, 0, resampleSize);
                        } else {
                            Log.w(TAG, "Resample return: " + resampleSize);
                        }
                    }
                    ((Buffer) buf).clear();
                    codec.releaseOutputBuffer(bufferIndex, false);

                } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outformat = codec.getOutputFormat();
                    // The codec's reported rate and channel count decide whether its output needs
                    // converting.
                    mSrcRate = outformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                    mSrcChannelNumber = outformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    Log.i(TAG, "Source sample rate: " + mSrcRate + ", channel number: " + mSrcChannelNumber);
                    // A resampler is made when the rate or the channel count differs from the
                    // 44100 Hz stereo the buffer holds.
                    if (mSrcRate != TARGET_SAMPLE_RATE || mSrcChannelNumber != TARGET_CHANNEL_NUMBER) {
                        mResampler = new FlyAudioResampler();
                        // If the resampler fails to initialize, it is discarded and later output
                        // is stored unconverted.
                        if (!mResampler.init(mSrcChannelNumber, mSrcRate, TARGET_CHANNEL_NUMBER, TARGET_SAMPLE_RATE)) {
                            Log.w(TAG, "init resampler failed!");
                            mResampler = null;
                        } else {
                            originalDataBuffer = new byte[mMinimalBufferSize];
                            resampledDataBuffer = new byte[mMinimalBufferSize];
                        }
                    }
                    // Marks that the codec has produced output, which a later seek needs before it
                    // flushes the codec.
                    outputFormatChanged = true;
                } else if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // No output available yet
                } else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The old array is stale after this result, so later output indexes use the
                    // new one.
                    outputBuffers = codec.getOutputBuffers();
                } else {
                    Log.w(TAG, "unexpected result from dequeueOutputBuffer: " + bufferIndex);
                }

            } catch (Exception e) {
                // Any exception from the extractor, codec or resampler ends the loop, and the
                // cleanup below still runs.
                e.printStackTrace();
                break;
            }
            // The loop ends after the codec's end-of-stream buffer is handled, even if not yet
            // consumed by the reader; a file shorter than the buffer becomes ready here.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.i(TAG, "File EOF.");
                if (!bufferReady) {
                    bufferReady = true;
                    if (playerListener != null) {
                        playerListener.playerStart(decoderIndex);
                    }
                }
                break;
            }
        }
        // Releases the codec and extractor and clears mCodec so a later start() calls prepare
        // again.
        codec.stop();
        codec.release();
        mCodec = null;
        extractor.release();
        if (mResampler != null) {
            mResampler.uninit();
            mResampler = null;
        }
        // playerStop is sent here only when stop ended the loop. After end of stream isPlaying
        // stays true, and getAudioData reports the stop once the buffer is drained.
        if (!isPlaying && playerListener != null) {
            playerListener.playerStop(decoderIndex);
        }
        isThreadRunning = false;
        Log.i(TAG, "Thread exit.");
    }

    @Override
    public int getAudioData(byte[] data, int offset, int bytesRequested) {

        if (isPlaying && !isThreadRunning && mDecodedDataBuffer != null && mDecodedDataBuffer.getDataSize() <= 0) {
            Log.i(TAG, "Read EOF!");
            isPlaying = false;
            if (playerListener != null) {
                playerListener.playerStop(decoderIndex);
            }
            return -1;
        }

        if (mDecodedDataBuffer != null && isPlaying && bufferReady) {
            int available = mDecodedDataBuffer.getDataSize();

            int wanted = bytesRequested;
            if (available < wanted) {
                wanted = available;
            }
            int ret = mDecodedDataBuffer.getData(data, offset, wanted);
            totalBytesRead += ret;
            return ret;
        }  else {
            return -1;
        }
    }

    @Override
    public long getAudioTimestamp() {
        return totalBytesRead * 1000 / (2 * TARGET_SAMPLE_RATE * TARGET_CHANNEL_NUMBER);
    }

    /**
     * Returns 0 before prepare succeeds. Otherwise it asks FlyMixerAdaptor once and caches the
     * result until the next prepare.
     */
    public long getFileDuration() {
        if (!isPrepared()) {
            return 0;
        }
        if (fileDuration < 0) {
            fileDuration = FlyMixerAdaptor.getFileDuration(mPath);
            Log.i(TAG, "File duration:" + fileDuration);
        }
        return fileDuration;
    }
}
