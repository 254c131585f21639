/*
 * A recorder that draws the camera through a GLSurfaceView. initRecorder configures the publisher
 * and audio recorder, then builds a GLSurfaceVideoRecorder for the view.
 */
package com.lorvalio.ysmplayer;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;
import com.lorvalio.ysmplayer.recorder.GLSurfaceVideoRecorder;
import com.lorvalio.ysmplayer.recorder.IFlyAudioRecorder;

/**
 * Recorder on a GLSurfaceView: the camera texture is drawn and encoded through
 * GLSurfaceVideoRecorder.
 */
public class FlyRtmpRecorder3 extends AbsFlyRtmpRecorder implements Handler.Callback, IFlySnapshotListener {

	public FlyRtmpRecorder3(GLSurfaceView view, IFlyMediaCallback2 callback) {
		surfaceView = view;
		statusCallback = callback;
		messageHandler = new Handler(Looper.getMainLooper(), this);
		rtmpPublisher = new FlyRtmpPublisher2(messageHandler);
	}

	@Override
	public boolean initRecorder(int cameraId) {
		Log.i(TAG, "initRecorder: " + cameraId);
		rtmpPublisher.setCodecInfo(audioSampleRate, channelNumber, -1, -1, videoFps, bandwidth);
		rtmpPublisher.setAudioBitrate(audioBitrate);
		rtmpPublisher.setUseHardwareAudioEncoder(useHardwareEncodeOnAudio);
		audioRecorder = new IFlyAudioRecorder(messageHandler, rtmpPublisher, audioSampleRate, channelNumber);
		audioRecorder.setUseDoubleRecBuffer(recBufferCount);
		audioRecorder.enableMicEcho(enableMicEcho);
		if (!isVideoEnabled()) {
			return true;
		}
		// The cast relies on the constructor having stored a GLSurfaceView.
		GLSurfaceVideoRecorder recorder = new GLSurfaceVideoRecorder(messageHandler, rtmpPublisher, (GLSurfaceView) surfaceView);
		recorder.setContent(surfaceView.getContext());
		recorder.setUseFixedOutputVideoSize(useFixedOutputVideoSize, fixedOutputVideoWidth, fixedOutputVideoHeight);
		recorder.setSnapshotListener(this);
		// videoRecorder is assigned before initialization, so it holds the recorder even when
		// initialization fails.
		videoRecorder = recorder;
		if (!recorder.initVideoRecorder(screenRotation)) {
			return false;
		}
		// The mask bitmap, fps and bandwidth are set only after initVideoRecorder succeeds.
		recorder.setMaskBitmap(maskBitmap);
		recorder.setCameraFps(videoFps);
		recorder.setBandwidth(bandwidth);
		return true;
	}
}
