/*
 * Static platform helpers that catch failures and return a fallback instead of throwing: an empty
 * Android ID, null package info, false when an activity cannot start, and a null process name.
 * makeStatusBarTransparent lets an activity's content reach under a tinted status bar. It uses
 * window flags on Lollipop and later, and an added overlay view on KitKat.
 */
package com.beldedor.dailygames.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

public class SystemUtils {

    private static final String TAG = SystemUtils.class.getSimpleName();

    public static String getAndroidId(Context context) {
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null from the settings provider becomes an empty string, so callers never see
            // null.
            if (androidId == null) androidId = "";
        } catch (Exception e) {
            androidId = "";
        }
        return androidId;
    }

    /**
     * Null-safe equality: two nulls are equal, and a non-null o1 decides through its own equals.
     */
    public static boolean objectEquals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static PackageInfo getPackageInfo(Context ctx, final String packageName) {
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packageInfo;
        try {
            // Any failure, including NameNotFoundException for a package that is not installed,
            // yields null, and isPackageInstalled depends on that.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (Throwable t) {
            return null;
        }
        return packageInfo;
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to; a wrong T fails with
     * ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSystemService(Context context, String serviceName) {
        return (T) context.getSystemService(serviceName);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    /**
     * 安全启动activity，不会crash。
     *
     * @return intent是否成功启动
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        boolean started = false;
        try {
            // A context that is not an Activity has no task to launch into, so
            // FLAG_ACTIVITY_NEW_TASK is added unless it is already set. This changes the caller's
            // intent object.
            if (!(context instanceof Activity) && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK)
                == 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            started = true;
        } catch (Throwable e) {
            // Any failure, such as no matching activity, is logged and reported as false.
            Log.w(TAG, "Could not start activity: " + intent, e);
        }
        return started;
    }

    public static String getProcessName() {
        byte[] buf = new byte[256];
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream("/proc/self/cmdline"));
            // Reads at most 255 bytes, so buf[255] stays zero. cmdline holds NUL-separated
            // arguments, and the first one is the process name.
            in.read(buf, 0, 255);
        } catch (Exception e) {
            //May throw FileNotFoundException.
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }

        String arg0 = null;
        int i;
        // Finds the end of the first argument at the first NUL byte. If the read failed, the
        // buffer is still all zeros, i stays 0, and null is returned.
        for (i = 0; i < buf.length && buf[i] != 0x00; i++) {
        }
        if (i > 0) {
            byte[] nameBytes = new byte[i];
            System.arraycopy(buf, 0, nameBytes, 0, i);
            arg0 = new String(nameBytes);
        }
        return arg0;
    }

    public static void makeStatusBarTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            // Skip if this is a fullscreen activity
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                Log.i(TAG, "Not making status bar transparent as this is a fullscreen activity.");
                return;
            }

            ViewGroup decorView = (ViewGroup) window.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw under the status bar.
                // DRAWS_SYSTEM_BAR_BACKGROUNDS, with TRANSLUCENT_STATUS cleared, lets
                // setStatusBarColor take effect.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(0x20000000);
            } else {
                // Make status bar translucent black
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // A view the height of the status bar is pinned to the top of the decor view,
                // where it tints the translucent bar.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.getStatusBarHeight(activity));
                params.gravity = Gravity.TOP;
                View statusBarView = new View(activity);
                statusBarView.setLayoutParams(params);
                statusBarView.setBackgroundColor(0x20000000);
                decorView.addView(statusBarView);
            }
        }
    }
}
