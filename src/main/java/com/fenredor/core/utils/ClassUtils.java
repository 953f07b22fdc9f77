/*
 * Gives the bare class name of an object or of a Class.
 */
package com.fenredor.core.utils;

/**
 * 类相关工具类
 */
public class ClassUtils {

	/**
	 * 获取类名(不含包名)<br>
	 * 
	 * @param obj 对象实例，或者类本身
	 * @return 类名，如 LoginActivity；内部类为 Outer$Inner
	 */
	public static String getClassName(Object obj) {
		if (obj == null) {
			return "null";
		}
		// A Class passed in is used as it is, rather than yielding "Class".
		Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
		String name = cls.getName();
		// Cuts after the last dot: "a.b.LoginActivity" gives "LoginActivity", and with no dot
		// lastIndexOf is -1, so the whole name is kept.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
