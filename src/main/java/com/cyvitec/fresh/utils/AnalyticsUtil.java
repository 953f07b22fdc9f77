/*
 * Static pass-throughs to Umeng's MobclickAgent for activity pause and resume and for named
 * events, with optional string attributes. Each method forwards its arguments unchanged.
 */
package com.cyvitec.fresh.utils;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 友盟统计封装类
 */
public class AnalyticsUtil {

    public static void onPause(Activity context) {
        MobclickAgent.onPause(context);
    }

    public static void onResume(Activity context) {
        MobclickAgent.onResume(context);
    }

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * The map's key and value pairs go along as attributes of the event.
     */
    public static void onEventWithMap(Context context, String eventId, HashMap<String, String> map) {
        MobclickAgent.onEvent(context, eventId, map);
    }

}
