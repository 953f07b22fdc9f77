/*
 * Returns the screen width in pixels, read from the display metrics of the given context's
 * resources.
 */
package com.cyvitec.fresh.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    /**
     * 获取屏幕宽度（像素）
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return metric.widthPixels;     // 屏幕宽度（像素）
    }

}
