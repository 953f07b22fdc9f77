package com.fenredor.core.utils;

/**
 * 通用值回调
 *
 * @param <T> 回调值的类型
 */
public interface ValueCallback<T> {

	/**
	 * 回调结果值
	 */
	void onCallback(T cbValue);
}
