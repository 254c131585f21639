package com.lorvalio.ysmplayer;

import android.graphics.Bitmap;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;
import com.lorvalio.ysmplayer.recorder.GLSurfaceVideoRecorder;
import com.lorvalio.ysmplayer.recorder.IFlyAudioRecorder;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encapsulate the audio/video recorder engines and rtmp publisher to do the real job!
 *
 */
public abstract class AbsFlyRtmpRecorder	{
	/**
	 * Uses the runtime subclass name, so logs show the concrete recorder.
	 */
	protected final String TAG = this.getClass().getName();
	
	/**
	 * Fallback camera preview size used when the wanted preview size fails to start.
	 */
	protected static final int OPTIONAL_CAMERA_WIDTH = 640;
	protected static final int OPTIONAL_CAMERA_HEIGHT = 480;
	protected static final int OUTPUT_VIDEO_WIDTH = 320;
	protected static final int OUTPUT_VIDEO_HEIGHT = 240;
	
	protected static final int MESSAGE_RECONNECT_PUBLISHER = 0xff01;
	protected static final int MESSAGE_SNAPSHOT_ARRIVED = 0xff02;
	
	protected boolean engineRunning = false;
	protected boolean isPublisherStarted = false;
	
	/**
	 * Video recorder instance, maybe GLSurfaceVideoRecorder
	 */
	protected IFlyVideoRecorderController videoRecorder = null;
	/**
	 * Audio recorder instance
	 */
	protected IFlyAudioRecorder audioRecorder;
	/**
	 * Rtmp Publisher instance
	 */
	protected FlyRtmpPublisher2 rtmpPublisher = null;
	/**
	 * Surface view instance.
	 */
	protected SurfaceView surfaceView = null;
	/**
	 * Callback for recorder, error report, encoder ready, publish status changed, ...
	 */
	protected IFlyMediaCallback2 statusCallback;
	
	/**
	 * Defaults until setCustomPreviewResolution is called; applied when the camera changes in
	 * startPreview.
	 */
	protected int wantedCameraPreviewWidth = 320;
	protected int wantedCameraPreviewHeight = 240;
	
	protected int currentCameraId = -1;
	
	/**
	 * Max video FPS
	 */
	protected int videoFps = 24;
	/**
	 * Screen rotation relative to it's "natural" orientation (typically portrait)
	 */
	protected int screenRotation = 0;
	/**
	 * Use simulated video capture rotation instead the real screen rotation, for example, set
	 * always device portrait.
	 */
	protected boolean useSimulatedScreenRotation = false;
	protected int simulatedScreenRotation = 0;
	/**
	 * Bandwidth for video encode, bit rate
	 */
	protected int bandwidth = 300000;
	protected boolean useHardwareEncodeOnVideo = true;
	protected boolean useHardwareEncodeOnAudio = false;
	protected boolean useAudioOnlyMode = false;
	/**
	 * Save audio to a separate file
	 */
	protected boolean saveAudioToSeparateFile = false;
	/**
	 * Use wild screen mode in portrait.
	 */
	protected boolean wildScreenModePortrait = false;
	/**
	 * Scale video output resolution to half.
	 */
	protected boolean scaleOutputSizeToHalf = false;
	protected boolean cropOutputImage = false;
	/**
	 * Don't mirror video in case of front camera recording
	 */
	protected boolean doNotMirrorFrontCamera = false;
	protected boolean audioMute = false;
	protected boolean videoMute = false;
	protected boolean savingFilePaused = false;
	
	protected boolean enableMicEcho = false;
	/**
	 * Use opengl es to do video filter
	 */
	protected boolean enableGPUFilter = false;
	
	protected boolean isReconnectNeed;
	protected int audioSampleRate = 44100;
	protected int audioBitrate = 64000;
	protected int channelNumber = 1;
	protected boolean useFixedOutputVideoSize = false;
	protected int fixedOutputVideoWidth = 0;
	protected int fixedOutputVideoHeight = 0;
	protected String rtmpUrl = null;
	protected ByteBuffer snapshotImage = null;
	protected YuvImage snapshotYuvImage = null;
	protected int snapshotImageWidth = 0;
	protected int snapshotImageHeight = 0;
	protected int snapshotCameraRotation;
	protected int snapshotImageCropRight;
	protected int snapshotImageCropBottom;
	protected Handler messageHandler = null;
	protected Bitmap maskBitmap;
	/**
	 * Passed to the audio recorder through setUseDoubleRecBuffer; 2 means double buffering.
	 */
	protected int recBufferCount = 2;			// Audio recorder with double buffer by default

