/*
 * Connects an Android camera to a GLSurfaceView and a surface-input encoder, passing the encoded
 * video and its SPS/PPS on to a compressed-data receiver. Camera preview frames land in a
 * SurfaceTexture owned by the nested SurfaceTextureManager. Each frame asks the view to render,
 * and on the GL thread onDrawFrame latches and draws it, then lets the encoder encode it when the
 * receiver is ready and the frame-rate limit allows. The calls must come in order: setContent,
 * then initVideoRecorder to create the encoder, then setCameraResolution or setCameraFps, then
 * startPreview and startRecording. Because the GL surface may appear after these calls,
 * previewRunning and encoderRunning hold the requests and onSurfaceCreated replays them. Status
 * events such as a camera that sends no frames reach the caller as FlyMediaStatusMessage objects
 * through the Handler.
 */
package com.lorvalio.ysmplayer.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceVideoRecorder
        implements IFlyVideoRecorderController, EncodedFrameListener,
        GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback,
        Camera.PreviewCallback
{
    /**
     * Milliseconds: the no-frame check first runs after 3000 ms and then every 3 × 3000 = 9000 ms.
     */
    private final static int maxNoFrameTime = 3000;
    private static String TAG = GLSurfaceVideoRecorder.class.getName();
    private IFlyMediaCompressedDataReceiver compressedDataReceiver = null;
    private Handler messageHandler = null;
    protected int  cameraId = -1;
    /**
     * Kept in thousandths of a frame per second, the unit of Camera fps ranges: 15000 is 15 fps.
     * setCameraFps multiplies by 1000, and the encoder receives the value divided by 1000.
     */
    protected int cameraMaxFps = 15000;    // 15fps
    protected int cameraZoomMax = 0;
    protected int cameraCurrentZoom = 0;
    protected int cameraPreviewWidth = 0;
    protected int cameraPreviewHeight = 0;
    /**
     * When true, the target size keeps the camera's width and height in every screen rotation
     * instead of swapping them for portrait.
     */
    protected boolean wildScreenMode = false;
    /**
     * Set by takeSnapshot and cleared by the next onPreviewFrame, so one request yields at most
     * one image.
     */
    protected boolean requestSnapshot = false;
    protected int screenRotation = 0;
    protected int cameraRotation = 0;
    private boolean useFixedOutputVideoSize = false;
    private int fixedOutputVideoWidth = 0;
    private int fixedOutputVideoHeight = 0;
    protected Bitmap maskBitmap;
    /**
     * These flags record what was requested, not only what is running: previewRunning is already
     * true while startPreview waits for a GL surface, and onSurfaceCreated acts on both flags.
     */
    protected boolean previewRunning = false;
    protected boolean encoderRunning = false;
    /**
     * firstFrameTime is the wall-clock ms of the first frame passed on after preview start, with
     * -1 meaning none yet. lastFrameInTU is the time unit of the last frame sent to the encoder.
     * stopPreview resets both to -1.
     */
    protected long firstFrameTime = -1;
    protected int lastFrameInTU = -1;
    /**
     * Milliseconds per encode slot, computed in int division before widening to float. At 15 fps
     * it is 1000000/16000 = 62, so at most one frame is encoded per 62 ms.
     */
    protected float timebase = 1000000/(cameraMaxFps + 1000);
    /**
     * Held weakly so the recorder does not keep the Context alive. initVideoRecorder returns false
     * once it has been cleared.
     */
    protected WeakReference<Context> context;
    /**
     * The display size comes from onSurfaceChanged. The target size is the encoded frame size set
     * by updateTargetVideoSize.
     */
    protected int mDisplayWidth;
    protected int mDisplayHeight;
    protected int mTargetWidth;
    protected int mTargetHeight;
    private IFlySnapshotListener snapshotListener;
    private GLSurfaceView surfaceView;
    private SurfaceTextureManager mStManager;
    private AvcSurfaceEncoder mEncoder;
    private Camera mCamera;
    /**
     * Incremented on each camera frame and reset on each run of the no-frame timer, so it counts
     * frames since the last check.
     */
    protected long totalFrameCount = 0;
    private Timer checkNoFrameTimer = null;

    /**
     * Sets up the view for GLES 2, renders only on requestRender, and keeps the EGL context across
     * pause, then registers this object as renderer and holder callback. The receiver must also
     * implement IFlyMediaCompressedDataReceiver, or the cast throws ClassCastException.
     */
    public GLSurfaceVideoRecorder(Handler messageHandler,
                                IFlyMediaDataReceiver receiver,
                                GLSurfaceView surfView) {
        super();
        this.messageHandler = messageHandler;
        this.compressedDataReceiver = (IFlyMediaCompressedDataReceiver) receiver;
        surfView.setEGLContextClientVersion(2);
        surfView.setRenderer(this);
        surfView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        surfView.setPreserveEGLContextOnPause(true);
        surfView.getHolder().addCallback(this);
        surfaceView = surfView;

        // Defaults to the last camera index, for example 1 with two cameras, or -1 on a device
        // with none.
        cameraId = Camera.getNumberOfCameras() - 1;
    }

    /**
     * The bitmap is kept for texture managers and encoders made later, and is also applied at once
     * to the current render and to a running encoder.
     */
    public void setMaskBitmap(Bitmap bmp) {
        maskBitmap = bmp;
        if (mStManager != null) {
            mStManager.getSurfaceRender().resetMaskBitmap(maskBitmap);
        }
        if (mEncoder != null && mEncoder.isEncoderRunning()) {
            mEncoder.setMaskBitmap(bmp);
        }
    }

    /**
     * Must be called before initVideoRecorder, which reads this reference.
     */
    public void setContent(Context content) {
        this.context = new WeakReference<Context>(content);
    }

    /**
     * Creates and configures the encoder. It must run before setCameraResolution, setCameraFps,
     * setBandwidth and switchRecordingMode, which use mEncoder without a null check. It returns
     * false when the Context is gone or setupEncoder fails.
     */
    @Override
    public boolean initVideoRecorder(int rotation) {
        screenRotation = rotation;

        Context ctx = context.get();
        if (ctx == null) {
            return false;
        }

        mEncoder = new AvcSurfaceEncoder(ctx);
        if (!mEncoder.setupEncoder()) {
            Log.e(TAG, "setupEncoder failed!");
            return false;
        }

        mEncoder.setMaskBitmap(maskBitmap);
        mEncoder.setFrameListener(this);

        return true;
    }

    /**
     * Portrait rotations swap the preview dimensions unless wide-screen mode is set. Example: a
     * 640x480 preview at ROTATION_0 gives 480x640, while ROTATION_90 or wide-screen mode gives
     * 640x480.
     */
    protected void updateTargetVideoSize(){
        int cameraWidth  = cameraPreviewWidth;
        int cameraHeight = cameraPreviewHeight;
        int rotation = screenRotation;

        if (!wildScreenMode &&(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
            mTargetWidth  = cameraHeight;
            mTargetHeight = cameraWidth;
        } else {
            mTargetWidth  = cameraWidth;
            mTargetHeight = cameraHeight;
        }
    }

    /**
     * In screen-recording mode onDrawFrame stops calling encodeFrame for camera frames.
     */
    public void switchRecordingMode(boolean recordScreen){
        mEncoder.switchRecordingMode(recordScreen);
    }

    /**
     * The camera is released first, then the encoder is stopped and the texture freed. Dropping
     * the view stops onFrameAvailable from requesting further renders.
     */
    @Override
    public void destroyVideoRecorder() {
        Log.i(TAG, "Enter destroyVideoRecorder.");
        stopPreview();
        stopRecording();
        releaseSurfaceTexture();
        surfaceView = null;
        maskBitmap = null;
    }

    /**
     * Stores the preview size that setupCamera applies, recomputes the target size with the screen
     * rotation current at this call, and passes it to the encoder with the rate in whole frames
     * per second.
     */
    @Override
    public void setCameraResolution(int width, int height, boolean gles, boolean wild) {
        cameraPreviewWidth = width;
        cameraPreviewHeight = height;
        wildScreenMode = wild;
        updateTargetVideoSize();
        mEncoder.setEncoderParam(mTargetWidth, mTargetHeight, cameraMaxFps/1000);
    }

    @Override
    public void setBandwidth(int target) {
        mEncoder.setBitrate(target);
    }

    /**
     * Example: a target of 30 gives cameraMaxFps = 30000 and timebase = 1000000/31000 = 32 ms, and
     * the encoder gets 30 fps.
     */
    @Override
    public void setCameraFps(int target) {
        cameraMaxFps = target * 1000;
        timebase = 1000000/(cameraMaxFps + 1000);
        mEncoder.setEncoderParam(mTargetWidth, mTargetHeight, cameraMaxFps/1000);
    }

    /**
     * Read by the next setupCamera and the next setCameraResolution. The target size is not
     * recomputed here.
     */
    @Override
    public void setScreenRotation(int orientation) {
        screenRotation = orientation;
    }

    @Override
    public void setSimulatedScreenRotation(boolean simulateRotation, int rotation) {
        if (simulateRotation) {
            Log.e(TAG, "setSimulatedScreenRotation not implemented! rotation="+rotation);
        }
    }

    /**
     * Returns true without opening the camera when there is no visible view or no texture yet; the
     * request is kept in previewRunning and cameraId and replayed by onSurfaceCreated. Otherwise
     * it opens and configures the camera, binds it to the texture, starts preview and arms the
     * no-frame timer.
     */
    @Override
    public boolean startPreview(int camIndex) {
        Log.i(TAG, "startPreview");

        previewRunning = true;
        requestSnapshot = false;

        // A null mStManager means the GL surface has not been created, so there is no texture to
        // bind the camera to.
        if (surfaceView == null || !surfaceView.isShown() || mStManager == null) {
            cameraId = camIndex;
            return true;
        }

        if (!setupCamera(camIndex)) {
            previewRunning = false;
            return false;
        }

        // Reset before frames start arriving, so the first timer check counts only frames from
        // this preview.
        totalFrameCount = 0;
        cameraCurrentZoom = 0;

        SurfaceTexture st = mStManager.getSurfaceTexture();
        try {
            mCamera.setPreviewTexture(st);
        } catch (IOException e) {
            e.printStackTrace();
            // stopPreview releases the camera opened by setupCamera and clears previewRunning.
            stopPreview();
            return false;
        }
        mCamera.startPreview();
        startCheckNoFrameTimer();
        return true;
    }

    /**
     * The camera is released completely, so the next startPreview reopens it. Resetting the frame
     * timing makes the next first frame call onBeginProcessCameraData again.
     */
    @Override
    public void stopPreview() {
        previewRunning = false;
        stopCheckNoFrameTimer();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        firstFrameTime = -1;
        lastFrameInTU = -1;
    }

    /**
     * Reopens the camera only when the index changes or none is open, then applies flash, focus,
     * zoom, preview size and display orientation. On any failure the camera is released and
     * nulled, and false is returned.
     */
    private boolean setupCamera(int camIndex) {
        Log.i(TAG, "Enter setupCamera: " + camIndex);

        if (camIndex != cameraId || mCamera == null) {
            if (mCamera != null) {
                mCamera.release();
            }
            try {
                mCamera = Camera.open(camIndex);
            } catch (Exception e) {
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                Log.e(TAG, "Open camera exception: " + e.getMessage());
                return false;
            }
            cameraId = camIndex;
        }

        boolean flag = true;
        if (mCamera != null) {
            try {
                Camera.Parameters params = mCamera.getParameters();
                int minFrameRate = 0;
                int maxFrameRate = 0;
                int maxFrameRate2 = Integer.MAX_VALUE;
                int minFrameRate2 = 0;

                // A range replaces the current choice when it contains cameraMaxFps and its max is
                // not above, and its min not below, the current choice. Separately the range with
                // the highest max is tracked as a fallback. Example at 15000 with [15000,15000],
                // [7000,30000] and [30000,30000]: the choice is [15000,15000] and the fallback is
                // [7000,30000].
                List<int[]> fpsRange = params.getSupportedPreviewFpsRange();
                for (Iterator<int[]> i = fpsRange.iterator(); i.hasNext(); ) {
                    int[] r = i.next();
                    if (r.length > 1) {
                        if (r[1] <= maxFrameRate2 && r[1] >= cameraMaxFps) {
                            if (r[0] >= minFrameRate2 && r[0] <= cameraMaxFps) {
                                maxFrameRate2 = r[1];
                                minFrameRate2 = r[0];
                            }
                        }
                        if (r[1] > maxFrameRate) {
                            maxFrameRate = r[1];
                            minFrameRate = r[0];
                        }
                    }
                    Log.i(TAG, "Supported FPS range: " + Arrays.toString(r));
                }

                // No range contained cameraMaxFps, so the range with the highest max is used.
                if (maxFrameRate2 == Integer.MAX_VALUE) {
                    maxFrameRate2 = maxFrameRate;
                }

                // A min of 0 comes either from no match or from a chosen range that starts at 0.
                // Both cases take the fallback min.
                if (minFrameRate2 == 0) {
                    minFrameRate2 = minFrameRate;
                }

                Log.i(TAG, "Selected FPS range: " + minFrameRate2 + ">= " + cameraMaxFps + " <=" + maxFrameRate2);

                // Each mode is checked against the device's supported list before it is set, so
                // setParameters is not given a mode the camera lacks.
                List<String> flashModes = params.getSupportedFlashModes();
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                List<String> focusModes = params.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                // cameraZoomMax is refreshed for each camera. A stored zoom is applied only when
                // it lies in 1..max.
                if (params.isZoomSupported()) {
                    cameraZoomMax = params.getMaxZoom();
                    Log.i(TAG, "Zoom supported: max = " + cameraZoomMax);

                    if (cameraCurrentZoom > 0 && cameraCurrentZoom <= cameraZoomMax) {
                        params.setZoom(cameraCurrentZoom);
                    }
                }

                Log.i(TAG, "Preview size: " + cameraPreviewWidth + "x" + cameraPreviewHeight);
                // The size comes from setCameraResolution. If the camera rejects it, setParameters
                // throws and the catch below releases the camera.
                params.setPreviewSize(cameraPreviewWidth, cameraPreviewHeight);

                mCamera.setParameters(params);

                // Display orientation affects only the on-screen preview. It uses the screen
                // rotation stored when this method runs.
                cameraRotation = getCameraDisplayOrientation(screenRotation, camIndex);
                Log.i(TAG, "Camera rotation = " + cameraRotation + ", Screen rotation = " + screenRotation);
                mCamera.setDisplayOrientation(cameraRotation);
            } catch (Exception e) {
                flag = false;

                e.printStackTrace();
                Log.e(TAG, "setupCamera failed: " + e.getMessage());

                // The camera is nulled so the next setupCamera opens it again instead of reusing a
                // half-configured one.
                mCamera.release();
                mCamera = null;
            }
        }
        return flag;
    }

    /**
     * Combines the sensor orientation with the screen rotation. Example: a back camera mounted at
     * 90 gives (90 - 0 + 360) % 360 = 90 at ROTATION_0 and 0 at ROTATION_90, and a front camera at
     * 270 gives (360 - 270) % 360 = 90 at ROTATION_0. Any other rotation value counts as 0
     * degrees.
     */
    private int getCameraDisplayOrientation(int screenRotation, int index) {
        int degrees = 0;
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(index, ci);
        switch (screenRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // the front camera preview is mirrored, so its rotation is compensated the other way
        return ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (360 - (ci.orientation + degrees) % 360) % 360
                        : (ci.orientation - degrees + 360) % 360;
    }

    /**
     * Any earlier timer is cancelled first, so only one check runs. The task runs on the Timer's
     * own thread and reads previewRunning and totalFrameCount from there.
     */
    private void startCheckNoFrameTimer() {
        stopCheckNoFrameTimer();
        try {
            checkNoFrameTimer = new Timer();
            checkNoFrameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (previewRunning && totalFrameCount <= 0) {
                        // no camera frame arrived in this period
                        notifyStatusChange(3, -21);
                    }
                    // The count is reset after each check, so every run judges only the frames
                    // since the previous run.
                    totalFrameCount = 0;
                }
            }, maxNoFrameTime, maxNoFrameTime*3);
        }catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "startCheckNoFrameTimer failed: " + e.getMessage());
        }
    }

    /**
     * Cancelling ends the Timer's thread. Nulling the field lets startCheckNoFrameTimer create a
     * new one.
     */
    private void stopCheckNoFrameTimer(){
        if (checkNoFrameTimer != null) {
            checkNoFrameTimer.cancel();
            checkNoFrameTimer = null;
        }
    }

    @Override
    public boolean startRecording() {
        if (!previewRunning) {
            Log.w(TAG, "Start preview first!");
            return false;
        }

        // This is set before the surface check, so a request made without a surface is remembered
        // and replayed from onSurfaceCreated, and true returned. When the encoder fails to start,
        // encoderRunning is cleared and false returned.
        encoderRunning = true;

        if (mStManager == null) {
            Log.w(TAG, "Surface not created yet!");
            return true;
        }

        // The encoder gets the camera texture, its texture ids and the EGL context that was
        // current when the manager was made on the GL thread.
        mEncoder.setSurfaceTexture(mStManager.getSurfaceTexture(),
                mStManager.getSurfaceRender().getTextureIds(),
                mStManager.getEglContext());

        if (!mEncoder.start()) {
            encoderRunning = false;
            Log.w(TAG, "Start encoder failed!");
            return false;
        } else {
            Log.i(TAG, "Start encoder success!");
        }
        Log.i(TAG, "Start recording success!");
        return true;
    }


    /**
     * Clearing encoderRunning first stops onSurfaceCreated from restarting the encoder. The null
     * check allows the call before initVideoRecorder, as destroyVideoRecorder may make it.
     */
    @Override
    public void stopRecording() {
        encoderRunning = false;
        if (mEncoder != null) {
            mEncoder.stop();
        }
    }

    @Override
    public void pause() {
        if (mEncoder != null) {
            mEncoder.pause();
        }
    }

    @Override
    public void resume(long resumeTimeMs) {
        if (mEncoder != null) {
            mEncoder.resume();
        }
    }

    @Override
    public int getCameraMaxZoom() {
        return cameraZoomMax;
    }

    /**
     * Accepts only 1..cameraZoomMax. cameraZoomMax stays 0 until a zoom-capable camera has been
     * set up, so every value is rejected before then. Without an open camera the value is only
     * stored.
     */
    @Override
    public void setCameraZoom(int target) {
        if (target <= 0 || target > cameraZoomMax) {
            Log.w(TAG, "Unsupported zoom value: " + target);
            return;
        }

        cameraCurrentZoom = target;
        if (mCamera != null) {
            try {
                Camera.Parameters params = mCamera.getParameters();
                params.setZoom(cameraCurrentZoom);
                mCamera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<String> getSupportedColorEffects() {
        Log.e(TAG, "getSupportedColorEffects not implemented!");
        return null;
    }

    @Override
    public void setColorEffect(String effect) {
        Log.e(TAG, "setColorEffect not implemented!");
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    /**
     * Changes only the size reported by getOutputFrameWidth and getOutputFrameHeight. The encoder
     * still receives mTargetWidth and mTargetHeight.
     */
    public void setUseFixedOutputVideoSize(boolean use, int width, int height) {
        useFixedOutputVideoSize = use;
        fixedOutputVideoWidth   = width;
        fixedOutputVideoHeight  = height;
    }

    @Override
    public int getOutputFrameWidth() {
        return useFixedOutputVideoSize ? fixedOutputVideoWidth : mTargetWidth;
    }

    @Override
    public int getOutputFrameHeight() {
        return useFixedOutputVideoSize ? fixedOutputVideoHeight : mTargetHeight;
    }

    @Override
    public void setSnapshotListener(IFlySnapshotListener listener) {
        snapshotListener = listener;
    }

    /**
     * The one-shot callback delivers the next preview frame to onPreviewFrame. If registering
     * throws, the error is ignored and requestSnapshot stays set.
     */
    @Override
    public void takeSnapshot() {
        if (mCamera != null) {
            requestSnapshot = true;
            try {
                mCamera.setOneShotPreviewCallback(this);
            }
            catch (Exception exp) {}
        }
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

    /**
     * Posts the status to the Handler's thread, so callers on the timer, encoder or GL thread do
     * not call the listener directly. Callers use type 3 with subtype -21 for missing camera
     * frames, and -22 and -10 where they mark a fatal error.
     */
    protected void notifyStatusChange(int msgtype, int msgsubtype) {
        if (messageHandler != null) {
            FlyMediaStatusMessage statusMsg = new FlyMediaStatusMessage(1);
            statusMsg.setMessageType(msgtype);
            statusMsg.setIntValue(msgsubtype);
            Message msg = messageHandler.obtainMessage();
            msg.obj = statusMsg;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Acts only on a requested snapshot and clears the flag first. The YuvImage is built on a
     * worker thread from the camera's current preview format and size. When no listener is set,
     * the request is consumed and nothing is delivered. An exception while building the image also
     * delivers nothing.
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        if (requestSnapshot) {
            requestSnapshot = false;
            Thread worker = new Thread() {
                public void run() {
                    YuvImage img;
                    try {
                        Camera.Parameters params = camera.getParameters();
                        Camera.Size size = params.getPreviewSize();
                        img = new YuvImage(data, params.getPreviewFormat(), size.width, size.height, null);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                        return;
                    }
                    snapshotListener.onImageArrived(img, 0, 0, 0);
                }
            };
            if (snapshotListener != null) {
                worker.start();
            }
        }
    }

    /**
     * Each encoded frame goes straight to the receiver with its timestamp and key-frame flag, on
     * the thread where the encoder reports it.
     */
    @Override
    public void frameReceived(byte[] buffer, int size, long pts, boolean isIFrame) {
        compressedDataReceiver.onRecvCompressedVideoData(buffer, size, pts, isIFrame);
    }

    /**
     * Null parameter sets become empty arrays, so the receiver always gets an array and a length
     * of 0 rather than null.
     */
    @Override
    public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
        if (sps == null) {
            sps = new byte[0];
        }
        if (pps == null) {
            pps = new byte[0];
        }
        Log.i(TAG, String.format("avcParametersSetsEstablished: sps=%d, pps=%d", sps.length, pps.length));
        compressedDataReceiver.onRecvConfigurationData(sps, sps.length, pps, pps.length);
    }

    /**
     * stopRecording clears encoderRunning, so a later surface recreation does not restart a failed
     * encoder.
     */
    @Override
    public void encodeError(int errorCode) {
        stopRecording();
        Log.w(TAG, String.format("encodeError: 0x%x(%d)", errorCode, errorCode));
        notifyStatusChange(3, -10); //report fatal error
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // SurfaceHolder.Callback methods
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only logs. Camera and texture lifetimes follow the renderer callbacks below, which run
        // on the GL thread with a current EGL context.
        Log.i(TAG, "SurfaceHolder:surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "SurfaceHolder:surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "SurfaceHolder:surfaceDestroyed");
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // GLSurfaceView.Renderer methods
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "Render:onSurfaceCreated");

        // A surface made again (its GL context lost) replaces the texture: the camera and encoder
        // bound to the old one are stopped and it is released, then they start again below.
        if (mStManager != null) {
            boolean preview = previewRunning;
            boolean recording = encoderRunning;
            stopPreview();
            stopRecording();
            releaseSurfaceTexture();
            previewRunning = preview;
            encoderRunning = recording;
        }
        // The new manager creates its texture in the current GL context, using the mask and target
        // size current at this moment.
        prepareSurfaceTexture();

        // A null camera together with previewRunning means a start request is waiting, either made
        // before any surface existed or saved across the teardown above. Recording is restarted
        // only after the preview starts and when the encoder is not already running.
        if (previewRunning && mCamera == null) {
            if (!startPreview(cameraId)) {
                notifyStatusChange(3, -22); //report fatal error
            }
            else if (encoderRunning && !mEncoder.isEncoderRunning()) {
                if (!startRecording()) {
                    notifyStatusChange(3, -10); //report fatal error
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "Render:onSurfaceChanged to: " + width + "x" + height);
        // The display size is stored and passed to the render so drawing matches the view.
        mDisplayWidth = width;
        mDisplayHeight = height;
        if (mStManager != null) {
            mStManager.getSurfaceRender().surfaceSizeChanged(width, height);
        }
    }

    /**
     * Runs on the GL thread after requestRender. Each pending frame is always drawn on screen, but
     * it is encoded only when the receiver is ready and the frame opens a new time slot.
     * Exceptions are printed so one bad frame does not end the render thread.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        //get new frame
        if (mStManager != null) {
            try {
                mStManager.displayImage();
                if (!canReceiverProcessData()) {
                    //不能接受数据
                    return;
                }
                long curTime = System.currentTimeMillis();

                // The first accepted frame fixes the time origin and sets the encoder's start
                // timestamp, and it is always encoded.
                if (firstFrameTime < 0){
                    onBeginProcessCameraData(curTime);
                    firstFrameTime = curTime;

                }
                else{
                    // Later frames are sorted into slots of timebase ms, and a frame that lands in
                    // the same slot as the last encoded one is skipped. Example with timebase 62:
                    // frames at +100 ms and +120 ms both fall in slot 1, so only the first is
                    // encoded, and +130 ms falls in slot 2.
                    int inTU = (int)((curTime - firstFrameTime)/timebase);
                    if (inTU == lastFrameInTU) {
                        return;
                    }

                    lastFrameInTU = inTU;

                }

                if (!mEncoder.isRecordScreen()) {
                    mEncoder.encodeFrame();
                }

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once per preview start, because stopPreview resets firstFrameTime. The receiver's
     * video start time becomes the encoder's start timestamp.
     */
    protected void onBeginProcessCameraData(long curTime){
        long nativeVideoStartTime = compressedDataReceiver.getVideoStartTime();
        mEncoder.setStartTimestamp(nativeVideoStartTime);
        Log.w(TAG, "Can receive video: curTime=" + curTime + ", nativeVideoStartTime: " + nativeVideoStartTime);

    }

    /**
     * The receiver must accept video and report a positive start time. Until both hold, frames are
     * shown but not encoded.
     */
    protected boolean canReceiverProcessData(){
        return compressedDataReceiver.canReceiveVideoData() &&
                compressedDataReceiver.getVideoStartTime() > 0;
    }

    // Operate SurfaceTexture
    private void prepareSurfaceTexture() {
        // Must run on the GL thread: the manager creates GL textures and captures the EGL context
        // current there.
        mStManager = new SurfaceTextureManager(this, maskBitmap, mTargetWidth, mTargetHeight);
    }

    private void releaseSurfaceTexture() {
        if (mStManager != null) {
            mStManager.release();
            mStManager = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // SurfaceTexture.OnFrameAvailableListener methods
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        totalFrameCount++;
        //扔一个数据到场景
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    /**
     * Owns the camera SurfaceTexture and its render. The frame-ready flag is shared between the
     * texture callback thread and the GL thread under mFrameSyncObject, so at most one frame is
     * pending at a time.
     */
    private static class SurfaceTextureManager
            implements SurfaceTexture.OnFrameAvailableListener {
        private SurfaceTexture mSurfaceTexture;
        private CameraSurfaceRender mTextureRender;
        private EGLContext mEglContext;

        /**
         * Set by onFrameAvailable and cleared by displayImage after latching. Both accesses hold
         * mFrameSyncObject.
         */
        private boolean mFrameAvailable;

        private Object mFrameSyncObject = new Object();

        private SurfaceTexture.OnFrameAvailableListener ofaListener;
        /**
         * Frames counted since stStartTime, used only to log the camera rate. A start time of 0
         * means the window has not begun.
         */
        private long stTotalFrameAvailable = 0;
        private long stStartTime = 0;

        /**
         * Creates the camera texture render and its SurfaceTexture, and keeps the
         * EGL context that is current on the calling thread.
         */
        public SurfaceTextureManager(SurfaceTexture.OnFrameAvailableListener ofaListener, Bitmap maskBitmap, int width, int height) {
            super();
            this.ofaListener = ofaListener;
            this.mTextureRender = new CameraSurfaceRender(false);
            mTextureRender.surfaceCreated(maskBitmap, width, height);
            Log.i(TAG, "SurfaceTextureManager textureID = " + mTextureRender.getTextureId(0));
            // The SurfaceTexture draws into the render's first texture id, which is the one
            // displayImage later draws from.
            mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId(0));
            mSurfaceTexture.setOnFrameAvailableListener(this);

            // The context current on the calling thread is captured here, so the constructor must
            // run on the GL thread.
            mEglContext = EGL14.eglGetCurrentContext();
            
            // for statistics
            stTotalFrameAvailable = 0;
            stStartTime = 0;
        }

        /**
         * Release the resources
         */
        public void release() {
            // After release both getters return null, so the manager must not be reused. The outer
            // class drops it right after calling this.
            if (mTextureRender != null) {
                mTextureRender = null;
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        }

        /**
         * Returns the SurfaceTexture.
         */
        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        /**
         * Returns the CameraSurfaceRender.
         */
        public CameraSurfaceRender getSurfaceRender() {
            return mTextureRender;
        }

        public EGLContext getEglContext(){
            return mEglContext;
        }

        /**
         * Latches the next buffer into the texture and draws it, if the onFrameAvailable
         * callback has signaled that new data can be consumed.
         */
        public void displayImage() {
            // Latch the data.
            synchronized (mFrameSyncObject) {
                // updateTexImage binds to the current GL context, so this must run on the GL
                // thread. When no frame is pending, nothing is latched or drawn.
                if (mFrameAvailable) {
                    mSurfaceTexture.updateTexImage();
                    mTextureRender.drawFrame(mSurfaceTexture);
                    mFrameAvailable = false;
                }
            }
        }

        /**
         * Logs the camera rate once a window passes 3000 ms. Example: 93 frames over a 3100 ms
         * window logs 30.00 fps. While an earlier frame is still unlatched, the call returns
         * without forwarding, because a render is already pending. With no outer listener, no
         * render is requested and the flag is cleared again.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (mFrameSyncObject) {
                if (stStartTime <= 0) {
                    stStartTime = System.currentTimeMillis();
                } else {
                    long window = (System.currentTimeMillis() - stStartTime);
                    if (window > 3000) {
                        // The count excludes the current frame, which is added after the reset and
                        // so opens the next window.
                        float speed = stTotalFrameAvailable*1000.0f / window;
                        Log.i(TAG, String.format("Camera FPS: %.2f", speed));
                        stTotalFrameAvailable = 0;
                        stStartTime = System.currentTimeMillis();
                    }
                }
                
                stTotalFrameAvailable++;
                if (mFrameAvailable) {
                    Log.w(TAG, "mFrameAvailable already set, frame could be dropped");
                    return;
                }
                
                mFrameAvailable = true;
                
                if (ofaListener != null) {
                    ofaListener.onFrameAvailable(surfaceTexture);
                } else {
                    mFrameAvailable = false;
                }
            }
        }
    }
}
