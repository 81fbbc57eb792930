package com.evdavel.zsight.videodata;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 frames with OpenGL ES 2.0: the Y, U and V planes go into three luminance textures and
 * a fragment shader turns them into RGB (BT.601). The last frame is kept, so setting mIsNeedRender
 * and requesting a render draws it again (after a zoom or a drag of the view's rectangle).
 */
public class YUVRender implements GLSurfaceView.Renderer {
	private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";

	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "uniform sampler2D yTex;\n"
			+ "uniform sampler2D uTex;\n"
			+ "uniform sampler2D vTex;\n"
			+ "void main() {\n"
			+ "  float y = 1.1643 * (texture2D(yTex, vTexCoord).r - 0.0625);\n"
			+ "  float u = texture2D(uTex, vTexCoord).r - 0.5;\n"
			+ "  float v = texture2D(vTex, vTexCoord).r - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);\n"
			+ "}\n";

	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	Context mContext;

	/** True while a frame waits to be drawn; the decoder skips frames meanwhile. */
	public volatile boolean mIsNeedRender = false;

	private final Object mLock = new Object();
	private byte[] mDataYUV;
	private int mWidth;
	private int mHeight;
	private boolean mIsNewData = false;

	/** The view's drawing rectangle: left/top offsets, right/bottom the drawn width/height. */
	private Rect mDst;
	private int mSurfaceHeight;

	private int mProgram;
	private int[] mTextures;
	private FloatBuffer mVertices;
	private FloatBuffer mTexCoords;

	public YUVRender(Context context) {
		mContext = context;
		mVertices = toBuffer(VERTICES);
		mTexCoords = toBuffer(TEX_COORDS);
	}

	/**
	 * Sizes the frame buffer for aW x aH I420 frames and keeps aDst, read at every draw for the
	 * viewport. Called on the GL thread.
	 */
	public void SetRenderWH(int aW, int aH, Rect aDst) {
		synchronized (mLock) {
			if (mDataYUV == null || aW != mWidth || aH != mHeight) {
				mWidth = aW;
				mHeight = aH;
				mDataYUV = new byte[aW * aH * 3 / 2];
				mIsNewData = false;
			}
			mDst = aDst;
		}
	}

	public boolean IsWaitting() {
		return mIsNeedRender;
	}

	/**
	 * Copies an I420 frame (w*h Y, then w*h/4 U and V) for the next draw. Frames before
	 * SetRenderWH are dropped.
	 */
	public void setYUVData(byte[] aData) {
		synchronized (mLock) {
			if (mDataYUV == null) {
				return;
			}
			System.arraycopy(aData, 0, mDataYUV, 0, Math.min(aData.length, mDataYUV.length));
			mIsNewData = true;
			mIsNeedRender = true;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mProgram = createProgram();
		mTextures = new int[3];
		GLES20.glGenTextures(3, mTextures, 0);
		for (int texture : mTextures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// A new context has empty textures: the kept frame is uploaded again.
		synchronized (mLock) {
			mIsNewData = mDataYUV != null;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mSurfaceHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (mLock) {
			if (mDataYUV == null) {
				mIsNeedRender = false;
				return;
			}
			if (mIsNewData) {
				int ySize = mWidth * mHeight;
				int uvSize = ySize / 4;
				upload(0, mWidth, mHeight, 0);
				upload(1, mWidth / 2, mHeight / 2, ySize);
				upload(2, mWidth / 2, mHeight / 2, ySize + uvSize);
				mIsNewData = false;
			}
			if (mDst != null && mDst.right > 0 && mDst.bottom > 0) {
				// GL counts y from the bottom of the surface.
				GLES20.glViewport(mDst.left, mSurfaceHeight - mDst.top - mDst.bottom, mDst.right, mDst.bottom);
			}
		}
		GLES20.glUseProgram(mProgram);
		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertices);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
		GLES20.glEnableVertexAttribArray(texCoord);
		String[] samplers = { "yTex", "uTex", "vTex" };
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, samplers[i]), i);
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
		mIsNeedRender = false;
	}

	private void upload(int plane, int w, int h, int offset) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[plane]);
		ByteBuffer data = ByteBuffer.wrap(mDataYUV, offset, w * h);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
				GLES20.GL_UNSIGNED_BYTE, data);
	}

	private static int createProgram() {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