	/**
	 * Set media status callback instance, for asynchronous status and error report.
	 */
	public void setStatusCallback(IFlyMediaCallback2 cb) {
		statusCallback = cb;
	}
	
	public void setSnapshotListener(IFlySnapshotListener listener) {
		snapshotListener = listener;
	}
	/**
	 * @param isAutoReconnect true for auto re-publish if needs.
	 */
	public void setAutoReconnect(boolean isAutoReconnect) {
		isReconnectNeed = isAutoReconnect;
	}
	/**
	 * Use bigger recording buffer; also applied to an existing audio recorder.
	 * @param bufferCounter count of recording buffer
	 */
	public void setUseBigRecBuffer(int bufferCounter) {
		recBufferCount = bufferCounter;
		// Also pushed to an audio recorder that already exists; otherwise only stored.
		if (audioRecorder != null) {
			audioRecorder.setUseDoubleRecBuffer(recBufferCount);
		}
	}
	public void setEnableMicEcho(boolean echoStatus) {
		enableMicEcho = echoStatus;
		if (audioRecorder != null) {
			audioRecorder.enableMicEcho(echoStatus);
		}
	}
	/**
	 * Set expected output (video frame) width/height size, i.e. set it before frame compress for streaming at app-level!
	 */
	public void setUseFixedOutputVideoSize(boolean sizeFixed, int width, int height) {
		useFixedOutputVideoSize = sizeFixed;
		fixedOutputVideoWidth = width;
		fixedOutputVideoHeight = height;
	}
	/**
	 * Set before startPreview or startEngine to use customized settings
	 */
	public void setCustomPreviewResolution(int expectedPreviewWidth, int expectedPreviewHeight, int bitRate, int expectedFPS) {
		wantedCameraPreviewWidth = expectedPreviewWidth;
		wantedCameraPreviewHeight = expectedPreviewHeight;
		bandwidth = bitRate;
		videoFps = expectedFPS;
	}
	public void setWildScreenPortraitMode(boolean isWildScreenMode) {
		wildScreenModePortrait = isWildScreenMode;
	}
	public void setScaleOutputSizeToHalf(boolean isScaleToHalf) {
		scaleOutputSizeToHalf = isScaleToHalf;
	}
	public void setDoNotMirrorFrontCamera(boolean doNotMirror) {
		doNotMirrorFrontCamera = doNotMirror;
		
	}
	public void setCropOutputImage(boolean isNeedCrop) {
		cropOutputImage = isNeedCrop;
	}
	/**
	 * Set before startPreview!
	 */
	public void setAudioRecorderSampleRate(int frequency) {
		audioSampleRate = frequency;
	}
	/**
	 * Set before startPreview!
	 */
	public void setAudioBitrate(int rate) {
		audioBitrate = rate;
	}
	/**
	 * Set before startPreview!
	 */
	public void setChannelNumber(int nr) {
		channelNumber = nr;
	}
	public void setRecorderVolume(int level) {
		audioRecorder.setVolume(level);
	}
	/**
	 * Set before startPreview or startEngine.
	 */
	public void setScreenRotation(int newRotation) {
		screenRotation = newRotation;
		// A recorder that already exists gets the new rotation at once; otherwise the value is
		// only stored.
		if (videoRecorder != null) {
			videoRecorder.setScreenRotation(newRotation);
		}
	}
	/**
	 * Set before startEngine
	 */
	public void setSimulatedScreenRotation(boolean simulated, int rotate) {
		useSimulatedScreenRotation = simulated;
		simulatedScreenRotation = rotate;
		if (videoRecorder != null) {
			videoRecorder.setSimulatedScreenRotation(simulated, rotate);
		}
		
	}
	/**
	 * Set before startEngine
	 */
	public void setHardwareEncodeOnVideo(boolean enable) {
		Log.w(TAG, "Video hardware encode: " + enable);
		useHardwareEncodeOnVideo = enable;
	}
	/**
	 * Set before startEngine
	 */
	public void setHardwareEncodeOnAudio(boolean enable) {
		Log.w(TAG, "Audio Hardware encode: " + enable);
		useHardwareEncodeOnAudio = enable;
	}
	/**
	 * Set before startEngine
	 */
	public void setAudioOnly(boolean enable) {
		Log.w(TAG, "Set audio only: " + enable);
		useAudioOnlyMode = enable;
	}

