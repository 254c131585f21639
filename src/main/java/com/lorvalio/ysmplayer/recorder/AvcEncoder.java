/*
 * Wraps an Android MediaCodec H.264 encoder. initWriter picks the first listed encoder that
 * accepts video/avc, chooses its YUV input layout and padding, and creates a native file writer
 * unless in encoder-only mode. open configures and starts the codec and launches a drain thread
 * running run(). Callers then push raw frames through the offer methods, which stamp each frame
 * with wall-clock time relative to videoStartTimestamp. The drain thread pulls encoded output,
 * splits the codec config into SPS and PPS, prepends the config to IDR and SEI frames, and hands
 * everything to frameListener, which by default is this object and writes to the native writer.
 * The expected order is initWriter, a start timestamp, open, offers, close, then destroyWriter;
 * frames offered before a start timestamp is set are dropped.
 */
package com.lorvalio.ysmplayer.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Acts as its own EncodedFrameListener, so encoded data reaches the native writer unless
 * setFrameListener installs another listener. The offer methods and close synchronize on this
 * object, while the drain loop and the codec release in close synchronize on mediaCodecSyncObj.
 */
public class AvcEncoder implements Runnable, EncodedFrameListener
{
	private static String TAG = AvcEncoder.class.getName();
	
    private BufferedOutputStream outputStream;
    /**
     * The default listener is this instance; replacing it means the drain loop no longer calls
     * frameReceived here, and so no longer makes the native write.
     */
    private EncodedFrameListener frameListener = this;

	private MediaCodec mediaCodec = null;
	/**
	 * Guards mediaCodec between the drain thread and close, so the codec is not stopped and
	 * released while output buffers are being dequeued.
	 */
	private Object mediaCodecSyncObj = new Object();
	private String mimeType = "video/avc";  
    private String encoderName = null;
    /**
     * Static, so it holds the encoder name chosen by the most recent successful codec lookup in
     * any instance.
     */
    public static String lastUsedEncoderName = null;
    /**
     * Zero follows the encoder-name rules in calculatePadding; 1 and 2 force the layouts described
     * at setTestMode.
     */
    private int testMode = 0;
    /**
     * When positive, replaces the color format that initWriter chose.
     */
    private int testColorFormat = 0;
    /**
     * Holds the codec config bytes from the last BUFFER_FLAG_CODEC_CONFIG output, start codes
     * included. It is reset to empty on each open, so config from an earlier session is not
     * prepended to new frames.
     */
    private byte[] spsAndpps = new byte[0];
    /**
     * Reused output buffer, grown only when a frame plus config would not fit. Each frame
     * overwrites it, so listeners must copy whatever they keep.
     */
    byte[] outData = null;
    private boolean encoderOnly = false; //Do not write to disk
    private boolean fileOpened = false;
    private volatile Thread drainThread = null; //Only the thread of the latest open drains

    /**
     * Zero bytes appended after each chroma row when per-line padding is active; zero means no
     * per-line padding.
     */
    private int uvPaddingSizePerLine = 0;
    private byte[] uvPaddingPerLine = null;
    /**
     * Total padding added to one frame; open uses it to size KEY_MAX_INPUT_SIZE.
     */
    private int yuvPaddingSizeTotal = 0;
	/**
	 * Zero bytes inserted between the Y plane and the chroma data so that the chroma offset lands
	 * on a 2048-byte boundary.
	 */
	private int uvPlanePaddingSize = 0;
	private byte[] uvPlanePadding = null;  //Qcom requires chroma plane offset align to 2048 bytes
	private long videoStartTimestamp = -1; //millis seconds
	private int outputWidth = 0;
	private int outputHeight = 0;
	private int stride = 0;         //Not used right now.
	private int sliceHeight = 0;    //Not used right now.
	private int frameRate = 0;
    /**
     * Passed as KEY_I_FRAME_INTERVAL, which MediaCodec reads in seconds, and also passed to the
     * native writer.
     */
    private int keyframeInterval = 2;
	/**
	 * Bits per second for KEY_BIT_RATE; change it with setBitrate before open.
	 */
	private int bitrate = 800000;
	private int colorFormat = 0;
	/**
	 * Set in initWriter for particular encoder names. The class only reports it through
	 * needSwapUVPlaneOfNV12Format, so the caller must reorder the chroma bytes itself.
	 */
	private boolean swapUVPlane = false;
    /**
     * Stays -1 in encoder-only mode and after destroyWriter; otherwise holds the id returned by
     * n_CreateVideoFileWriter.
     */
    private int writerId = -1;
	
