/*
 * Reads screen facts from a Context: whether it is portrait, the full display size in pixels, and
 * a coarse device class taken from the smallest width in dp. getCenteredRect combines the first
 * two to place a band of a given thickness in the middle of the screen along its width in portrait
 * or its height in landscape.
 */
package com.zallevan.client.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zallevan.client.api.ExceptionErrorLogHelper;


/**
 * 屏幕工具类，获取屏幕相关信息
 *
 */
public class ScreenUtil {

	/**
	 * 判断是否竖屏
	 *
	 * @param context 上下文
	 * @return true-竖屏，false-横屏
	 */
	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}


	/**
	 * 获取屏幕中心的 Rect
	 * <p>
	 * 在横屏和竖屏的情况下，计算屏幕中心区域的矩形
	 * 竖屏时在宽度方向居中，横屏时在高度方向居中。
	 *
	 * @param context 上下文对象，用于获取屏幕尺寸信息
	 * @param size    居中方向上的尺寸
	 * @param length  另一方向上的边界
	 * @return 居中的 Rect 对象，表示屏幕中心的区域
	 */
	public static Rect getCenteredRect(Context context, int size, int length) {
		int[] screenSize = getScreenSize(context);

		int left, top, right, bottom;
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];

		// 竖屏
		if (isPortrait(context)) {
			// Example: width 1080 and size 200 in portrait give left 440, right 640, top 0 and
			// bottom = length; an odd leftover pixel is dropped by the integer division.
			left = (screenWidth - size) / 2;
			top = 0;
			right = left + size;
			bottom = length;
		} else { // 横屏
			left = 0;
			top = (screenHeight - size) / 2;
			right = length;
			bottom = top + size;
		}
		return new Rect(left, top, right, bottom);
	}

	public static int[] getScreenSize(Context context) {
		int[] size = new int[2];
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;

		// getRealSize is reached through reflection. When it works, the full display size replaces
		// the metrics size, which can leave out system bars; on any failure the metrics values are
		// kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
				widthPixels = realSize.x;
				heightPixels = realSize.y;
			} catch (Throwable ignored) {

			}

		}
		size[0] = widthPixels;
		size[1] = heightPixels;
		return size;
	}

	public static DeviceCategory getDeviceCategory(Context context) {
		try{
			if (context == null) return DeviceCategory.MOBILE;
			// Thresholds in dp: 900 or more is TV_LARGE, 720 to 899 is DESKTOP, 250 or less is
			// WATCH_SMALL, and anything between is MOBILE. A null context or an exception also
			// gives MOBILE.
			int smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
			if (smallestWidth >= 900) {
				return DeviceCategory.TV_LARGE;
			} else if (smallestWidth >= 720) {
				return DeviceCategory.DESKTOP;
			} else if (smallestWidth <= 250) {
				return DeviceCategory.WATCH_SMALL;
			} else {
				return DeviceCategory.MOBILE;
			}
		}catch (Exception e){
			ExceptionErrorLogHelper.appendMessageAndLogError(e,new StringBuilder("getClassifyDevice error "),"ScreenUtil");
		}
		return DeviceCategory.MOBILE;
	}

	/**
	 * Each constant carries a label, returned by getName, that differs from the constant name for
	 * TV_LARGE and WATCH_SMALL. getDeviceCategory never returns UNKNOWN.
	 */
	public enum DeviceCategory {
		TV_LARGE("BIG_SCREEN"),
		DESKTOP("DESKTOP"),
		MOBILE("MOBILE"),
		WATCH_SMALL("SMART_SCREEN"),
		UNKNOWN("UNKNOWN");

		private String name;
		DeviceCategory(String name) {this.name = name;}
		public String getName() {return name;}
	}
}
