/*
 * Wraps one process-wide recorder and audio mixer kept in static fields, so every instance and all
 * static helpers act on the same objects. initRecorderView replaces any existing recorder, picks
 * the recorder class by box type and applies encoder settings from preferences. It falls back to
 * audio-only when the camera reports no preview sizes. startPlay then starts the preview (skipped
 * in audio-only mode) and the engine, the static save methods write the output to a file, and
 * destroy releases both recorder and mixer.
 */
package com.calsavex.mystyle.boardktv.utils.PInP.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.utils.PInP.utils.BoxTypeUtils;
import com.obtazo.library.util.PreferencesUtil;
import com.lorvalio.ysmplayer.AbsFlyRtmpRecorder;
import com.lorvalio.ysmplayer.FlyRtmpRecorder2;
import com.lorvalio.ysmplayer.FlyRtmpRecorder3;
import com.lorvalio.ysmplayer.IFlyMediaCallback;
import com.lorvalio.ysmplayer.IFlyMediaCallback2;
import com.lorvalio.ysmplayer.IFlySnapshotListener;
import com.lorvalio.ysmplayer.MultiFileAudioMixer;

/**
 * 
 * 包装录制器和混音器，根据盒子类型选择录制器，并处理纯音频模式。
 */
public class SuspendWindowRecorderController {
	/**
	 * Keeps the first 25 of the 31 characters of the class name. A name shorter than 25 would make
	 * substring throw StringIndexOutOfBoundsException.
	 */
	public final static String TAG = SuspendWindowRecorderController.class.getSimpleName().substring(0, 25);

	/**
	 * 视频录制器
	 */
	private static AbsFlyRtmpRecorder rtmpRecorder = null;
	
	/***
	 * 录音混音器
	 */
	private static MultiFileAudioMixer audioMixer = null;
	
	//采集大屏分辨率
    public static int publishFullScreenHeight = 0;
    public static int publishFullScreenWidth = 0;

    //采集小屏尺寸
    public static int publishNormalHeight = 0;
    public static int publishNormalWidth = 0;
    
	/**
	 * 宿主上下文
	 */
	private Context mainActivity = null;
	
	/**
	 * 录制状态回调
	 */
	private IFlyMediaCallback2 audioRecorderCallback = null;
	
	/**
	 * 当前使用的摄像头ID
	 */
	private int cameraId = 1;
	
	/**
	 * 宽度
	 */
	public int width = 640;
	/**
	 * 高度
	 */
	public int height = 480;
	
	/**
	 * Set only from the result of startPreview and cleared by stopPreview. destroy does not reset
	 * it.
	 */
	private boolean isPreviewing = false;
	
	/**
	 * Both default to 0 and are read only in initRecorderView, so setBandWidth and setFps must be
	 * called before it to take effect.
	 */
	private int bandWidth;
	private int fps;
	private SurfaceView sView;
	
	public SuspendWindowRecorderController(Context mainActivity, SurfaceView sView, IFlyMediaCallback2 audioRecorderCallback) {
		this.mainActivity = mainActivity;
		this.sView = sView;
		this.audioRecorderCallback = audioRecorderCallback;
		
		// With the default 640x480, the full-screen size is 640x480 and the normal size is 320x240
		// (height 480/2, width 640/480*240).
		publishFullScreenHeight = 480;
        publishFullScreenWidth = (int)(1.0 * width / height * publishFullScreenHeight);

        publishNormalHeight = publishFullScreenHeight / 2;
        publishNormalWidth = (int)(1.0 * width / height * publishNormalHeight);
	}