    static{
        try {
            // The library supplies the n_ methods below; an exception while loading is only
            // logged.
            System.loadLibrary("audiomixer");
        } catch (Exception e) {
            Log.i(TAG, "loadLibrary failed: " + e.getMessage());
        }
    }
	
    /**
     * Native writer calls: each takes the id from n_CreateVideoFileWriter, and a negative result
     * from create or open is treated as failure.
     */
    private native int n_CreateVideoFileWriter();
    private native int n_GetFps(int writerId);
    private native void n_DestroyWriter(int writerId);
    private native int n_OpenFile(int writerId, String fileName);
    private native void n_CloseFile(int writerId);
    private native void n_SetCodecInfo(int writerId, 
    		int video_width, int video_height, 
    		int video_frameRate, int video_keyframeInterval);
    private native void n_WriteCompressedVideoData(int writerId, 
    		byte[] videoData, int videoData_size, long timestampMilliseconds, boolean isKeyFrame);
    
	/**
	 * Returns false if no encoder handles video/avc, if its capabilities cannot be read, or if no
	 * usable color format is found; every one of these returns happens before any writer is
	 * created. On success, encoderName, colorFormat, swapUVPlane and the padding are set, and the
	 * writer is created unless encoderOnly is true.
	 */
	public boolean initWriter(int videoWidth, int videoHeight,
    		int videoFramePerSecond, boolean encoderOnly){  
                int numCodecs = MediaCodecList.getCodecCount();  
                MediaCodecInfo codecInfo = null;  
                // Stops at the first encoder in list order that reports the mime type; later
                // matches are never considered.
                for (int i = 0; i < numCodecs && codecInfo == null; i++) {  
                        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);  
                        if (!info.isEncoder()) {  
                                continue;  
                        }
                        
                        boolean codecNameFound = false;  
                        String[] types = info.getSupportedTypes();
                        for (int j = 0; j < types.length; j++) {  
                                if (types[j].equals(mimeType)) {  
                                        codecNameFound = true;  
                                        break;  
                                }  
                        }  
                        if (!codecNameFound) {  
                                continue;  
                        }  
                        codecInfo = info;  
                }

                if(codecInfo == null){
                        Log.e(TAG, "codecInfo not found for: " + mimeType);
                        return false;
                }
                
                encoderName = codecInfo.getName();
                lastUsedEncoderName = encoderName;
                Log.i(TAG, "Found " + encoderName + " supporting " + mimeType + " encode " + codecInfo.isEncoder());
                // colorFormat is zeroed here, so the scan below visits every advertised format and
                // only records flags.
                colorFormat = 0;
                CodecCapabilities capabilities = null;
                try{
                	capabilities = codecInfo.getCapabilitiesForType(mimeType);
                }catch(Exception ex){
                	Log.e(TAG, "Encoder " + encoderName + " getCapabilitiesForType " + mimeType + " failed!");
                	return false;
                }
                
                if(capabilities == null
                		|| capabilities.colorFormats == null){
                	Log.e(TAG, "Encoder " + encoderName + " getCapabilitiesForType " + mimeType + " return null!");
                	return false;
                }
                
                // Only SemiPlanar and Planar set a flag; every other format is logged and ignored.
                boolean supportYV12 = false;
                boolean supportI420 = false;
                for (int t = 0; t < capabilities.colorFormats.length && colorFormat == 0; t++) {
                        int cf = capabilities.colorFormats[t];
                        switch (cf) {
                        case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                        case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                        case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                Log.i(TAG, "Found other supported color format: " + cf);
                                break;
                        case CodecCapabilities.COLOR_FormatYUV420SemiPlanar: {
                        		Log.i(TAG, "Found supported color format: " + cf);
                                supportI420 = true;
                                break;
                        }
                        case CodecCapabilities.COLOR_FormatYUV420Planar: {
                        		Log.i(TAG, "Found supported color format: " + cf);
                                supportYV12 = true;
                                break;
                        }
                        default:
                                Log.i(TAG, "Skipping unsupported color format: " + cf);
                                break;
                        }
                }
                
