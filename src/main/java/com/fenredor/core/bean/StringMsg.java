/*
 * Holds one immutable list row, with its title, message and whether an arrow is shown; it is built
 * once in the constructor and only read afterwards.
 */
package com.fenredor.core.bean;

/**
 * 列表行：标题、信息，以及是否显示箭头
 */
public class StringMsg {

	private String title;
	private String msg;
	private boolean hasArrow;

	public StringMsg(String title, String msg, boolean hasArrow) {
		this.title = title;
		this.msg = msg;
		this.hasArrow = hasArrow;
	}

	public String getTitle() {
		return title;
	}

	public String getMsg() {
		return msg;
	}

	public boolean isHasArrow() {
		return hasArrow;
	}
}
