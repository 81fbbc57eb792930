package com.evdavel.zsight.ui.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Scans a camera's QR code with the phone's camera (layout capture). Preview frames are decoded
 * one at a time on a decode thread; the first code read is returned as the extra "Code" with
 * RESULT_OK. A caller that passes "ismainmenu" (the main menu and the LAN search screen) leaves
 * the next step to this screen: a device not yet added is searched for and its password asked,
 * as the add-device hub does with the returned code.
 */
public class Scanning extends BaseFragmentActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera mCamera;
	private int mFrameWidth, mFrameHeight;
	private boolean mHasSurface = false;
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	private final MultiFormatReader mReader = new MultiFormatReader();

	/** Decode results, on the main thread. */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				onResult((String) msg.obj);
			} else if (msg.what == R.id.decode_failed && mCamera != null) {
				mCamera.setOneShotPreviewCallback(Scanning.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.capture);
		super.onCreate(savedInstanceState);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		mReader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (mHasSurface) {
			openCamera(holder);
		} else {
			// The camera opens once the preview surface exists.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacksAndMessages(null);
		closeCamera();
		mDecodeThread.quit();
		if (!mHasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			// No camera, camera in use, or no permission: nothing to scan with.
			LogUtils.e(true, "Scanning: camera " + e);
			closeCamera();
			finish();
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		Camera.Size size = parameters.getPreviewSize();
		mFrameWidth = size.width;
		mFrameHeight = size.height;
		// The screen is portrait and the camera's sensor landscape.
		mCamera.setDisplayOrientation(90);
		mCamera.startPreview();
		mCamera.setOneShotPreviewCallback(this);
	}

	private void closeCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		mDecodeHandler.obtainMessage(R.id.decode, mFrameWidth, mFrameHeight, data).sendToTarget();
	}

	/**
	 * Reads a QR code from the luminance (Y) plane of an NV21 preview frame, on the decode thread.
	 */
	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
		} catch (ReaderException e) {
			// No code in this frame.
		} finally {
			mReader.reset();
		}
		if (result != null) {
			mHandler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
		} else {
			mHandler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	private void onResult(String code) {
		closeCamera();
		Intent data = new Intent();
		data.putExtra("Code", code);
		setResult(RESULT_OK, data);
		if (getIntent().hasExtra("ismainmenu")) {
			if (Utils.isExistOrAdd(this, code, true)) {
				showToast(R.string.device_added);
			} else {
				send(code);
				Intent intent = new Intent(this, EnterPasswordActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("search_qr_id", code);
				startActivity(intent);
			}
		}
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!mHasSurface) {
			mHasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}
}
