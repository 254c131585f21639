/*
 * Compiles a pass-through external-texture shader and draws one quad over a viewport of the stored
 * size. surfaceCreated must run on the GL thread before drawFrame, since drawFrame uses the
 * program, vertex buffer and texture it creates.
 */
package com.lorvalio.ysmplayer.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Plain stand-in for the engine's GL renderer of the camera texture: it creates the external
 * camera texture and draws it over the whole surface with one shader pass. The mask bitmap is
 * kept but not drawn. Off-screen renders read back with glReadPixels (bottom-up rows) are made
 * with flip, so the rows come out top-down.
 */
public class CameraSurfaceRender {
	private static final String VERTEX_SHADER =
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
			"}\n";
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
			"}\n";

	private final boolean flip;
	private final float[] texMatrix = new float[16];
	private int[] textureIds = new int[1];
	private FloatBuffer vertices;
	private int program;
	private int width;
	private int height;
	private Bitmap maskBitmap;

	public CameraSurfaceRender(boolean flip) {
		this.flip = flip;
	}

	public void surfaceCreated(Bitmap mask, int width, int height) {
		maskBitmap = mask;
		this.width = width;
		this.height = height;
		float top = flip ? -1f : 1f;
		float[] quad = {-1f, -top, 0f, 0f, 1f, -top, 1f, 0f, -1f, top, 0f, 1f, 1f, top, 1f, 1f};
		vertices = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertices.put(quad).position(0);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		GLES20.glGenTextures(1, textureIds, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public void resetMaskBitmap(Bitmap mask) {
		maskBitmap = mask;
	}

	public void surfaceSizeChanged(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getTextureId(int index) {
		return textureIds[index];
	}

	public int[] getTextureIds() {
		return textureIds;
	}

	public void drawFrame(SurfaceTexture surfaceTexture) {
		drawFrame(surfaceTexture, textureIds);
	}

	/**
	 * Draws the camera texture (ids of the render that owns it) with the texture's transform.
	 */
	public void drawFrame(SurfaceTexture surfaceTexture, int[] ids) {
		surfaceTexture.getTransformMatrix(texMatrix);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		vertices.position(0);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(position);
		vertices.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
	}
}
