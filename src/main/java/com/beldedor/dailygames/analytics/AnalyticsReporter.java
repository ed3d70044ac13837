/*
 * Collects a fixed set of app and device fields once into a shared map and attaches them to every
 * analytics event sent through ChannelStats. initCommonParams fills that map from DeviceInfo and
 * relies on AppContext.getInstance() already being set, so it must run after the application's
 * onCreate has assigned the instance. Each track method builds its own event parameters and
 * funnels them through trackEvent, which merges in the common map before sending.
 * trackActivitySwitch finds the currently resumed activity by reflecting over framework internals
 * to record where a screen change came from.
 */
package com.beldedor.dailygames.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.beldedor.dailygames.app.AppContext;
import com.talletra.stats.ChannelStats;
import com.common.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsReporter {

    /**
     * Shared by all events and filled only by initCommonParams; until that runs, events carry no
     * common fields. Every value is a string, so numbers are converted with + "".
     */
    public final static HashMap<String, String> commonParams = new HashMap<>();
    public static void initCommonParams(){
        // Any exception stops the remaining puts, but entries already added stay in the map.
        // Calling this again overwrites the same keys.
        try {
            Context context = AppContext.getInstance().getApplicationContext();
            commonParams.put("__pkg",             DeviceInfo.getAppPackageName(context));
            commonParams.put("__ver_code",        DeviceInfo.getVersionCode(context) + "");
            // Constant values rather than device readings: the sdk version is always "-1" and the
            // environment flag always "1".
            commonParams.put("__sdk_ver",         "-1");
            commonParams.put("__os",              "android");
            commonParams.put("__language",        DeviceInfo.getLanguage(context));
            commonParams.put("__android_id",      DeviceInfo.getAndroidId(context));
            commonParams.put("__device_id",       DeviceInfo.getDeviceId(context));
            commonParams.put("__ver_name",        DeviceInfo.getVersionName(context));
            commonParams.put("__model",           DeviceInfo.getModel());
            commonParams.put("__brand",           DeviceInfo.getBrand());
            commonParams.put("__system_version",  DeviceInfo.getSystemVersion());
            commonParams.put("__w",               DeviceInfo.getScreenWidth(context));
            commonParams.put("__h",               DeviceInfo.getScreenHeight(context));
            commonParams.put("__install_fb",      DeviceInfo.isFacebookInstalled(context) ? "1" : "0");
            commonParams.put("__env",             "1");
            commonParams.put("__sta_token",       DeviceInfo.getStaToken(context));
            commonParams.put("__gaid",            DeviceInfo.getGaid());
            commonParams.put("__orientation",     DeviceInfo.getOrientation(context));
        }catch (Exception e) {
            Logger.error("HttpHelper initConfigMap has error");
        }
    }

    public static void trackEvent(String key, Map<String, String> valueMap) {
        // A fresh map keeps the caller's map untouched. Common params are added last, so a caller
        // key with the same name, e.g. "__os", is replaced by the common value.
        HashMap<String, String> tempMap = new HashMap<>();
        if (valueMap != null) {
            tempMap.putAll(valueMap);
        }
        tempMap.putAll(commonParams);

        Context context = AppContext.getInstance().getApplicationContext();
        ChannelStats.trackEvent(context, key, tempMap);
        Logger.debug("HolaAnalysis key:" + key);
    }

    public static void trackPackageEvent(String key, String packageName) {
        Map<String, String> packageMap = new HashMap<>();
        packageMap.put("packageName", packageName);
        trackEvent(key, packageMap);
    }

    /**
     * TextUtils.isEmpty is true for null and "", so either optional argument is left out of the
     * event entirely instead of being sent empty.
     */
    public static void trackApiError(String key, String apiUrl, @Nullable String errorMsg, @Nullable String configVersion) {
        Map<String, String> params = new HashMap<>();
        params.put("__api_url", apiUrl);
        if (!TextUtils.isEmpty(errorMsg)) {
            params.put("__error_msg", errorMsg);
        }
        if (!TextUtils.isEmpty(configVersion)) {
            params.put("__config_ver", configVersion);
        }
        trackEvent(key, params);
    }

    /**
     * 用来标识页面的切换
     * @param toActivity 跳转到的Activity名称
     */
    public static void trackActivitySwitch(String toActivity) {
        Activity activity = getCurrentActivity();
        String fromActivity = "";
        // A null result means no unpaused activity was found, which is recorded as the fixed text
        // "from Notification".
        if(activity == null){
            fromActivity = "from Notification";
        }else{
            fromActivity = activity.getClass().getName();
        }

        Map<String, String> params = new HashMap<>();
        params.put("__from_activity", fromActivity);
        params.put("__to_activity", toActivity);
        trackEvent("_GD_ACTIVITY", params);
    }

    /**
     * Reads ActivityThread's private mActivities map and returns the activity of the first record,
     * in the map's iteration order, whose paused field is false. If none qualifies or one of the
     * caught reflection exceptions occurs, the stack trace is printed and null is returned.
     */
    private static Activity getCurrentActivity(){
        Activity mCurrentActivity = null;

        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for(Object activityRecord : activities.values()){
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    mCurrentActivity = (Activity) activityField.get(activityRecord);
                    break;
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return mCurrentActivity;
    }

}
