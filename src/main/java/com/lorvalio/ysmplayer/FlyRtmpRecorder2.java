/*
 * Streams camera video and microphone audio through FlyRtmpPublisher2, with the camera previewing
 * onto a SurfaceView. The constructor builds a main-thread handler and the publisher. initRecorder
 * then configures the publisher, creates the IFlyAudioRecorder and, only when video is enabled, a
 * CameraPreviewRecorder. In that recorder, startPreview must succeed before startRecording,
 * because the camera it opens and the preview size it fixes size the encoder and the frame buffer.
 * Each preview frame is reordered into the encoder's color layout and offered to AvcEncoder. The
 * encoded frames and parameter sets go to the publisher, and encoder errors go to the handler.
 */
package com.lorvalio.ysmplayer;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.AvcEncoder;
import com.lorvalio.ysmplayer.recorder.EncodedFrameListener;
import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;
import com.lorvalio.ysmplayer.recorder.IFlyAudioRecorder;
import com.lorvalio.ysmplayer.recorder.IFlyMediaCompressedDataReceiver;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.util.List;

/**
 * Recorder on a plain SurfaceView: the camera previews on the view and its preview frames are
 * encoded by AvcEncoder.
 */
public class FlyRtmpRecorder2 extends AbsFlyRtmpRecorder implements Handler.Callback, IFlySnapshotListener {

	public FlyRtmpRecorder2(SurfaceView view, IFlyMediaCallback2 callback) {
		surfaceView = view;
		statusCallback = callback;
		// Status messages posted to this handler are delivered on the main thread to this object
		// as its Handler.Callback.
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
		// When video is off, the recorder is audio only and no video recorder is created.
		if (!isVideoEnabled()) {
			return true;
		}
		videoRecorder = new CameraPreviewRecorder(messageHandler, rtmpPublisher, surfaceView);
		videoRecorder.setCameraFps(videoFps);
		videoRecorder.setBandwidth(bandwidth);
		videoRecorder.setSnapshotListener(this);
		videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
		// This returns true only when a SurfaceView was given.
		return videoRecorder.initVideoRecorder(screenRotation);
	}

	/**
	 * Camera preview on the SurfaceView's holder; NV21 preview frames go to AvcEncoder, whose H.264
	 * output goes to the receiver.
	 */
	static class CameraPreviewRecorder implements IFlyVideoRecorderController, Camera.PreviewCallback, EncodedFrameListener {
		private static final String TAG = CameraPreviewRecorder.class.getName();
		private final Handler messageHandler;
		private final IFlyMediaCompressedDataReceiver receiver;
		private SurfaceView surfaceView;
		private Camera camera;
		/**
		 * The value -1 means no camera has been opened yet.
		 */
		private int cameraId = -1;
		/**
		 * A width and height of 0 let the camera keep its own preview size. startPreview
		 * overwrites both with the size the camera reports.
		 */
		private int width = 0;
		private int height = 0;
		/**
		 * These defaults apply until setCameraFps or setBandwidth is called. The fps is read only
		 * when startRecording builds an encoder.
		 */
		private int fps = 15;
		private int bitrate = 300000;
		private int screenRotation = 0;
		private int cameraRotation = 0;
		private AvcEncoder encoder;
		/**
		 * This buffer holds one frame in the encoder's layout. startRecording sizes it, and every
		 * preview frame reuses it.
		 */
		private byte[] frame;
		/**
		 * The field is volatile because pause and resume write it on the caller's thread, while
		 * the preview callback reads it.
		 */
		private volatile boolean paused = false;
		/**
		 * The encoder's start timestamp is set once per recording, at the first frame that is
		 * accepted.
		 */
		private boolean startTimeSet = false;
		private boolean requestSnapshot = false;
		private IFlySnapshotListener snapshotListener;

		CameraPreviewRecorder(Handler messageHandler, IFlyMediaCompressedDataReceiver receiver, SurfaceView view) {
			this.messageHandler = messageHandler;
			this.receiver = receiver;
			this.surfaceView = view;
		}

		@Override
		public boolean initVideoRecorder(int rotation) {
			screenRotation = rotation;
			return surfaceView != null;
		}

		@Override
		public void destroyVideoRecorder() {
			// The preview stops first, so no more frames are fed to the encoder while it closes.
			stopPreview();
			stopRecording();
			surfaceView = null;
		}

		@Override
		public void setCameraResolution(int width, int height, boolean gles, boolean wild) {
			this.width = width;
			this.height = height;
		}

