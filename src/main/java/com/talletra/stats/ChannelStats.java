/*
 * Wraps the ChannelManager singleton. init sets it up with the two keys and the app's version
 * code, turns on debug mode when a marker file exists on external storage, and then loads its
 * config. trackEvent and getChannel forward to the same instance.
 */
package com.talletra.stats;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calsario.channel.ChannelManager;
import com.calsario.channel.ChannelUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 渠道统计
 */
public class ChannelStats {

    public static void init(Context context,String packetKey,final String channelKey){
        ChannelManager.getInstance().init(context, packetKey, channelKey, ChannelUtils.getVersionCode(context));
        ChannelManager.getInstance().setCheckinKey(context,"_CI");
        // 存在调试标记文件时转为debug模式
        boolean debugMode = new File(Environment.getExternalStorageDirectory()+"/hola_analysis_debug").exists();
        if(debugMode){
            Log.w("Channel_Warring","发现hola_analysis_debug文件，转为debug模式！！！");
        }
        ChannelManager.getInstance().setDebugMode(debugMode);
        ChannelManager.getInstance().loadConfig(context);
    }

    private static Map<String, String> cache = new HashMap<>();

    public static void trackEvent(Context context, String eventId, Map<String,String> map){
        ChannelManager.getInstance().onEventMap(context, eventId, map);
    }

    public static String getChannel(Context context){
        // Returns ChannelManager's user id as the channel value.
        return ChannelManager.getInstance().getUserId(context);
    }
}
