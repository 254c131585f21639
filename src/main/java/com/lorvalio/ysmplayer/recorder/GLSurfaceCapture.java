/*
 * Captures single frames from a camera SurfaceTexture on a dedicated thread. start() spawns a
 * thread that builds an offscreen pbuffer EGL context sharing the caller's context, then sleeps on
 * a lock object. takePicture() sets a request flag and wakes it; the thread draws the texture
 * through the renderer, reads the pixels into a direct RGBA buffer with glReadPixels and hands
 * that buffer to the snapshot listener. stop() clears the running flag and wakes the thread, which
 * then releases its EGL objects. setSurfaceTexture must come before start, since run uses the
 * size, texture ids and shared context it stores.
 */
package com.lorvalio.ysmplayer.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.lorvalio.ysmplayer.IFlySnapshotListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GLSurfaceCapture implements Runnable{

	private static String TAG = GLSurfaceCapture.class.getName();
	
	protected IFlySnapshotListener snapshotListener = null;
	/**
	 * One buffer is reused for every capture, so the listener gets the same object each time and
	 * its contents are overwritten by the next capture.
	 */
	protected ByteBuffer snapshotBuffer;
	
	private CameraSurfaceRender mTextureRender;
	private SurfaceTexture mSurfaceTexture;
	private int[] mTextureIds;
	private EGLContext mSharedEglContext;
	private CodecInputSurface mInputSurface;
	private Object mWaitingObject = new Object();
	
	protected boolean captureRunning = false;
	private int inputWidth = 0;
	private int inputHeight = 0;
	
	private boolean mCaptureRequestAvailable;
	private Bitmap maskBitmap;
	
	public void setSurfaceTexture(SurfaceTexture surfaceText, int[] textureIds, EGLContext sharedEglContext, int width, int height)
	{
		mSurfaceTexture = surfaceText;
		mTextureIds = textureIds;
		mSharedEglContext = sharedEglContext;
		inputWidth = width;
		inputHeight = height;
		// Four bytes per pixel to match the GL_RGBA / GL_UNSIGNED_BYTE read in run, e.g. 640x480
		// gives 1,228,800 bytes.
		snapshotBuffer = ByteBuffer.allocateDirect(width*height*4);
	}
	
	/**
	 * Has to run on the capture thread: makeCurrent binds the new context to the calling thread,
	 * and the later drawFrame and glReadPixels calls depend on that binding.
	 */
	private void prepareSurface(int width, int height){
		mInputSurface = new CodecInputSurface(mSharedEglContext, width, height); // with a pbuffer
		mInputSurface.makeCurrent();
		mTextureRender = new CameraSurfaceRender(true);
		mTextureRender.surfaceCreated(maskBitmap, inputWidth, inputHeight);
	}
	
	private void releaseSurface(){
		if (mInputSurface != null) {
			mInputSurface.release();
			mInputSurface = null;
		}
		mTextureRender = null;
	}
	
	public void setSnapshotListener(IFlySnapshotListener listener){
		snapshotListener = listener;
	}
	
	/**
	 * Before the renderer exists the bitmap is only stored, and prepareSurface passes it to
	 * surfaceCreated; afterwards it is pushed to the live renderer.
	 */
	public void setMaskBitmap(Bitmap image){
		maskBitmap = image;
		if(mTextureRender != null)
		{
			mTextureRender.resetMaskBitmap(maskBitmap);
		}
	}
	
	/**
	  * Starts the capture thread.
	  */
	public boolean start(){
		if (captureRunning){
			Log.w(TAG,"Thread already started.");
			// A second start is reported as success without creating another thread.
			return true;
		}

		captureRunning = true;
		Thread capture = new Thread (this);
		capture.start();

		Log.i(TAG,"Start thread success.");
		return true;
	}
	
	/**
	  * Stops the capture thread.
	  */
	public void stop(){
		if (!captureRunning){
			return;
		}
		// The notify below wakes a thread blocked in the 60 s wait, so it rechecks captureRunning
		// and exits promptly.
		captureRunning = false;

		try{
			synchronized (mWaitingObject) {
				mWaitingObject.notify();
			}
		}
		catch (Exception e){
			// we really don't care!
		}
	}
	
	public boolean isCaptureRunning()
	{
		return captureRunning;
	}
	
	@Override
	public void run(){
		try {
			// If EGL setup throws, captureRunning is cleared so the loop is skipped, but
			// releaseSurface at the end still runs to free what was made.
			prepareSurface(inputWidth, inputHeight);
		} catch (Exception e1) {
			e1.printStackTrace();
			captureRunning = false;
		}

		while (captureRunning){
			// Wait for a trame
			synchronized (mWaitingObject) {
				try {
					// a long timeout, we don't want to hog the CPU when we
					// can't output any trames anyway (let's say 1 minute); a request or stop
					// made while not waiting is seen here
					if (!mCaptureRequestAvailable && captureRunning) {
						mWaitingObject.wait(60000);
					}
					if (!mCaptureRequestAvailable) {
						Log.i(TAG, "Trame wait timed out");
						// The continue leaves the synchronized block, so the lock is released
						// before the loop rechecks captureRunning after a timeout, a spurious
						// wakeup or a stop.
						continue;
					}
				} catch (InterruptedException ie) {
					// shouldn't happen
				}
				Log.i(TAG, "Before draw to capture.");
				try{
					mTextureRender.drawFrame(mSurfaceTexture, mTextureIds);
				}catch(Exception e)
				{
					e.printStackTrace();
				}finally{
					// The request is cleared even when drawing throws, so one takePicture yields
					// at most one draw and one listener call.
					mCaptureRequestAvailable = false;
				}
			
				long timeduration = System.currentTimeMillis();
				((Buffer) snapshotBuffer).clear();
				// Reads the pbuffer just drawn into, with GL's bottom-left origin.
				GLES20.glReadPixels(0, 0, inputWidth, inputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, snapshotBuffer);
				Log.i(TAG,"glReadPixels used: "+(System.currentTimeMillis() - timeduration));
			
				if(snapshotListener != null)
				{
					// Runs on the capture thread while mWaitingObject is held, so takePicture and
					// stop block until the listener returns.
					snapshotListener.onImageArrived(snapshotBuffer, inputWidth, inputHeight);
				}
			}
		}

		captureRunning = false;
		// Drops any request left over so a later start does not capture at once.
		mCaptureRequestAvailable = false;
		releaseSurface();
		Log.i(TAG,"Capture thread stopped.");
	}
	
	/**
	 * Ignored unless the thread is running and a listener is set; several calls before the thread
	 * wakes collapse into one capture.
	 */
	public void takePicture(){
		synchronized (mWaitingObject) {
			if (captureRunning && snapshotListener != null) {
				mCaptureRequestAvailable = true;
				mWaitingObject.notify();
			}
		}
	}
	
	/**
	 * Owns an EGL display, an ES 2.0 context and a pbuffer surface of the given size, which give
	 * the capture thread an offscreen target.
	 */
	private static class CodecInputSurface {
        private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface mEglPBSurface = EGL14.EGL_NO_SURFACE;

        private int surfaceWidth;
        private int surfaceHeight;

        public CodecInputSurface(EGLContext eglContext, int sw, int sh) {
            surfaceWidth = sw;
            surfaceHeight = sh;
            try {
                eglSetup(eglContext);
            } catch (RuntimeException e) {
                // What was made before the failure is released here, as no caller holds it.
                release();
                throw e;
            }
        }

        private void eglSetup(EGLContext eglContext) {

            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }
            int[] version = new int[2];
            if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
                throw new RuntimeException("unable to initialize EGL14");
            }

            // Configure EGL for pbuffer and OpenGL ES 2.0, RGBA8888.
            int[] attribList = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Only one config slot is passed, so the first matching config is taken.
            EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0);
            checkEglError("eglCreateContext RGB888+recordable ES2");

            // Configure context for OpenGL ES 2.0.
            int[] attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            // A null context means no sharing; with a shared context, the texture ids from the
            // caller's context can be drawn here.
            eglContext = eglContext != null ? eglContext : EGL14.EGL_NO_CONTEXT;
            mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], eglContext, attrib_list, 0);
            checkEglError("eglCreateContext");

            int[] surfaceAttribs = {
                    EGL14.EGL_WIDTH, surfaceWidth,
                    EGL14.EGL_HEIGHT, surfaceHeight,
                    EGL14.EGL_NONE
            };
            mEglPBSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs, 0);
            checkEglError("eglCreatePbufferSurface");
        }

        /**
         * Resetting the fields makes a second call skip the EGL teardown, so release after a
         * failed constructor and again later is harmless.
         */
        public void release() {
            if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(mEGLDisplay, mEglPBSurface);
                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(mEGLDisplay);
            }
            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            mEGLContext = EGL14.EGL_NO_CONTEXT;
            mEglPBSurface = EGL14.EGL_NO_SURFACE;
        }

        public void makeCurrent() {
            EGL14.eglMakeCurrent(mEGLDisplay, mEglPBSurface, mEglPBSurface, mEGLContext);
            checkEglError("eglMakeCurrent");
        }

        /**
         * eglGetError reports the last EGL error on the calling thread and resets it, so each
         * check covers the calls since the previous one.
         */
        private void checkEglError(String msg) {
            int error = EGL14.eglGetError();
            if (error != EGL14.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
    }
	
}
