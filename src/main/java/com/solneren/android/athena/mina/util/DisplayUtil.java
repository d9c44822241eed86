/*
 * Converts pixel sizes to sp.
 */
package com.solneren.android.athena.mina.util;

/**
 * 屏幕尺寸换算
 */
public class DisplayUtil {

	/**
	 * px 换算成 sp
	 * @param fontScale DisplayMetrics.scaledDensity
	 */
	public static int px2sp(float pxValue, float fontScale) {
		// Adding 0.5 before the cast rounds to nearest: 31 px at 2.0 gives 15.5 + 0.5, which
		// becomes 16.
		return (int) (pxValue / fontScale + 0.5f);
	}
}