	/**
	 * 初始化录制的View
	 */
	public boolean initRecorderView() {
		Log.e(TAG, "initRecorderView");
		// Also destroys the static mixer, so initAudioMixer has to be called after this method,
		// not before.
		destroy();
		
		if (BoxTypeUtils.isH3Box()) {
			Log.e(TAG, "use FlyRtmpRecorder2");
			rtmpRecorder = new FlyRtmpRecorder2(sView, null);
		} else {
			Log.e(TAG, "use FlyRtmpRecorder3");
			// On non-H3 boxes the view given to the constructor must be a GLSurfaceView, otherwise
			// this cast throws ClassCastException.
			rtmpRecorder = new FlyRtmpRecorder3(((GLSurfaceView) sView), null);
		}
		
		// 读取直播的配置信息
        boolean isHardwareVideo = PreferencesUtil.readString(mainActivity.getString(R.string.live_video_code_type), mainActivity.getString(R.string.live_video_code_type_default)).equals("hardware_encode");
        // An encoder is hardware only when its stored preference equals exactly "hardware_encode";
        // any other value selects software.
        boolean isHardwareAudio = PreferencesUtil.readString(mainActivity.getString(R.string.live_audio_code_type), mainActivity.getString(R.string.live_audio_code_type_default)).equals("hardware_encode");
        rtmpRecorder.setHardwareEncodeOnVideo(isHardwareVideo);
        rtmpRecorder.setHardwareEncodeOnAudio(isHardwareAudio);
        
        rtmpRecorder.setSaveAudioToSeparateFile(false);
		
        // 设置固定的视频输出分辨率
        rtmpRecorder.setUseFixedOutputVideoSize(true, width, height);
        Log.e(TAG, "initRecorderView: bandWidth-->" + bandWidth + "   fps-->" + fps);
        // Uses the public width and height fields, 640x480 unless changed before this call.
        rtmpRecorder.setCustomPreviewResolution(width, height, bandWidth, fps);

		// 宽屏竖屏模式
		rtmpRecorder.setWildScreenPortraitMode(true);

		// 设置音频采样频率
		rtmpRecorder.setAudioRecorderSampleRate(44100);
		
		// 设置自动重连
		rtmpRecorder.setAutoReconnect(true);
		
		// 屏蔽视频
		rtmpRecorder.muteVideo(true);
		
		// 静音音频
		rtmpRecorder.muteAudio(true);
		
		rtmpRecorder.setAudioBitrate(128 * 1000);
		
		// 配置摄像头的ID
		cameraId = Integer.parseInt(PreferencesUtil.readString(mainActivity.getString(R.string.camera_id), mainActivity.getString(R.string.camera_id_default)));
		// The camera id preference is read as a string, and a non-numeric value makes parseInt
		// throw NumberFormatException.
		boolean isAudioOnly = false;
		String[] resolutions = SuspendWindowManager.getSupportPreSize(cameraId);
		// A null or empty list of preview sizes switches to audio-only mode.
		if (null == resolutions || resolutions.length == 0) {
			isAudioOnly = true;
		}
		// 摄像头不支持任何预览尺寸时使用纯音频模式
		rtmpRecorder.setAudioOnly(isAudioOnly);

		rtmpRecorder.setStatusCallback(audioRecorderCallback);
		
		// On failure the view is hidden but the recorder stays assigned. On success in audio-only
		// mode the view's visibility is left as it was.
		if (!rtmpRecorder.initRecorder(0)) {
			//失败
			sView.setVisibility(View.GONE);
			return false;
		}
		if (!isAudioOnly) {
			sView.setVisibility(View.VISIBLE);
		}
		return true;
	}

	public void initAudioMixer() {
		// Replaces any existing mixer. If initMixer fails, the new mixer still stays in the static
		// field without the encoder setting.
		if (audioMixer != null) {
			audioMixer.destroyMixer();
		}
		audioMixer = new MultiFileAudioMixer();
		if (!audioMixer.initMixer()) {
			return;
		}

		boolean isHardwareAudio = PreferencesUtil.readString(mainActivity.getString(R.string.live_audio_code_type), mainActivity.getString(R.string.live_audio_code_type_default)).equals("hardware_encode");
		audioMixer.setForceUsingSoftwareAudioEncoder(!isHardwareAudio);
	}

	/**
	 * 设置一个快照回调
	 */
	public void setSnapshotListener(IFlySnapshotListener snapshotListener) {
		// Has no null check, so it needs initRecorderView to have run first or it throws
		// NullPointerException.
		rtmpRecorder.setSnapshotListener(snapshotListener);
	}
	
	/**
	 * 开始混音
	 */
	public static void startAudioMix(String savePath, String vocalPaht, String instrumentalPath) {
		// Mixer calls are silently ignored until initAudioMixer has created a mixer.
		if (audioMixer == null) {
			return;
		}
		
		audioMixer.saveToFile(savePath, vocalPaht, instrumentalPath);
	}
	
	/**
	 * 设置混音器回调函数
	 */
	public static void setAudioMixerCallBack(IFlyMediaCallback audioMixerCallback) {
		if (audioMixer == null) {
			return;
		}
		
		audioMixer.setStatusChangeListener(audioMixerCallback);
	}

	/**
	 * 当前是否是纯音频模式
	 */
	public static boolean isAudioOnlyMode() {
		if (rtmpRecorder != null) { 
			return rtmpRecorder.isAudioOnlyMode();
		}
		else   {
			Log.i(TAG, "rtmpRecorder is null");
			return false;
		}
	}
	
	/**
	 * 快照
	 */
	public void takeSnapshot() {
		if (rtmpRecorder == null) {
			return;
		}
		
		rtmpRecorder.takeSnapshot();
	}
	
	/**
	 * 开始保存视频文件
	 */
	public static boolean startSaveToFile(String filePath) {
		if (rtmpRecorder == null) {
			Log.e("nero", "rtmpRecorder == null");
			return false;
		}
		
		// Returns false when a save is already running, leaving that file untouched.
		if (rtmpRecorder.isSavingToFile())
		{
			Log.e("nero", "rtmpRecorder.isSavingToFile");
			return false;
		}
			
		if (rtmpRecorder == null || rtmpRecorder.isSavingToFile()) {
			return false;
		}
			
		boolean started = rtmpRecorder.startSaveToFile(filePath);
		if (!started) {
			Log.e("nero", started+":rtmpRecorder.startSaveToFile:"+filePath);
		}
		return started;
	}

