/*
 * Static device queries: the SDK level to act on, the locale, screen and navigation bar sizes, and
 * Meizu checks. The Meizu checks match lowercase Build PRODUCT, MODEL and MANUFACTURER strings
 * that are captured once when the class loads. The individual checks feed isMeizuDevice, which is
 * true when any of them matches.
 */
package com.beldedor.dailygames.ext;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.beldedor.dailygames.app.AppContext;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceUtils {
    /**
     * Lowercased once so that every check below can compare against lowercase literals.
     */
    private static final String product = Build.PRODUCT.toLowerCase();
    private static final String model = Build.MODEL.toLowerCase();
    private static final String manufacturer = Build.MANUFACTURER.toLowerCase();

    public static int getSdkInt() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt != Build.VERSION_CODES.KITKAT) {
            return sdkInt;
        }
        // 4.4.3 以下的 4.4 版本按 18 处理
        try {
            String release = Build.VERSION.RELEASE;
            // Example: release 4.4.2 splits into three parts with minor 2, so 18 is returned,
            // while 4.4.4 returns 19; a two-part 4.4 also falls through to 18.
            String[] parts = release.split("\\.");
            if (parts.length >= 3) {
                // parseInt throws on a non-numeric third part, and the catch turns that into the
                // 18 fallback.
                int minor = Integer.parseInt(parts[2]);
                if (minor >= 3) {
                    return sdkInt;
                }
            }
        } catch (Throwable t) {
        }
        return Build.VERSION_CODES.JELLY_BEAN_MR2;
    }


    /**
     * Returns the default Locale's toString, which joins language and country with an underscore,
     * as in en_US.
     */
    public static String getLocale(Context context) {
        return Locale.getDefault().toString();
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        // Width in pixels of the default display, which can leave out system decorations such as
        // the navigation bar; getNavigationBarHeight relies on that gap.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    public static boolean isMeizu() {
        return manufacturer.equals("meizu");
    }

    public static boolean isMeizuM9() {
        return product.contains("meizu_m9") && model.contains("m9");
    }

    public static boolean isMeizuMx() {
        return product.contains("meizu_mx");
    }

    public static boolean isMeizuMx2() {
        return product.contains("meizu_mx2");
    }

    public static boolean isMeizuMx3() {
        return product.contains("meizu_mx3");
    }

    public static boolean isMeizuMx4() {
        return product.contains("meizu_mx4");
    }

    /**
     * Also true when the trimmed product is exactly m1, a case isMeizuM1Note misses because it
     * needs the text m1 note.
     */
    public static boolean isMeizuDevice() {
        return isMeizu()
            || product.trim().equals("m1")
            || isMeizuM1Note()
            || isMeizuMx2()
            || isMeizuMx3()
            || isMeizuM9()
            || isMeizuMx4()
            || isMeizuMx();
    }

    public static boolean isMeizuM1Note() {
        return product.contains("m1 note");
    }

    /**
     * Gets the real display height by calling getRealMetrics through reflection and subtracts the
     * default display height. For example, a real height of 1920 and a default height of 1794 give
     * 126. Any reflection failure yields 0.
     */
    public static int getNavigationBarHeight() {

        WindowManager wm = (WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        int heightPixels = 0;

        try {
            Class<?> displayClass = Class.forName("android.view.Display");
            Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(disp, metrics);
            heightPixels = metrics.heightPixels;

            heightPixels = heightPixels - wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
            heightPixels = 0;
        }

        return heightPixels;
    }
}
