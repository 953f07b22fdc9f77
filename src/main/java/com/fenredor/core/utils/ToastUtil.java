/*
 * Shows messages through one shared static Toast. The first call creates it, and later calls only
 * change its text and duration before showing it again, so a new message replaces the one on
 * screen instead of queuing behind it.
 */
package com.fenredor.core.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 精简Toast使用代码，避免共能提示次数过多<br>
 */
public class ToastUtil {

	private static Toast toast;

	/**
	 * 显示Toast信息(代码优化版本，只有一份Toast)
	 * @param context 上下文
	 * @param content 显示文本
	 */
	public static void showToast(Context context, String content) {
		if (toast == null) {
			// The Toast keeps the context from this first call; contexts passed to later calls are
			// not given to it.
			toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
		} else {
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setText(content);
		}
		toast.show();
	}

	/**
	 * 显示Toast信息(代码优化版本，只有一份Toast)
	 * 
	 * @param context 上文
	 * @param resID 资源ID
	 */
	public static void showToastRes(Context context, int resID) {
		// The given context is used only to resolve the string; an unknown resID throws
		// Resources.NotFoundException.
		String content = context.getResources().getString(resID);
		if (toast == null) {
			toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
		} else {
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setText(content);
		}
		toast.show();
	}

	/**
	 * 显示长时间的Toast<br>
	 * 
	 * @param context 上下文
	 * @param content 显示文本
	 */
	public static void showLongToast(Context context, String content) {
		if (toast == null) {
			toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
		} else {
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setText(content);
		}
		toast.show();
	}
}