                // Preference order: Planar for names containing the two listed prefixes when
                // Planar is supported, otherwise SemiPlanar, otherwise Planar. For example, an
                // encoder that advertises both formats and has neither prefix gets SemiPlanar.
                if(supportYV12 && (encoderName.contains("OMX.BRCM")
                		|| encoderName.contains("OMX.rk"))){
                	colorFormat = CodecCapabilities.COLOR_FormatYUV420Planar;
            	}else if(supportI420){
                    colorFormat = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }else if(supportYV12){
                	colorFormat = CodecCapabilities.COLOR_FormatYUV420Planar;
                }
                
                // Stored before setEncoderSize runs, because setEncoderSize reads it to decide
                // whether to send codec info to the native writer.
                this.encoderOnly = encoderOnly;
                if(testColorFormat > 0){
                	colorFormat = testColorFormat;
                }
                
                if(colorFormat == 0){
                		Log.w(TAG, "Expected color format is not supported!");
                		return false;
                }
                
                // One name prefix forces the swap for any format. The other prefixes trigger it
                // only with SemiPlanar or YCbYCr, and one of them only below API 18.
                swapUVPlane = false;
                if(encoderName.contains("OMX.k3")){
                	Log.w(TAG, "Swap UV plane!");
                	swapUVPlane = true;
                }else if((colorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                		|| colorFormat == CodecCapabilities.COLOR_FormatYCbYCr)
                		&& (encoderName.contains("OMX.SEC") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                		|| encoderName.contains("OMX.allwinner.")
                		|| encoderName.contains("OMX.amlogic"))){
                		Log.w(TAG, "Swap UV plane!");
                		swapUVPlane = true;
                }
                
                // In encoder-only mode no writer is created, and every later native call is
                // skipped.
                if(!encoderOnly){
                    writerId = n_CreateVideoFileWriter();
                    if(writerId < 0){
                        Log.e(TAG, "n_CreateVideoFileWriter return: " + writerId);
                        return false;
                    }else{
                        Log.i(TAG, "n_CreateVideoFileWriter return: " + writerId);
                    }
                }
                
