package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the outside analytics SDK (not rebuilt): only the four static calls that
 * AnalyticsUtil makes, each of which just logs the event.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    /** page resumed */
    public static void a(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    /** page paused */
    public static void b(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void a(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void a(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, "event " + eventId + " " + map);
    }
}
