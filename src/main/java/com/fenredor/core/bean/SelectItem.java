/*
 * Wraps any object with a display title for a selection list; callers cast getObject back to the
 * type they stored.
 */
package com.fenredor.core.bean;

/**
 * 选择列表项：标题加上它所代表的对象
 */
public class SelectItem {

	private String id;
	private String title;
	/**
	 * Typed as Object, so the cast back is the caller's task.
	 */
	private Object object;
	private boolean selected;

	public SelectItem(String id, String title, Object object, boolean selected) {
		this.id = id;
		this.title = title;
		this.object = object;
		this.selected = selected;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * 该项所代表的对象
	 */
	public Object getObject() {
		return object;
	}
}