		@Override
		public void setBandwidth(int target) {
			bitrate = target;
			if (encoder != null) {
				// The new bitrate reaches a running encoder immediately. Otherwise it waits for
				// the next startRecording.
				encoder.setBitrate(target);
			}
		}

		@Override
		public void setCameraFps(int target) {
			fps = target;
		}

		@Override
		public void setScreenRotation(int orientation) {
			screenRotation = orientation;
		}

		@Override
		public void setSimulatedScreenRotation(boolean simulateRotation, int rotation) {
			// The stored rotation is replaced only when simulation is on.
			if (simulateRotation) {
				screenRotation = rotation;
			}
		}

		@Override
		public boolean startPreview(int camIndex) {
			if (surfaceView == null) {
				return false;
			}
			try {
				// The camera is reopened only when none is open or a different index is asked for.
				if (camera == null || camIndex != cameraId) {
					stopPreview();
					camera = Camera.open(camIndex);
					cameraId = camIndex;
				}
				Camera.Parameters params = camera.getParameters();
				// The requested size is applied only when both dimensions were set.
				if (width > 0 && height > 0) {
					params.setPreviewSize(width, height);
				}
				params.setPreviewFormat(ImageFormat.NV21);
				camera.setParameters(params);
				// width and height take the size the camera actually reports, so the frame buffer
				// and encoder match the frames that arrive.
				Camera.Size size = camera.getParameters().getPreviewSize();
				width = size.width;
				height = size.height;
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(camIndex, info);
				// screenRotation counts quarter turns, and adding 360 keeps the result
				// non-negative. For example, orientation 90 at rotation 0 gives 90, and
				// orientation 0 at rotation 3 gives (0 - 270 + 360) % 360 = 90.
				cameraRotation = (info.orientation - screenRotation * 90 + 360) % 360;
				camera.setDisplayOrientation(cameraRotation);
				camera.setPreviewDisplay(surfaceView.getHolder());
				camera.setPreviewCallback(this);
				camera.startPreview();
			} catch (Exception e) {
				Log.e(TAG, "startPreview failed: " + e.getMessage());
				stopPreview();
				return false;
			}
			return true;
		}