	public boolean isAudioOnlyMode() {
		return useAudioOnlyMode;
	}
	
	/**
	 * Set before startEngine
	 */
	public void setSaveAudioToSeparateFile(boolean enable) {
		Log.w(TAG, "Set save audio to separate file: " + enable);
		saveAudioToSeparateFile = enable;
	}

	public void muteAudio(boolean enable) {
		audioMute = enable;
		rtmpPublisher.muteAudio(enable);
	}
	public void muteVideo(boolean enable) {
		videoMute = enable;
		rtmpPublisher.muteVideo(enable);
	}	
	public boolean isVideoMute() {
		return videoMute;
	}
	public boolean isAudioMute() {
		return audioMute;
	}
	
	/**
	 * Destroy object and make it released, release all system resources. Call when
	 * component won't be used anymore!
	 */
	public void destroy() {
		if (rtmpPublisher != null) {
			rtmpPublisher.destroyPublisher();
			rtmpPublisher = null;
		}
		if (videoRecorder != null) {
			videoRecorder.destroyVideoRecorder();
			videoRecorder = null;
		}
		if (audioRecorder != null) {
			audioRecorder.destroy();
			audioRecorder = null;
		}
		// Once the handler is null, snapshots, reconnects and software-encoder readiness are no
		// longer posted.
		if (messageHandler != null) {
			messageHandler = null;
		}
		maskBitmap = null;
		snapshotListener = null;
		statusCallback = null;
		snapshotImage = null;
		snapshotYuvImage = null;
		audioRecorder = null;
	}
	/**
	 * Init specific recorder for video record.
	 */
	public abstract boolean initRecorder(int cameraId);		

	/**
	 * Video is on whenever audio-only mode is off.
	 */
	protected boolean isVideoEnabled() {
		return !(useAudioOnlyMode);
	}

