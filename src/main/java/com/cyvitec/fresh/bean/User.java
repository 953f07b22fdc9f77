/*
 * Holds the logged-in user together with their store's ordering rules: the login details, the
 * prepay flag and balance, the daily ordering window, the remaining order count and the
 * frozen-goods multiple. The same object is written as JSON by AccountHistory, password field
 * included, and kept in Session as the current user.
 */
package com.cyvitec.fresh.bean;

import com.fenredor.core.bean.BaseEntity;

/**
 * 登录用户及其门店信息
 */
public class User extends BaseEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String userName;
	/**
	 * Saved together with the rest of this object when AccountHistory stores the account.
	 */
	private String pwd; //本地保存的密码
	private boolean rememberPwd; //是否记住密码
	private boolean modify; //是否必须修改密码
	private String storeId;
	private String storeName;
	private int storeIsPrepay; //1-预付款门店
	private double residualAmount; //可用余额
	/**
	 * HH:mm text fits DateUtil.isInTimeRange with DateStyle.HH_MM, which also takes a window
	 * running past midnight.
	 */
	private String beginTime; //订货开始时间 HH:mm
	private String endTime; //订货结束时间 HH:mm
	/**
	 * Holds the server's remaining count for today, not the daily maximum.
	 */
	private int maxOrderNumber; //今天剩余下单次数
	private int frozenMultiple; //冻品倍数

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * With the is-prefix, Jackson names these boolean properties rememberPwd and modify.
	 */
	public boolean isRememberPwd() {
		return rememberPwd;
	}

	public void setRememberPwd(boolean rememberPwd) {
		this.rememberPwd = rememberPwd;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public int getStoreIsPrepay() {
		return storeIsPrepay;
	}

	public void setStoreIsPrepay(int storeIsPrepay) {
		this.storeIsPrepay = storeIsPrepay;
	}

	public double getResidualAmount() {
		return residualAmount;
	}

	public void setResidualAmount(double residualAmount) {
		this.residualAmount = residualAmount;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getMaxOrderNumber() {
		return maxOrderNumber;
	}

	public void setMaxOrderNumber(int maxOrderNumber) {
		this.maxOrderNumber = maxOrderNumber;
	}

	public int getFrozenMultiple() {
		return frozenMultiple;
	}

	public void setFrozenMultiple(int frozenMultiple) {
		this.frozenMultiple = frozenMultiple;
	}
}
