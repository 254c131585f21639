package com.lorvalio.ysmplayer.recorder;

import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.util.List;

/**
 * Camera capture and video encoding driven by AbsFlyRtmpRecorder.
 */
public interface IFlyVideoRecorderController {
	boolean initVideoRecorder(int rotation);

	void destroyVideoRecorder();

	void setCameraResolution(int width, int height, boolean gles, boolean wild);

	void setBandwidth(int target);

	void setCameraFps(int target);

	void setScreenRotation(int orientation);

	void setSimulatedScreenRotation(boolean simulateRotation, int rotation);

	boolean startPreview(int camIndex);

	void stopPreview();

	boolean startRecording();

	void stopRecording();

	void pause();

	void resume(long resumeTimeMs);

	int getCameraMaxZoom();

	void setCameraZoom(int target);

	List<String> getSupportedColorEffects();

	void setColorEffect(String effect);

	int getCameraId();

	int getOutputFrameWidth();

	int getOutputFrameHeight();

	void setSnapshotListener(IFlySnapshotListener listener);

	void takeSnapshot();

	void setTestMode(int mode);

	void setScaleOutputSizeToHalf(boolean scale);

	void setNotMirrorFrontCamera(boolean notMirror);

	void setWrongUVColor(boolean wrongUVColor);
}
