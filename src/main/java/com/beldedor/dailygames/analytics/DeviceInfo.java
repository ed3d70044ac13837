/*
 * Static helpers that read app, device and display properties through Android framework calls,
 * returning strings or numbers suitable as analytics values. Most getters wrap the call in a try
 * block and return a default ("", 0 or "l") when it throws, so a missing permission or service
 * does not stop the caller. getDisplayMetrics is the exception: it lets errors propagate, and only
 * the width and height wrappers catch them.
 */
package com.beldedor.dailygames.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.talletra.stats.ChannelStats;

import java.util.Locale;

public class DeviceInfo {

	/**
	 * Starts as "" and is only read in this class.
	 */
	private static String gaid = "";

	public static String getGaid() {
		return gaid;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getSystemVersion() {
		// SDK_INT as text, e.g. "28" on Android 9.
		return "" + Build.VERSION.SDK_INT;
	}

	public static String getAppPackageName(Context context) {
		String packageName = "";
		try {
			packageName = context.getPackageName();
		} catch (Throwable e) {
		}
		return packageName;
	}

	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			// Returns 0 when the package manager cannot find this app's own package name.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return versionName;
	}

	public static String getDeviceId(Context context) {
		String deviceId = "";
		try {
			// Any Throwable, such as a SecurityException when the phone-state permission is
			// missing, leaves the result as "".
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch (Throwable t) {
		}
		return deviceId;
	}

	public static String getAndroidId(Context context) {
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable t) {
		}
		return androidId;
	}

	public static String getOrientation(Context context) {
		String info = "l";
		try {
			// Any value but portrait, including undefined (0), is reported as "l".
			info = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "p" : "l";
		} catch (Throwable t) {
		}
		return info;
	}

	public static String getStaToken(Context context) {
		String tk = "";
		try {
			tk = ChannelStats.getChannel(context);
		} catch (Throwable t) {
		}
		return tk;
	}

	public static boolean isFacebookInstalled(Context context) {
		return isPackageInstalled("com.facebook.katana", context);
	}

	private static boolean isPackageInstalled(String packagename, Context context) {
		// Starts true and only flips to false when getPackageInfo throws, such as
		// NameNotFoundException for a package that is not installed.
		boolean installed = true;
		try {
			context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (Throwable e) {
			installed = false;
		}
		return installed;
	}

	public static String getLanguage(Context context) {
		String language = "";
		try {
			Locale locale = context.getResources().getConfiguration().locale;
			// Locale.toString joins language and country, e.g. "en_US".
			language = locale.toString();
		} catch (Throwable t) {
		}
		return language;
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static String getScreenWidth(Context context) {
		String info = "";
		try {
			// Pixel counts as text, e.g. "1080"; any failure in getDisplayMetrics leaves "".
			info = getDisplayMetrics(context).widthPixels + "";
		} catch (Throwable t) {
		}
		return info;
	}

	public static String getScreenHeight(Context context) {
		String info = "";
		try {
			info = getDisplayMetrics(context).heightPixels + "";
		} catch (Throwable t) {
		}
		return info;
	}

}