	public boolean isEngineRunning() {
		return engineRunning;
	}
	/**
	 * Start audio/video recording. After started call startPublish to start streaming
	 * and startSaveToFile to do mp4 recording at meantime.
	 */
	public boolean startEngine(){
		Log.i(TAG, "Call startEngine.");
		if (engineRunning)
			return true;
		
		// The flag is raised before any work, so a second call during start returns true at once;
		// every failure path below lowers it again before returning false.
		engineRunning = true;
		// With no camera chosen yet, camera 0 is used; startPreview records it, applying the wanted
		// resolution to it.
		if (isVideoEnabled()) {
			if (!startPreview(currentCameraId < 0 ? 0 : currentCameraId)) {
				engineRunning = false;
				return false;
			}
		}
		// Init audio/video codec, according to current camera parameters!
		if (isVideoEnabled() && videoRecorder != null) {
			// The publisher's video codec size comes from the recorder's actual output frame size,
			// so preview must already be running. Audio-only mode passes 0x0.
			rtmpPublisher.setCodecInfo(-1, channelNumber, videoRecorder.getOutputFrameWidth(), videoRecorder.getOutputFrameHeight(), -1, -1);
		}
		else {
			rtmpPublisher.setCodecInfo(-1, channelNumber, 0, 0, -1, -1);	
		}
		// The audio codec is initialized before either recorder starts capturing; on its failure
		// only the preview needs undoing.
		if (rtmpPublisher.initAudioCodec() != 0) {
			Log.e(TAG, "initAudioCodec failed!");
			stopPreview();
			engineRunning = false;
			return false;
		}
		if (isVideoEnabled() && videoRecorder != null) {
			if (!videoRecorder.startRecording()) {
				Log.e(TAG, "videoRecorder.startRecording failed!");
				stopPreview();
				rtmpPublisher.uninitCodecs();
				engineRunning = false;
				return false;
			}
		}
		// stopEngine is called while engineRunning is still true, so it does the full teardown
		// (publish, file, video, audio, codecs) instead of returning early; the flag is cleared
		// afterwards.
		if (!audioRecorder.startRecording()) {
			Log.e(TAG, "audioRecorder.startRecording failed!");
			stopEngine();
			engineRunning = false;
			return false;
		}
        /*
         * handle hardware or software encode mode
         */
        if (!isVideoEnabled() || (videoRecorder == null) || !useHardwareEncodeOnVideo) {
        	// Software encode, send message to prepare encoder ready.
        	notifySoftwareEncoderReady();
        }
		return true;
	}
	/**
	 * Stop audio/video recording
	 */
	public void stopEngine(){
		Log.i(TAG, "Call stopEngine.");
		if (!engineRunning)
			return;
		engineRunning = false;
		stopPublish();
		stopSaveToFile();
		// Video recorder parts are touched only in video mode, as in startEngine; audio and codecs
		// are always torn down.
		if (isVideoEnabled() && videoRecorder != null) {
			videoRecorder.stopPreview();
			videoRecorder.stopRecording();
		}
		audioRecorder.stopRecording();
		rtmpPublisher.uninitCodecs();
	}
	/**
	 * @return camera in use by local recorder!
	 */
	public int getCameraId() {
		// Reports the recorder's own camera id, which may differ from currentCameraId; -1 when
		// there is no recorder.
		return videoRecorder != null ? videoRecorder.getCameraId() : -1;
	}
	/**
	 * Start YUV image preview, before startEngine!
	 */
	public boolean startPreview(int cameraId){
		if (!isVideoEnabled() || videoRecorder == null) {
			return false;
		}
		
		// The wanted resolution is reapplied only when the camera id changes; restarting the same
		// camera keeps whatever resolution the recorder last had, including the fallback below.
		if (currentCameraId != cameraId) {
			// Camera changed, reset expected preview size
			videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight, cropOutputImage, wildScreenModePortrait);
		}
		// Recorded before the preview attempt, so the id stays updated even when preview fails.
		currentCameraId = cameraId;
		if (!videoRecorder.startPreview(cameraId)) {
			Log.w(TAG, "startPreview failed: " + cameraId);
			// Retry with optional preview size at 640x480
			videoRecorder.setCameraResolution(OPTIONAL_CAMERA_WIDTH, OPTIONAL_CAMERA_HEIGHT, cropOutputImage, wildScreenModePortrait);
			if (videoRecorder.startPreview(cameraId)) {
				Log.w(TAG, "startPreview optional: " + cameraId);
				return true;
			}
			else {
				Log.w(TAG, "startPreview failed again: " + cameraId);
				return false;
			}
		}
		Log.i(TAG, "startPreview: " + cameraId);
		return true;
	} 
	/**
	 * Stop YUV image preview
	 */
	public void stopPreview(){
		if (isVideoEnabled() && videoRecorder != null) {
			videoRecorder.stopPreview();
		}
	}
	/**
	 * Start RTMP audio/video stream publish. Before it is necessary to call startEngine to start media recorder!
	 * @param url publish url.
	 */
	public boolean startPublish(String url){
		if(url==null)
		{
			Log.e(TAG, "start failed: null rtmp url!");
			return false;
		}
		// A non-null rtmpUrl marks a publish in progress, so only one publish can run at a time
		// until stopPublish clears it.
		if(rtmpUrl!=null)
		{
			Log.e(TAG, "publish running: " + rtmpUrl);
			return false;
		}
		// Reset so that errors before the publisher confirms start are treated as connect
		// failures.
		isPublisherStarted = false;
		rtmpUrl = url;
		if (!rtmpPublisher.startPublish(url)) {
			// Clears rtmpUrl again so a later startPublish is not refused as already running.
			stopPublish();
			return false;
		}
		return true;
	}
	/**
	 * Stop publish.
	 */
	public boolean stopPublish(){		
		// Clearing the URL first means both the reconnect scheduler and the delayed reconnect
		// handler see no publish and do nothing.
		rtmpUrl = null;		// Avoid reconnect

		rtmpPublisher.stopPublish();
		
		return true;
	}
	public boolean isPublishRunning() {
		return (rtmpUrl != null);
	}
	/**
	 * Call this method to do local-save while streaming.
	 * @param fileFullPath mp4 file full-path to save video.
	 * @return true if success started.
	 */
	public boolean startSaveToFile(String fileFullPath){
		savingFilePaused = false;
		return  rtmpPublisher.startSaveToFile(fileFullPath);
	}
	/**
	 * Stop save to mp4 file locally
	 */
	public void stopSaveToFile(){
		rtmpPublisher.stopSaveToFile();
	}
	public boolean isSavingToFile() {
		return rtmpPublisher.isSavingToFile();
	}
	/**
	 * Pause save to mp4 file locally
	 */
	public boolean pauseSaveToFile(){
		savingFilePaused = true;
		if (isVideoEnabled() && videoRecorder != null) {
			videoRecorder.pause();
		}
		return  rtmpPublisher.pause();
	}
	/**
	 * Resume save to mp4 file locally
	 */
	public boolean resumeSaveToFile(){
		savingFilePaused = false;
		// The resume time is passed so the recorder can account for the paused interval.
		if (isVideoEnabled() && videoRecorder != null) {
			videoRecorder.resume(System.currentTimeMillis());
		}
		return  rtmpPublisher.resume();
	}
	public boolean isSaveToFilePaused() {
		return savingFilePaused;
	}
	/**
	 * Request screen shot(of preview image), result will be asynchronously returned by callback.
	 */
	public void takeSnapshot(){
		if (isVideoEnabled() && videoRecorder != null) {
			videoRecorder.takeSnapshot();
		}
	}
	/**
	 * @return Real video FPS in use.
	 */
	public int getVideoFps() {
		return rtmpPublisher.getVideoFps();
	}
	/**
	 * @return total bitrate(bandwidth) in use.
	 */
	public double getBW() {
		return rtmpPublisher.getBW();
	}
	/**
	 * Get supported camera-color-effect list, null if no video recorder is available!
	 */
	public List<String> getSupportedColorEffects() {
		// Null both in audio-only mode and when no video recorder exists.
		return isVideoEnabled() && videoRecorder != null ? videoRecorder.getSupportedColorEffects() : null;
	}
	/**
	 * Set color effect of camera
	 */
	public void setColorEffect(String effect) {
		if (isVideoEnabled() && videoRecorder != null) {
			videoRecorder.setColorEffect(effect);
		}
	}
	private boolean doReconnectIfNeed() {
		// A retry needs auto-reconnect on, a running engine, a live publish URL and a handler; it
		// fires MESSAGE_RECONNECT_PUBLISHER after 3000 ms.
		if (isReconnectNeed && engineRunning && rtmpUrl != null && messageHandler != null) {
			messageHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_PUBLISHER, 3000);
			return true;
		}
		return false;
	}
	private void notifySoftwareEncoderReady() {
		if (messageHandler != null) {
    		FlyMediaStatusMessage mediaMsg = new FlyMediaStatusMessage(3);
    		// Encoder ready
    		mediaMsg.setMessageType(7);
    		mediaMsg.setIntValue(0);
			Message m = messageHandler.obtainMessage();
			m.obj = mediaMsg;
			messageHandler.sendMessage(m);
		}
	}
	protected IFlySnapshotListener snapshotListener;
	/**
	 * Returns true only for FlyMediaStatusMessage objects; reconnect and snapshot messages are
	 * processed but still return false.
	 */
	public boolean handleMessage(Message msg) {
		boolean isHandled = false;
		if (msg.obj instanceof FlyMediaStatusMessage) {
			isHandled = true;
			Log.i(TAG, msg.obj.toString());
			FlyMediaStatusMessage mediaMsg = (FlyMediaStatusMessage)msg.obj;
			// Sender ids: 3 is the encoder/publisher, 2 the audio recorder, 1 the video recorder.
			// Only type 3 (error) is forwarded from the recorders.
			if (mediaMsg.getSenderId() == 3) {
				// Message from encoder/publisher
				switch (mediaMsg.getMessageType()) {
				// Only acted on while the engine runs, so a readiness message arriving after
				// stopEngine is ignored. A video codec failure stops publishing and engineReady is
				// not reported.
				case 7:
	            	if (engineRunning) {
	            		Log.i(TAG, "encoder ready!");
	            		// Init for video codec
	            		if (isVideoEnabled() && (rtmpPublisher.initVideoCodec() != 0)) {
	            			Log.e(TAG, "initVideoCodec failed!");
	            			stopPublish();
	            		}
	            		else {
	            			if (statusCallback != null) {
	            				statusCallback.engineReady();
	            			}
	            		}
	            	}
					break;
				case 1:
	            	isPublisherStarted = true;
            		if (statusCallback != null) {
            			statusCallback.publishStart();
            		}
					break;
				case 3:
	            	// An error before the publisher has reported start (type 1) is treated as a
	            	// failed connect and may schedule a retry; the error is forwarded to the
	            	// callback either way.
	            	if (!isPublisherStarted) {
	            		// Reconnect
	            		doReconnectIfNeed();
	            	}
            		if (statusCallback != null) {
            			statusCallback.publishError(mediaMsg.getIntValue(), mediaMsg.getStrValue());
            		}
					break;
				case 2:
	            	isPublisherStarted = false;
	            	// After a stop, a scheduled reconnect keeps rtmpUrl set and suppresses
	            	// publishStop. Only when no retry is scheduled is publishing cleared and
	            	// reported stopped.
	            	if (!doReconnectIfNeed()) {
	            		Log.i(TAG, "publisher stopped!");
	            		stopPublish();
	            		if (statusCallback != null) {
	            			statusCallback.publishStop();
	            		}
	            	}
					break;
				default:
					Log.e(TAG, "Message not implemented: " + mediaMsg.getMessageType());
					break;
				}
			}
			else if (mediaMsg.getSenderId() == 2) {
				// Message from audio recorder
				switch (mediaMsg.getMessageType()) {
				case 3:
            		if (statusCallback != null) {
            			statusCallback.publishError(mediaMsg.getIntValue(), mediaMsg.getStrValue());
            		}
					break;
				default:
					Log.i(TAG, "Audio recorder message not handled: " + mediaMsg.getMessageType());
					break;
				}
			}
			else if (mediaMsg.getSenderId() == 1) {
				// Message from video recorder
				switch (mediaMsg.getMessageType()) {
				case 3:
            		if (statusCallback != null) {
            			statusCallback.publishError(mediaMsg.getIntValue(), mediaMsg.getStrValue());
            		}
					break;
				default:
					Log.i(TAG, "Video recorder message not handled: " + mediaMsg.getMessageType());
					break;
				}			
			}
		}
		else if (msg.what == MESSAGE_RECONNECT_PUBLISHER) {
			// Checked again when the delayed message fires, because stopPublish may have cleared
			// rtmpUrl during the delay.
			if (isReconnectNeed && rtmpUrl != null) {
				Log.w(TAG, "publisher reconnect to " + rtmpUrl);
				rtmpPublisher.startPublish(rtmpUrl);
			}
		}
		else if (msg.what == MESSAGE_SNAPSHOT_ARRIVED) {
    		// If both snapshot fields were somehow set, the ByteBuffer form wins; the
    		// onImageArrived methods clear the other field so only one is set.
    		if (snapshotListener != null) {
    			if (snapshotImage != null) {
    				snapshotListener.onImageArrived(snapshotImage, snapshotImageWidth, snapshotImageHeight);
    			}
    			else if (snapshotYuvImage != null) {
    				snapshotListener.onImageArrived(snapshotYuvImage, snapshotCameraRotation, snapshotImageCropRight, snapshotImageCropBottom);
    			}
    		}
		}
		else {
			Log.e(TAG, "Unknown message received!");
		}
		return isHandled;
	}
	/**
	 * Only the latest snapshot is kept and is delivered later on the handler's thread. Without a
	 * handler, the image is dropped.
	 */
	public void onImageArrived(YuvImage image, int rotation, int cropRight, int cropBottom) {
		if (image != null && messageHandler != null) {
			snapshotImage = null;
			snapshotYuvImage = image;
			snapshotCameraRotation = rotation;
			snapshotImageCropRight = cropRight;
			snapshotImageCropBottom = cropBottom;
			messageHandler.sendEmptyMessage(MESSAGE_SNAPSHOT_ARRIVED);
		}
	}
	/**
	 * Same as the YuvImage form; width and height describe the buffer passed to the listener.
	 */
	public void onImageArrived(ByteBuffer image, int width, int height) {
		if (image != null && messageHandler != null) {
			snapshotYuvImage = null;
			snapshotImage = image;
			snapshotImageWidth = width;
			snapshotImageHeight = height;
			messageHandler.sendEmptyMessage(MESSAGE_SNAPSHOT_ARRIVED);
		}
	}

	public void enableSoftwareFilter(boolean enable) {
		enableGPUFilter = enable;
	}
	public void setMaskBitmap(Bitmap bmp) {
		// The mask reaches only a GLSurfaceVideoRecorder, but it is stored in every case.
		if (videoRecorder instanceof GLSurfaceVideoRecorder) {
			((GLSurfaceVideoRecorder)videoRecorder).setMaskBitmap(bmp);
		}
		maskBitmap = bmp;
	}
}
