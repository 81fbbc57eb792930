/*
 * Bridges a GLSurfaceView to native rendering code. GL callbacks call InitGL when the surface is
 * created and RenderFrame for each draw. SetRenderWH sets the frame size and target rectangle, and
 * setYUVData passes each frame's planes.
 */
package com.evdavel.zsight.decode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class NativeRender implements GLSurfaceView.Renderer {
    Context mContext;

    public NativeRender(Context context) {
        mContext = context;
    }

    public void SetRenderWH(int aW, int aH, Rect aDst) {
        InitRender(aW, aH);
        // Passes the rect's left, top, right and bottom values in that order.
        SetVideoRect(aDst.left, aDst.top, aDst.right, aDst.bottom);
    }

    /**
     * Splits a planar 4:2:0 buffer into separate Y, U and V arrays; aYUV must hold at least
     * w*h*3/2 bytes. Example: 640x480 gives Y 307200 bytes, then U 76800 from offset 307200, then
     * V 76800 from offset 384000.
     */
    public void setYUVData(byte[] aYUV, int aW, int aH) {
        int lenY = aW * aH;
        int lenU = (aW * aH) >> 2;
        int lenV = (aW * aH) >> 2;
        byte[] dataY = new byte[lenY];
        byte[] dataU = new byte[lenU];
        byte[] dataV = new byte[lenV];
        System.arraycopy(aYUV, 0, dataY, 0, lenY);
        System.arraycopy(aYUV, lenY, dataU, 0, lenU);
        System.arraycopy(aYUV, lenY + lenU, dataV, 0, lenV);
        FillYUVData(dataY, dataU, dataV);
    }

    public native void InitRender(int width, int height);

    public native void InitGL();

    public native void ReleaseRender();

    public native void RenderFrame();

    public native void SetVideoRect(int x, int y, int width, int height);

    public native void FillYUVData(byte[] yData, byte[] uData, byte[] vData);

    // Renderer
    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        InitGL();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        RenderFrame();
    }

}