		@Override
		public void stopPreview() {
			if (camera != null) {
				// The callback is cleared before stopping and releasing, so no frame arrives for a
				// released camera.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}

		@Override
		public boolean startRecording() {
			// Recording needs an open camera, because the encoder takes the width and height that
			// startPreview fixed.
			if (camera == null) {
				return false;
			}
			// Any encoder already running is closed and replaced.
			stopRecording();
			AvcEncoder avc = new AvcEncoder();
			if (!avc.initWriter(width, height, fps, true)) {
				return false;
			}
			avc.setBitrate(bitrate);
			avc.setFrameListener(this);
			if (!avc.open(null)) {
				return false;
			}
			// An NV21 or YUV 4:2:0 frame is the luma bytes plus half as many chroma bytes. For
			// example, 640x480 gives 307200 + 153600 = 460800 bytes.
			frame = new byte[width * height * 3 / 2];
			startTimeSet = false;
			// The field is set last, so onPreviewFrame only sees an encoder that is fully set up.
			encoder = avc;
			return true;
		}

		@Override
		public void stopRecording() {
			if (encoder != null) {
				AvcEncoder avc = encoder;
				// The field is cleared before close, so frames that come later see no encoder.
				encoder = null;
				avc.close();
			}
		}

		@Override
		public void pause() {
			paused = true;
		}

		@Override
		public void resume(long resumeTimeMs) {
			paused = false;
		}

		@Override
		public int getCameraMaxZoom() {
			// The result is 0 when no camera is open or the camera has no zoom.
			return camera != null && camera.getParameters().isZoomSupported() ? camera.getParameters().getMaxZoom() : 0;
		}

		@Override
		public void setCameraZoom(int target) {
			// With no camera, the maximum is 0, so every target fails this check and the camera is
			// never touched.
			if (target > 0 && target <= getCameraMaxZoom()) {
				Camera.Parameters params = camera.getParameters();
				params.setZoom(target);
				camera.setParameters(params);
			}
		}

		@Override
		public List<String> getSupportedColorEffects() {
			// The result is null when no camera is open.
			return camera != null ? camera.getParameters().getSupportedColorEffects() : null;
		}

		@Override
		public void setColorEffect(String effect) {
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				params.setColorEffect(effect);
				camera.setParameters(params);
			}
		}

		@Override
		public int getCameraId() {
			return cameraId;
		}

		@Override
		public int getOutputFrameWidth() {
			return width;
		}

		@Override
		public int getOutputFrameHeight() {
			return height;
		}

		@Override
		public void setSnapshotListener(IFlySnapshotListener listener) {
			snapshotListener = listener;
		}

		@Override
		public void takeSnapshot() {
			// A snapshot is only requested while a camera is open. The next preview frame serves
			// it.
			requestSnapshot = camera != null;
		}

		@Override
		public void setTestMode(int mode) {
			Log.w(TAG, "setTestMode not implemented!");
		}

		@Override
		public void setScaleOutputSizeToHalf(boolean scale) {
			Log.w(TAG, "setScaleOutputSizeToHalf not implemented!");
		}

		@Override
		public void setNotMirrorFrontCamera(boolean notMirror) {
			Log.w(TAG, "setNotMirrorFrontCamera not implemented!");
		}

		@Override
		public void setWrongUVColor(boolean wrongUVColor) {
			Log.w(TAG, "setWrongUVColor not implemented!");
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// The snapshot is taken from the raw NV21 data before the recording checks, so it
			// works even while not recording.
			if (requestSnapshot) {
				requestSnapshot = false;
				if (snapshotListener != null) {
					snapshotListener.onImageArrived(new YuvImage(data, ImageFormat.NV21, width, height, null), cameraRotation, 0, 0);
				}
			}
			// The encoder field is read once, so the checks and the offer use the same encoder.
			AvcEncoder avc = encoder;
			// A frame is dropped when not recording, when paused, when it is smaller than the
			// buffer, or when the receiver is not ready or has no video start time yet.
			if (avc == null || paused || data.length < frame.length
					|| !receiver.canReceiveVideoData() || receiver.getVideoStartTime() <= 0) {
				return;
			}
			if (!startTimeSet) {
				// The encoder's start time comes from the receiver's video start time.
				avc.setStartTimestamp(receiver.getVideoStartTime());
				startTimeSet = true;
			}
			toEncoderFormat(data, avc);
			avc.offerEncoder(frame);
		}

		/**
		 * NV21 (Y, then V/U pairs) to the encoder's layout: NV12 pairs for semi-planar (as is when
		 * the encoder swaps the planes), Y/U/V planes for planar.
		 */
		private void toEncoderFormat(byte[] nv21, AvcEncoder avc) {
			// For example, 640x480 gives ySize 307200 and quarter 76800 chroma pairs.
			int ySize = width * height;
			int quarter = ySize / 4;
			System.arraycopy(nv21, 0, frame, 0, ySize);
			boolean planar = avc.getColorFormat() == CodecCapabilities.COLOR_FormatYUV420Planar;
			// NV21 stores each chroma pair as V then U. Planar output puts U at ySize and V at
			// ySize+quarter. Semi-planar NV12 output stores U then V, unless the encoder asks for
			// the planes swapped.
			for (int i = 0; i < quarter; i++) {
				byte v = nv21[ySize + 2 * i];
				byte u = nv21[ySize + 2 * i + 1];
				if (planar) {
					frame[ySize + i] = u;
					frame[ySize + quarter + i] = v;
				} else if (avc.needSwapUVPlaneOfNV12Format()) {
					frame[ySize + 2 * i] = v;
					frame[ySize + 2 * i + 1] = u;
				} else {
					frame[ySize + 2 * i] = u;
					frame[ySize + 2 * i + 1] = v;
				}
			}
		}

		@Override
		public void frameReceived(byte[] frameData, int dataSize, long ptsMilliseconds, boolean isKeyFrame) {
			// Encoded H.264 frames pass straight to the receiver with their timestamps.
			receiver.onRecvCompressedVideoData(frameData, dataSize, ptsMilliseconds, isKeyFrame);
		}

		@Override
		public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
			// The SPS and PPS go to the receiver as configuration data, with their lengths.
			receiver.onRecvConfigurationData(sps, sps.length, pps, pps.length);
		}

		@Override
		public void encodeError(int errorCode) {
			Log.w(TAG, "encodeError: " + errorCode);
			// Encoder errors are posted as a status message to messageHandler, so they surface on
			// the main thread.
			FlyMediaStatusMessage status = new FlyMediaStatusMessage(1);
			status.setMessageType(3);
			status.setIntValue(-10);
			Message m = messageHandler.obtainMessage();
			m.obj = status;
			messageHandler.sendMessage(m);
		}
	}
}
