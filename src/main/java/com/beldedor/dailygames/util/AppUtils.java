/*
 * Static helpers built on the system utility base. They build a table of common request
 * parameters, check and format dates and times, debounce clicks, show snackbars, and start intents
 * that open a game, an email app, a Play Store page or the background service. The parameter table
 * is built once when the class loads, and the click debounce keeps one timestamp for the whole
 * process.
 */
package com.beldedor.dailygames.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.util.Log;

import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ext.DensityUtils;
import com.beldedor.dailygames.ext.DeviceUtils;
import com.beldedor.dailygames.ext.SnackbarUtils;
import com.beldedor.dailygames.ext.SystemUtils;
import com.beldedor.dailygames.service.HolaApiService;
import com.beldedor.gamerunner.ui.GameRunnerBaseActivity;
import com.casual.gameday.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public class AppUtils extends SystemUtils {

    /**
     * paramKeys and paramValues are parallel arrays: the value at each index belongs to the key at
     * the same index, so both must keep the same length and order. The values, including screen
     * width and height, are computed once at class load from the application instance.
     */
    private final static String[] paramKeys = new String[]{"al", "engineVer", "appVer", "channelId", "vendorId", "productId", "w", "h"};
    private final static String[] paramValues = new String[]{String.valueOf(DeviceUtils.getSdkInt()), "", String.valueOf(1062), "32400", "00", "400133",
            String.valueOf(DeviceUtils.getScreenWidth(AppContext.getInstance())), String.valueOf(DeviceUtils.getScreenHeight(AppContext.getInstance()))};

    /**
     * Time of the last accepted click, shared by every caller of tryAcquireClick.
     */
    private static long lastClickTime;

    public static int dipToPx(Context context, float dipValue) {
        return DensityUtils.dp2px(context, dipValue);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    /**
     * The app package name, which AppContext uses as the cache and preferences key.
     */
    public static String getCacheKey() {
        return "com.casual.gameday";
    }

    /**
     * Returns true when t1 falls on a different calendar day than now (year, month and day in the
     * default time zone). It also returns true when timeDelta is positive and more than timeDelta
     * milliseconds have passed since t1. Example: t1 one hour ago today with timeDelta of 30
     * minutes gives true; with timeDelta 0 only the day check applies, so the same t1 gives false.
     */
    public static boolean isExpired(long t1, long timeDelta) {
        Calendar calt1 = Calendar.getInstance();
        calt1.setTime(new Date(t1));
        int year1 = calt1.get(Calendar.YEAR);
        int month1 = calt1.get(Calendar.MONTH) + 1;
        int day1 = calt1.get(Calendar.DAY_OF_MONTH);
        int hour1 = calt1.get(Calendar.HOUR);
        int minute1 = calt1.get(Calendar.MINUTE);
        int second1 = calt1.get(Calendar.SECOND);

        Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date(System.currentTimeMillis()));
        int yearNow = calNow.get(Calendar.YEAR);
        int monthNow = calNow.get(Calendar.MONTH) + 1;
        int dayNow = calNow.get(Calendar.DAY_OF_MONTH);
        int hourNow = calNow.get(Calendar.HOUR);
        int minuteNow = calNow.get(Calendar.MINUTE);
        int secondNow = calNow.get(Calendar.SECOND);

        return !((year1 == yearNow) && (month1 == monthNow) && (day1 == dayNow)) || (timeDelta > 0 && System.currentTimeMillis() - t1 > timeDelta);
    }

    public static Snackbar showSnackbar(Activity activity, String message, int duration) {
        return showSnackbar(activity, message, duration, null);
    }

    public static Snackbar showSnackbar(Activity activity, String message, int duration, Snackbar.Callback callback) {
        // The callback is attached only when it is non-null, and the snackbar is shown before it
        // is returned to the caller.
        Snackbar snackbar = SnackbarUtils.make(activity, message, duration, -13487566, activity.getResources().getColor(R.color.d5), -11751600);
        if (null != callback) {
            snackbar.setCallback(callback);
        }
        snackbar.show();
        return snackbar;
    }

    public static void fillCommonParams(HashMap<String, String> params) {
        // Copies each key-value pair by index and overwrites any existing entries with the same
        // keys. It then adds the locale, which, unlike the other values, is read fresh on each
        // call.
        for (int i = 0, len = paramKeys.length; i < len; ++i) {
            params.put(paramKeys[i], paramValues[i]);
        }
        params.put("locale", DeviceUtils.getLocale(AppContext.getInstance()));
    }

    public static void openGame(Context context, GameData game) {
        // clicked game event
        HashMap<String, String> map = new HashMap<>();
        // Records a click event keyed by the game's package before the game is launched.
        map.put("__play_game_pkg", game.pkg);
        AnalyticsReporter.trackEvent("_CLK_GE", map);

        Intent intent = new Intent(context, GameRunnerBaseActivity.class);
        // NEW_TASK lets this start from a context that is not an Activity; the game data travels
        // as an extra under key_game_data.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_game_data", game);
        context.startActivity(intent);
    }

    public static boolean tryAcquireClick() {
        // Allows a click when at least 500 ms have passed since the last accepted one, or when the
        // difference is zero or negative, as after the clock moves back. Only accepted clicks
        // update the stamp. Example: a click accepted at 1000 makes a call at 1300 refused and a
        // call at 1500 accepted.
        boolean canRun = System.currentTimeMillis() - lastClickTime >= 500 || System.currentTimeMillis() - lastClickTime <= 0;
        if (canRun) {
            lastClickTime = System.currentTimeMillis();
        }
        return canRun;
    }

    public static boolean isEnglishLocale() {
        // Compares the whole locale string, so only an exact en_US match counts.
        return DeviceUtils.getLocale(AppContext.getInstance()).equals("en_US");
    }

    public static String getMonthDayText() {
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date(System.currentTimeMillis()));
        int monthNow = calNow.get(Calendar.MONTH);
        int dayNow = calNow.get(Calendar.DAY_OF_MONTH);
        String monthName = "";
        // Calendar months are zero-based constants mapped to English names, giving results such as
        // "March 5".
        switch (monthNow) {
            case Calendar.JANUARY:
                monthName = "January";
                break;
            case Calendar.FEBRUARY:
                monthName = "February";
                break;
            case Calendar.MARCH:
                monthName = "March";
                break;
            case Calendar.APRIL:
                monthName = "April";
                break;
            case Calendar.MAY:
                monthName = "May";
                break;
            case Calendar.JUNE:
                monthName = "June";
                break;
            case Calendar.JULY:
                monthName = "July";
                break;
            case Calendar.AUGUST:
                monthName = "August";
                break;
            case Calendar.SEPTEMBER:
                monthName = "September";
                break;
            case Calendar.OCTOBER:
                monthName = "October";
                break;
            case Calendar.NOVEMBER:
                monthName = "November";
                break;
            case Calendar.DECEMBER:
                monthName = "December";
                break;
        }
        return monthName + " " + dayNow;
    }

    public static long getTimeAtHour(int hour) {
        // Returns today's date in the default time zone at the given hour, with minutes, seconds
        // and milliseconds cleared. Calendar is lenient by default, so an hour of 24 rolls over to
        // midnight of the next day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
    }

    public static String getDateDaysAgo(int differ) {
        Calendar calNow = Calendar.getInstance();
        // Steps back a fixed number of 24-hour periods. The 1000L factor makes the multiplication
        // use long arithmetic, so large counts do not overflow int. A negative differ gives a
        // future date.
        calNow.setTimeInMillis(calNow.getTimeInMillis() - differ * 1000L * 60 * 60 * 24);
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(calNow.getTimeInMillis()));
    }

    public static void sendFeedbackEmail(Context context, String subject, String content) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The recipient address comes from a string resource, and the chooser lets the user pick
        // which app sends the mail.
        emailIntent.setData(Uri.parse("mailto:" + context.getResources().getString(R.string.d7)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(emailIntent, "请选择邮件类应用"));
    }

    public static void openPlayStore(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void startHolaService(Context context, String action) {
        // Explicit service intent, limited to this app's package, that carries the caller's
        // action.
        Intent intent = new Intent(context, HolaApiService.class);
        intent.setAction(action);
        intent.setPackage("com.casual.gameday");
        context.startService(intent);
    }

    @SuppressLint("LongLogTag")
    public static boolean isAppInBackground(final Context context) {
        Log.d("Tam: isBackground.packageName1", context.getPackageName());
        // Looks for the running process named like this app's package. It returns true only when
        // that process's importance equals IMPORTANCE_BACKGROUND, so other non-foreground levels
        // count as not in the background. It returns false when no process matches.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            Log.d("Tam: isBackground.processName", appProcess.processName);
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.d("Tam: isBackground.importance", String.valueOf(appProcess.importance));
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    Log.i("后台", appProcess.processName);
                    return true;
                } else {
                    Log.i("前台", appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }
}
