/*
 * Holds the update information the server returns: the version number and name, the change log,
 * the package download address and the forced-update flag. It is Serializable through BaseEntity,
 * so it can be handed to other components.
 */
package com.fenredor.core.bean;

/**
 * 版本信息，由服务器返回的JSON映射而来
 */
public class Version extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain int, so it can be compared with DeviceUtil.getVersionCode, which returns 0 when the
	 * installed version cannot be read.
	 */
	private int versionCode;
	private String versionName;
	private String logMsg; // 更新日志
	private String url; // 安装包下载地址
	/**
	 * Any value other than 1 means the update is optional.
	 */
	private int mustUpdate; // 1 为强制更新

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getLogMsg() {
		return logMsg;
	}

	public void setLogMsg(String logMsg) {
		this.logMsg = logMsg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getMustUpdate() {
		return mustUpdate;
	}

	public void setMustUpdate(int mustUpdate) {
		this.mustUpdate = mustUpdate;
	}
}
