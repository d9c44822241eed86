/*
 * Builds a cancelable loading dialog from the myprogressdialog layout, and composes a device
 * description string from build information and MinaChatUtils values.
 */
package com.solneren.android.athena;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnoro.jinlusupport.chat.MinaChatUtils;

/**
 * 工具方法
 */
public class Utils {

	/**
	 * 等待框
	 * @param msg 提示文字
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.myprogressdialog, null);
		TextView tipText = (TextView) view.findViewById(R.id.waittips);
		tipText.setText(msg);
		Dialog loadingDialog = new Dialog(context);
		// Cancelable, so the Back key dismisses it; no cancel callback is set here.
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(view);
		return loadingDialog;
	}

	/**
	 * 设备信息：型号_android_系统版本_应用版本_mac
	 */
	public static String getDevice(Context context) {
		// The parts are joined in this fixed order with underscores, and underscores inside a part
		// are not escaped, so the result cannot be split back reliably.
		return Build.MODEL + "_android_" + Build.VERSION.RELEASE + "_" + MinaChatUtils.getOldVerName(context, 1) + "_"
				+ MinaChatUtils.getMacAddress(context);
	}
}