                // Must run after encoderName is set, because calculatePadding returns early while
                // encoderName is null.
                setEncoderSize(videoWidth, videoHeight, videoFramePerSecond);
                Log.i(TAG, "Using color format " + colorFormat);
                return true;
	}
    
    public boolean needSwapUVPlaneOfNV12Format(){
    		return swapUVPlane;
    }
    
    public static String getEncoderName(){
    		return lastUsedEncoderName;
    }
    
    public int getColorFormat(){
    		return colorFormat;
    }
    
    public byte[] getSpsAndPps(){
            return spsAndpps;
    }
    
    //Forces a padding layout: 1 = per-line chroma padding, 2 = 2048-aligned chroma plane.
    public void setTestMode(int mode){
    		// Recomputes the padding at once. Called before initWriter, it only stores the mode,
    		// because calculatePadding needs an encoder name.
    		testMode = mode;
    		calculatePadding();
    }
    
    public void setTestColorFormat(int cf){
            // Takes effect only if initWriter runs afterwards.
            testColorFormat = cf;
    }
    
    /**
     * Stride and slice height follow the size. The padding is recomputed, and the native writer
     * gets the new size unless in encoder-only mode. Call this before open, because open reads
     * these values into the codec format.
     */
    public void setEncoderSize(int w, int h, int fps){
            this.outputWidth = w;
            this.outputHeight = h;
            this.stride = w;
            this.sliceHeight = h;
            this.frameRate = fps;
            calculatePadding();
            
            if(!encoderOnly){
                n_SetCodecInfo(writerId, this.outputWidth, this.outputHeight, this.frameRate, keyframeInterval);
            }
    }

    public void setBitrate(int bitrate){
            // Read only in open, so a change applies to the next session.
            this.bitrate = bitrate;
    }

    //Should only used if encoderOnly == false 
    public int getVideoFps(){
        if(!encoderOnly){
            // Returns the native writer's value; in encoder-only mode returns -1.
            return n_GetFps(writerId);
        }else{
            return -1;
        }
    }
    
    public void destroyWriter(){
        if(!encoderOnly){
            // Resets writerId so it no longer refers to the destroyed writer.
            n_DestroyWriter(writerId);
            writerId = -1;
        }
    }
    
    public void updateStartTimestamp(long mediaTimestamp){
            // Back-dates the start so that a frame offered now gets a pts equal to mediaTimestamp.
            // For example, with mediaTimestamp 5000 ms, a frame offered one second later is
            // stamped 6000 ms, which becomes 6,000,000 µs.
            videoStartTimestamp = System.currentTimeMillis() - mediaTimestamp;
    }
    
    public void setStartTimestamp(long videoStartTimestamp){
    	// Any negative value makes the offer methods and the drain loop wait; close sets it back
    	// to -1.
    	this.videoStartTimestamp = videoStartTimestamp;
    }
    
    private void calculatePadding(){
        // There is nothing to compute until initWriter has chosen an encoder.
        if(encoderName == null){
            return;
        }
        
        Log.i(TAG, "testMode: " + testMode);
        // Per-line chroma padding applies to the listed name below API 18 in mode 0, or whenever
        // mode 1 forces it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && (
                            encoderName.contains("OMX.MTK") && testMode == 0
                            || testMode == 1)){
                //MTK pads each chroma line by (width % 32) / 2 bytes.
                    uvPaddingSizePerLine = (this.outputWidth % 32) / 2;
                    // A width divisible by 32 gives zero, so no per-line pad array is kept.
                    if(uvPaddingSizePerLine > 0){
                            uvPaddingPerLine = new byte[uvPaddingSizePerLine];
                            Arrays.fill(uvPaddingPerLine, (byte) 0);
                    }else{
                            uvPaddingPerLine = null;
                    }
                    
                    uvPlanePaddingSize = 0;
                    
                    // Each chroma plane has height/2 rows, so the two planes together get
                    // uvPaddingSizePerLine * height bytes. At 360x240, 360 % 32 = 8 gives 4 bytes
                    // per row, so the total is 4 * 240 = 960.
                    yuvPaddingSizeTotal = uvPaddingSizePerLine * outputHeight;
            }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && (
                            encoderName.contains("OMX.qcom.") && testMode == 0
                            || testMode == 2)){
                    //Pad the Y plane so the chroma planes start at a multiple of 2048.
                uvPlanePaddingSize = (2048 - ((this.outputWidth * this.outputHeight) % 2048)) % 2048;
                uvPlanePadding = new byte[uvPlanePaddingSize];
                uvPaddingSizePerLine = 0;
                uvPaddingPerLine = null;
                
                yuvPaddingSizeTotal = uvPlanePaddingSize;
            }else{
                    // Any other encoder or mode gets no padding at all.
                    uvPlanePaddingSize = 0;
            uvPaddingSizePerLine = 0;
            uvPaddingPerLine = null;
            yuvPaddingSizeTotal = 0;
        }
    }
    
    /**
     * Fails if a session is already open or if the native file cannot be opened. Configures the
     * codec from the size, rate, bitrate and color format set earlier, then starts a drain thread.
     * Replacing drainThread makes any thread from an earlier session leave its loop.
     */
    public boolean open(String fileName){
        if(fileOpened){
            Log.e(TAG, "Open already opened: " + fileName);
            return false;
        }
        
        if(!encoderOnly){
            if(n_OpenFile(writerId, fileName) < 0){
                Log.e(TAG, "Open file failed: " + fileName);
                return false;
            }
        }
        fileOpened = true;
        spsAndpps = new byte[0];
        
        //Setup encoders
        try
        {
            mediaCodec = MediaCodec.createEncoderByType(mimeType);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, outputWidth, outputHeight);
            // KEY_MAX_INPUT_SIZE is set only for YCbYCr or when padding enlarges the frame;
            // otherwise the codec default stays. At 320x240 with 1024 bytes of plane padding, the
            // value is 320*240*3/2 + 1024 = 116224.
            int max_input_size = 0;
            
            if(colorFormat == CodecCapabilities.COLOR_FormatYCbYCr){
                max_input_size = outputWidth * outputHeight * 2 + yuvPaddingSizeTotal;
            }else if(yuvPaddingSizeTotal <= 0){
            	max_input_size = 0;
            }else{
                max_input_size = outputWidth * outputHeight * 3 / 2 + yuvPaddingSizeTotal;
            }
            
            if(max_input_size > 0){
            	mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max_input_size);
            }

            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
            Log.w(TAG, String.format("Config MediaCodec:cf=%d size=%dx%d bps=%d padding=%d fps=%d",
            		colorFormat, outputWidth, outputHeight, bitrate, yuvPaddingSizeTotal, frameRate));
            
            // No surface and no crypto are passed, so input arrives only as byte buffers through
            // the offer methods.
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        }catch(Exception ex){
            // If configure or start throws, the file is closed and the codec stopped and released
            // before returning false; failures during this cleanup are only printed.
            fileOpened = false;
            if(!encoderOnly){
                n_CloseFile(writerId);
            }
            try{
                try{
                    mediaCodec.stop();
                }finally{
                    mediaCodec.release();
                    mediaCodec = null;
                }
            }catch(Exception ex2){
                ex2.printStackTrace();
            }
            ex.printStackTrace();
            Log.e(TAG, "Config MediaCodec failed: " + ex.getMessage());
            return false;
        }
        
        //start threads
        drainThread = new Thread(this);
        drainThread.start();

        Log.i(TAG, "Open file succ: " + fileName);
        return true;
    }
    
    /**
     * Only logs if no session is open. The native file is closed after the codec, and the writer
     * itself lives on until destroyWriter, so open can be called again.
     */
    public synchronized void close(){
        if(!fileOpened){
            Log.e(TAG, "File not opened!");
            return;
        }
        // Holding this object's lock, close waits for a frame being offered; fileOpened is cleared
        // first, so offer methods and the drain loop stop before the codec is released.
        fileOpened = false;
        
        try{
                synchronized (mediaCodecSyncObj) {
                try{
                    mediaCodec.stop();
                }finally{
                    mediaCodec.release();
                    mediaCodec = null;
                }
                }

                Log.i(TAG, "Close file succ");
        }catch(Exception ex){
                ex.printStackTrace();
        }
        
        if(!encoderOnly){
            n_CloseFile(writerId);
        }
        
        // Reset so the next session waits for a new start timestamp before it encodes or drains.
        videoStartTimestamp = -1;
    }
    
    public void setFrameListener(EncodedFrameListener listener){
        frameListener = listener;
    }
    
	/**
	 * Drain loop. It idles in 10 ms steps until a start timestamp exists. Then, holding
	 * mediaCodecSyncObj, it dequeues every ready output buffer without waiting and sleeps 15 ms.
	 * Any throwable is reported as encodeError(-1), and the loop continues.
	 */
	@Override
	public void run() {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean isKeyFrame = false;
            ByteBuffer spsByteBuffer = null;
            ByteBuffer ppsByteBuffer = null;
            boolean startParse = false;
            int zeroCount = 0;
            int readCount = 0;

            // Exits when the session closes or when a newer open starts another drain thread.
            while(fileOpened && Thread.currentThread() == drainThread){
                if(videoStartTimestamp < 0){
                        try {
                                Thread.sleep(10);
                        } catch (InterruptedException e) {
                                e.printStackTrace();
                        }
                        continue;
                }
                    
                synchronized (mediaCodecSyncObj) {
                        // close leaves this null after releasing the codec; the loop checks
                        // fileOpened again on its next pass.
                        if(mediaCodec == null){
                            continue;
                        }
                        
                        try{
                                    ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
                                int outputBufferIndex = -1;
                                // A zero timeout returns at once. A negative result, such as a
                                // format or buffer change notice, ends the inner loop until the
                                // next pass.
                                for (outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                                        outputBufferIndex >= 0;
                                        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)) {
                                            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                                            isKeyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

                                            // Codec config output holds SPS and PPS with start
                                            // codes. It is stored whole for prepending and also
                                            // split apart for the listener.
                                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                                spsAndpps = new byte[bufferInfo.size];
                                                outputBuffer.get(spsAndpps);
                                                Log.i(TAG, "Got config bytes: " + spsAndpps.length + " " + Arrays.toString(spsAndpps));

                                                spsByteBuffer = ByteBuffer.allocate(spsAndpps.length);
                                                ppsByteBuffer = ByteBuffer.allocate(spsAndpps.length);
                                                zeroCount = 0;
                                                readCount = 0;
                                                startParse = false;
                                                ByteBuffer parseBuffer = null;
                                                // Trace for 00 00 00 01 67 a b 00 00 00 01 68 c: the
                                                // zeros are counted, and the 01 after at least two
                                                // zeros marks a start code and clears parseBuffer.
                                                // The type byte 0x67 then selects spsByteBuffer, and
                                                // bytes are copied until the next start code. The
                                                // result is sps = 67 a b and pps = 68 c, with no
                                                // start codes.
                                                for(int i = 0; i < spsAndpps.length; i++){
                                                        if(spsAndpps[i] == 0){
                                                                zeroCount++;
                                                                continue;
                                                        }

                                                        //Parse bytes into spsByteBuffer and ppsByteBuffer. Split them.
                                                        if(spsAndpps[i] == 1
                                                                && zeroCount >= 2){
                                                                parseBuffer = null;
                                                                zeroCount = 0;
                                                                startParse = true;
                                                                continue;
                                                        }

                                                        // Zeros inside a unit that were not part of a start
                                                        // code are written back before the current byte;
                                                        // zeros at the very end of the data are dropped.
                                                        if(startParse && zeroCount > 0 && parseBuffer != null){
                                                                readCount = 0;
                                                                while(readCount < zeroCount){
                                                                        parseBuffer.put(spsAndpps[i+readCount-zeroCount]);//write zeros
                                                                        readCount++;
                                                                }
                                                                zeroCount = 0;
                                                        }else{
                                                                zeroCount = 0;
                                                        }
                                                        
                                                        // The first byte after a start code chooses the
                                                        // buffer. A unit of any other type leaves
                                                        // parseBuffer null, so its bytes are skipped.
                                                        if(startParse && parseBuffer == null){
                                                                if((spsAndpps[i] & 0x1f) == 0x7){  //sps nal type = 7;
                                                                        parseBuffer = spsByteBuffer;
                                                                }else if((spsAndpps[i] & 0x1f) == 0x8){  //pps nal type = 8;
                                                                        parseBuffer = ppsByteBuffer;
                                                                }
                                                        }
                                                        
                                                        if(startParse && parseBuffer != null){
                                                                parseBuffer.put(spsAndpps[i]);
                                                        }
                                                }
                                                
                                                // flip turns each buffer from written to readable,
                                                // so remaining gives the parsed length.
                                                spsByteBuffer.flip();
                                                ppsByteBuffer.flip();
                                                final byte[] spsByteA = new byte[spsByteBuffer.remaining()];
                                                final byte[] ppsByteA = new byte[ppsByteBuffer.remaining()];
                                                spsByteBuffer.get(spsByteA);
                                                ppsByteBuffer.get(ppsByteA);
                                                frameListener.avcParametersSetsEstablished(spsByteA, ppsByteA);
                                            }else{
                                                // Sized for the frame plus a config prefix, because
                                                // IDR and SEI frames can grow by spsAndpps.length.
                                                if(outData == null || outData.length < bufferInfo.size + spsAndpps.length){
                                                    outData = new byte[bufferInfo.size + spsAndpps.length];
                                                }
                                                
                                                int sliceHeaderSize = 0;
                                                if(spsAndpps.length > 0){
                                                	// The first five bytes are treated as a start code
                                                	// plus the unit header, so outData[4] gives the unit
                                                	// type. A frame of five bytes or fewer gets no
                                                	// prefix.
                                                	if(bufferInfo.size > 5){
                                                        outputBuffer.get(outData, 0, 5);
                                                        
                                                        int nalType = outData[4] & 0x1f; 
                                                        if(nalType == 5 || nalType == 6){
                                                        	//Prepend sps/pps in front of IDR and SEI frames
                                                        	System.arraycopy(outData, 0, outData, spsAndpps.length, 5);
                                                        	System.arraycopy(spsAndpps, 0, outData, 0, spsAndpps.length);
                                                        	sliceHeaderSize = 5 + spsAndpps.length;
                                                        	bufferInfo.size += spsAndpps.length;
                                                        }else{
                                                        	sliceHeaderSize = 5;
                                                        }
                                                	}
                                                }

                                                // Without a config, sliceHeaderSize is 0 and the
                                                // whole buffer is read in one call.
                                                if(bufferInfo.size > sliceHeaderSize){
                                                	outputBuffer.get(outData, sliceHeaderSize, bufferInfo.size - sliceHeaderSize);
                                                }

                                                // The pts is converted from microseconds to
                                                // milliseconds.
                                                frameListener.frameReceived(outData,
                                                        bufferInfo.size,
                                                    bufferInfo.presentationTimeUs / 1000L,
                                                    isKeyFrame);
                                            }
                                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                                }

                                // The sleep happens inside the lock, so a waiting close can be
                                // held back by up to one sleep before it releases the codec.
                                Thread.sleep(15);
                            } catch (Throwable e){
                                e.printStackTrace();
                                frameListener.encodeError(-1);
                            }
                }
            }
	}
    
	/**
	 * Takes separate Y, U and V planes. With per-line padding, each of the height/2 rows of U and
	 * then of V is copied width/2 bytes at a time, with the pad after each row; otherwise the
	 * planes are copied whole. If no input buffer is free right now, the frame is dropped.
	 */
	public synchronized void offerEncoder(byte[] yuv_in, byte[] yuv_u, byte[] yuv_v){
		if(!fileOpened){
			return;
		}
        
                if(videoStartTimestamp < 0){
                        return;
                }
        
            try {
                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                      
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
                if (inputBufferIndex >= 0) {
                  ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                  inputBuffer.clear();
                  
                  inputBuffer.put(yuv_in);
                  if(uvPlanePaddingSize > 0){
                  	inputBuffer.put(uvPlanePadding);
                  }
                  
                  if(uvPaddingSizePerLine > 0){
                    int xLimit = this.outputWidth / 2;
                    int yLimit = this.outputHeight / 2;

                    for(int y = 0;y < yLimit;y++){
                        inputBuffer.put(yuv_u, y * xLimit, xLimit);
                        inputBuffer.put(uvPaddingPerLine);
                    }

                    for(int y = 0;y < yLimit;y++){
                        inputBuffer.put(yuv_v, y * xLimit, xLimit);
                        inputBuffer.put(uvPaddingPerLine);
                    }
                  }else{
                      inputBuffer.put(yuv_u);
                      inputBuffer.put(yuv_v);
                  }
                  
                  // The pts is in microseconds: milliseconds since the start timestamp, multiplied
                  // by 1000.
                  long pts = (System.currentTimeMillis() - videoStartTimestamp) * 1000;
                  // The queued length is the position reached, so it includes any padding.
                  mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), pts, 0);
                }  
            } catch (Exception t) {
                t.printStackTrace();
            }    
    }
	
    /**
     * Copies an already laid-out frame unchanged, with no padding, so the caller must match the
     * codec's color format.
     */
    public synchronized void offerEncoderYUV420(byte[] quad_yuv_in){
            if(!fileOpened){
                    return;
            }
    
            if(videoStartTimestamp < 0){
                    return;
            }

        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                  
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
              ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
              inputBuffer.clear();

              inputBuffer.put(quad_yuv_in);

              long pts = (System.currentTimeMillis() - videoStartTimestamp) * 1000;
              mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), pts, 0);
            }  
        } catch (Exception t) {
            t.printStackTrace();
        }    
    }
    
    /**
     * Takes one contiguous frame: a Y plane of width*height bytes followed by width*height/2 bytes
     * of chroma. Padding is inserted as calculatePadding chose, and bytes past that size are
     * ignored.
     */
    public synchronized void offerEncoder(byte[] quad_yuv_in){
        if(!fileOpened){
            return;
        }

        if(videoStartTimestamp < 0){
                return;
        }

        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                  
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();

                if(uvPaddingSizePerLine > 0){
                    int realYPlaneSize = this.outputWidth * this.outputHeight;
                    inputBuffer.put(quad_yuv_in, 0, realYPlaneSize);
                    if(uvPlanePaddingSize > 0){
                            inputBuffer.put(uvPlanePadding);
                    }

                    int baseIdx = this.outputWidth * this.outputHeight;

                    int xLimit = this.outputWidth / 2;
                    int yLimit = this.outputHeight / 2;

                    for(int y = 0;y < yLimit;y++){
                        inputBuffer.put(quad_yuv_in, baseIdx + y * xLimit, xLimit);
                        inputBuffer.put(uvPaddingPerLine);
                    }

                    for(int y = 0;y < yLimit;y++){
                        // The second chroma plane starts xLimit * yLimit bytes after the first; at
                        // 320x240 that is 76800 + 160*120 = 96000.
                        inputBuffer.put(quad_yuv_in, baseIdx + xLimit * yLimit + y * xLimit, xLimit);
                        inputBuffer.put(uvPaddingPerLine);
                    }
                } else {
                    if(uvPlanePaddingSize > 0){
                            int realYPlaneSize = this.outputWidth * this.outputHeight;
                            inputBuffer.put(quad_yuv_in, 0, realYPlaneSize);
                            inputBuffer.put(uvPlanePadding);
                            // All chroma follows the alignment pad as one block; at 320x240 that
                            // is 38400 bytes.
                            int uvPlaneSize = this.outputWidth * this.outputHeight/2;
                            inputBuffer.put(quad_yuv_in, realYPlaneSize, uvPlaneSize);
                    } else {
                            // With no padding, exactly width*height*3/2 bytes are taken; 115200 at
                            // 320x240.
                            int realTotalPlaneSize = this.outputWidth * this.outputHeight * 3/2;
                            inputBuffer.put(quad_yuv_in, 0, realTotalPlaneSize);
                    }
                }


              long pts = (System.currentTimeMillis() - videoStartTimestamp) * 1000;
              mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), pts, 0);
            }  
        } catch (Exception t) {
            t.printStackTrace();
        }    
}

    /**
     * Packed 4:2:2 input is copied unchanged; open sizes the codec input as width*height*2 plus
     * padding when the format is YCbYCr.
     */
    public synchronized void offerEncoderYuv422(byte[] yuyv422_in) {
            if(!fileOpened){
                    return;
            }

            if(videoStartTimestamp < 0){
                    return;
            }

            try {
                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();

                int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
                if (inputBufferIndex >= 0) {
                  ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                  inputBuffer.clear();

                  inputBuffer.put(yuyv422_in);

                  long pts = (System.currentTimeMillis() - videoStartTimestamp) * 1000;
                  mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), pts, 0);
                }
            } catch (Exception t) {
                t.printStackTrace();
            }
    }

	/**
	 * Default listener: forwards the frame to the native writer unless in encoder-only mode.
	 * frameData is the drain loop's reused outData and holds this frame only for the length of
	 * this call.
	 */
	@Override
	public void frameReceived(byte[] frameData, int dataSize, long ptsMilliseconds, boolean isKeyFrame) {
		if(!encoderOnly){
                n_WriteCompressedVideoData(writerId, frameData, dataSize, ptsMilliseconds, isKeyFrame);
            }
	}

	/**
	 * Only logs the sizes; the combined config is already kept in spsAndpps for prepending.
	 */
	@Override
	public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
		Log.i(TAG, String.format("avcParametersSetsEstablished: sps=%d, pps=%d", sps.length, pps.length));
	}

	/**
	 * The drain loop calls this with -1 for any error it catches; this default only logs it.
	 */
	@Override
	public void encodeError(int exitCode) {
		Log.e(TAG, String.format("encodeError: 0x%x(%d)", exitCode, exitCode));
	}
}