	/**
	 * 停止保存
	 */
	public static void stopSaveToFile() {
		if (rtmpRecorder != null) {
			if (rtmpRecorder.isSavingToFile()) {
				rtmpRecorder.stopSaveToFile();
			}
		}
	}

	/**
	 * 是否正在保存
	 */
	public static boolean isSavingToFile() {
		// These state and pause/resume calls all report false when no recorder exists.
		return rtmpRecorder != null && rtmpRecorder.isSavingToFile();
	}

	/**
	 * 是否暂停保存
	 */
	public static boolean isSaveToFilePaused() {
		return rtmpRecorder != null && rtmpRecorder.isSaveToFilePaused();
	}

	/**
	 * 暂停保存文件
	 */
	public static boolean pauseSaveToFile() {
		return rtmpRecorder != null && rtmpRecorder.pauseSaveToFile();
	}

	/**
	 * 继续保存文件
	 */
	public static boolean resumeSaveToFile() {
		return rtmpRecorder != null && rtmpRecorder.resumeSaveToFile();
	}
	
	/**
	 * 模拟屏幕旋转，0 表示不旋转
	 */
	public void setSimulatedScreenRotation(int orientation) {
		// An orientation of 0 turns the simulation off; for example, 90 passes (true, 90). Throws
		// NullPointerException before initRecorderView.
		getRtmpRecorder().setSimulatedScreenRotation(orientation != 0, orientation);
	}
	
	/**
	 * 获取录像机对象
	 */
	public AbsFlyRtmpRecorder getRtmpRecorder() {
		return rtmpRecorder;
	}
	
	/**
	 * 是否正在预览
	 */
	public boolean isPreviewing() {
		return isPreviewing;
	}
	
	/**
	 * 开始预览
	 */
	public boolean startPreview() {
		if (rtmpRecorder == null) {
			return false;
		}
		
		// Stores the result as well as returning it, so a failed start leaves isPreviewing false.
		return isPreviewing = rtmpRecorder.startPreview(cameraId);
	}

	/**
	 * 停止预览
	 */
	public void stopPreview() {
		// Cleared even when no recorder exists.
		isPreviewing = false;
		if (rtmpRecorder != null) {
			rtmpRecorder.stopPreview();
		}
	}
	
	/**
	 * 停止引擎
	 */
	public void stopEngine() {
		if (rtmpRecorder != null) {
			if (rtmpRecorder.isEngineRunning()) {
				rtmpRecorder.stopEngine();
			}
		}
	}

	/**
	 * 开始录制，非纯音频模式下先开始预览，然后启动引擎
	 * @return 是否成功
	 */
	public boolean startPlay() {
		Log.e(TAG, "srartPlay ----");
		if (rtmpRecorder == null)
			return false;
		
		try {
			// Outside audio-only mode, a preview failure stops here before the engine starts. Any
			// exception from the preview or the engine is printed and reported as false.
			if ((!isAudioOnlyMode()) && !startPreview()) {
				return false;
			}
			return rtmpRecorder.startEngine();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void setBandWidth(int bandWidth) {
		this.bandWidth = bandWidth;
	}
	public void setFps(int fps) {
		this.fps = fps;
	}
	
	/**
	 * 销毁资源对象
	 */
	public void destroy() {
		
		if (rtmpRecorder != null)
		{
			// Stops saving, then the engine, then destroys the recorder, in that order; unlike the
			// static stopSaveToFile, it calls stop without checking the save state first.
			rtmpRecorder.stopSaveToFile();
			rtmpRecorder.stopEngine();
			rtmpRecorder.destroy();
			rtmpRecorder = null;
		}
		
		if (audioMixer != null) {
			// Stops the mixer before destroying it and clearing the shared field.
			audioMixer.stop();
			audioMixer.destroyMixer();
			audioMixer = null;
		}
	}
	
	/**
	 * 查询是否在运行中
	 */
	public static boolean isEngineRunning() {
		// Reports false when no recorder exists.
		if (rtmpRecorder != null)
			return rtmpRecorder.isEngineRunning();
		
		return false;
	}

	/**
	 * 获取采集帧率
	 */
	public int getVideoFps() {
		if (rtmpRecorder != null)
			return rtmpRecorder.getVideoFps();
		// Returns 0 for the frame rate and for getBW when no recorder exists.
		return 0;
	}
	
	/**
	 * 获取bandWidth
	 */
	public double getBW() {
		if (rtmpRecorder != null)
			return rtmpRecorder.getBW();
		return 0;
	}
	
	/**
	 * 设置遮罩，H3盒子上不生效
	 */
	public void setMaskBitmap(Bitmap bmp) {
		// On H3 boxes the mask is ignored; on other boxes it is ignored when no recorder exists.
		if (BoxTypeUtils.isH3Box()) {
			return ;
		} else {
			if (rtmpRecorder != null)
				rtmpRecorder.setMaskBitmap(bmp);
		}
	}

	public int getCameraId() {
		return cameraId;
	}
}
