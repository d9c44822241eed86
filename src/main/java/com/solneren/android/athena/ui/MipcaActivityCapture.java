/*
 * Camera screen that decodes QR codes from live preview frames. onResume opens the camera and
 * starts the preview once the surface exists, and onPreviewFrame tries each frame until one
 * decodes. handleDecode then closes the camera and either returns the text or opens OrderActivity,
 * depending on the mode chosen with the two buttons. onPause always releases the camera, so each
 * resume opens it again.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.R;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 二维码扫描：打开相机，逐帧识别二维码。
 * 默认（登录绑定）模式把扫描结果放在"result"里返回给首页；核对订单模式直接打开订单界面。
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private static final String TAG = "MipcaActivityCapture";
	private Camera mCamera;
	private int previewWidth, previewHeight;		//预览帧的宽高
	private boolean hasSurface = false;
	private boolean checkOrder = false;				//核对订单模式
	private View checkOrderBtn, loginBindBtn;
	private MultiFormatReader multiFormatReader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManageApplication.getInstance().setCurContext(this);
		setContentView(R.layout.activity_capture);
		ActivityManageApplication.getInstance().addActivity(this);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// The reader only tries QR codes, not other barcode formats.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);

		checkOrderBtn = findViewById(R.id.check_order);
		loginBindBtn = findViewById(R.id.login_bind);
		checkOrderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckOrder(true);
			}
		});
		loginBindBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckOrder(false);
			}
		});
		// 和首页一样，只有"0"表示没有CRM权限：不能登录绑定，只能核对订单
		if ("0".equals(getIntent().getStringExtra("crm_access_flag"))) {
			loginBindBtn.setVisibility(View.GONE);
			setCheckOrder(true);
		} else {
			setCheckOrder(false);
		}
	}

	/**
	 * Keeps exactly one of the two mode buttons selected, matching the flag that handleDecode
	 * reads.
	 */
	private void setCheckOrder(boolean checkOrder) {
		this.checkOrder = checkOrder;
		checkOrderBtn.setSelected(checkOrder);
		loginBindBtn.setSelected(!checkOrder);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!openCamera()) {
			Toast.makeText(this, "无法打开相机，请检查相机权限", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// The surface may still exist from before a pause. If it does not, surfaceCreated starts
		// the preview once the surface is ready.
		if (hasSurface) {
			startPreview(surfaceHolder);
		} else {
			// 预览界面创建好之后再开始预览
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	/**
	 * 打开相机并设置预览回调，每一帧都交给 onPreviewFrame 识别
	 */
	private boolean openCamera() {
		try {
			// Camera.open opens the first back-facing camera. It returns null when there is none
			// and throws when the camera is busy or not permitted.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			AppLog.e(TAG, "打开相机失败:" + e);
			mCamera = null;
		}
		if (mCamera == null) {
			return false;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous focus is set only when it is listed, since setParameters rejects unsupported
		// values.
		if (focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		// The preview size is stored because each frame buffer arrives with no size of its own.
		Camera.Size size = parameters.getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		mCamera.setPreviewCallback(this);
		return true;
	}

	private void startPreview(SurfaceHolder surfaceHolder) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			AppLog.e(TAG, "设置预览界面失败:" + e);
			return;
		}
		mCamera.startPreview();
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is removed before stopping and releasing, and mCamera becomes null, so
			// a late frame sees null and is ignored.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * 预览帧（NV21，前面 宽*高 个字节是亮度）里找二维码，找到就处理结果
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mCamera == null) {
			return;
		}
		// The crop covers the whole frame, with no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth,
				previewHeight, 0, 0, previewWidth, previewHeight, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result result = null;
		try {
			result = multiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			// 这一帧没有识别出二维码，等下一帧
		} finally {
			// reset runs whether or not the frame decoded, so no reader state carries over to the
			// next frame.
			multiFormatReader.reset();
		}
		if (result != null) {
			handleDecode(result.getText());
		}
	}

	/**
	 * 处理扫描结果
	 */
	private void handleDecode(String resultString) {
		AppLog.i(TAG, "扫描结果:" + resultString);
		// Closing first stops further frames, so one code is handled only once. The later
		// closeCamera in onPause then does nothing.
		closeCamera();
		Intent intent = new Intent();
		intent.putExtra("result", resultString);
		// In order mode the scan result goes to OrderActivity and nothing is returned to the
		// caller. Otherwise the caller gets RESULT_OK with "result".
		if (checkOrder) {
			intent.setClass(this, OrderActivity.class);
			startActivity(intent);
		} else {
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next resume waits for surfaceCreated before starting the preview.
		hasSurface = false;
	}
}
