/*
 * Sends a JSON POST and returns the reply body as a string, or null on any failure. getContent
 * first checks connectivity, then writes the body with a fixed length and reads the status code.
 * It reads the full body only on 200, and the connection is disconnected on every path.
 */
package com.solneren.android.athena.httpconnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solneren.android.athena.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 后台接口访问：参数以JSON正文POST到 BASE_URL + 接口路径（见UrlStrings），返回应答文本。
 * 须在工作线程中调用；网络不可用、连接失败或应答码不是200时返回null。
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";

	/** 后台地址，以/结尾，接口路径直接接在后面 */
	public static final String BASE_URL = "http://api.example:8088/";

	private static final int CONNECT_TIMEOUT = 10 * 1000;   //连接超时
	private static final int READ_TIMEOUT = 20 * 1000;      //读取超时
	private static final String CHARSET = "UTF-8";

	public static String getContent(Context context, String path, JSONObject params) {
		if (!isNetworkAvailable(context)) {
			AppLog.e(TAG, "网络不可用：" + path);
			return null;
		}
		HttpURLConnection conn = null;
		try {
			// A null params object still sends an empty JSON object, so the request body is never
			// empty.
			byte[] body = (params == null ? "{}" : params.toString()).getBytes(CHARSET);
			conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/json; charset=" + CHARSET);
			conn.setRequestProperty("Accept", "application/json");
			// Fixed-length mode sends the byte count as Content-Length; it is taken after UTF-8
			// encoding, so multibyte characters are counted correctly.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			// getResponseCode sends the request and waits for the status; any code other than 200
			// returns null without reading the body.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				AppLog.e(TAG, path + " 应答码：" + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					buf.write(b, 0, n);
				}
				// The body is always decoded as UTF-8, whatever charset the response declares.
				return new String(buf.toByteArray(), CHARSET);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Timeouts arrive here as IOExceptions, after 10 s while connecting or 20 s without
			// data while reading, and also return null.
			AppLog.e(TAG, path + " 请求失败：" + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 当前是否有可用的网络连接 */
	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as unavailable.
		return info != null && info.isConnected();
	}
}
