/*
 * A serializable data holder for one sellable product, holding its id, name, spec text, two
 * picture arrays, current and old price, quantity and quantity limit, box capacity, type, frozen
 * flag, description, new-product and storage text, plus an edit flag. It has only plain getters
 * and setters, with no validation or defaults beyond Java's zero, false and null.
 */
package com.cyvitec.fresh.bean;

import com.fenredor.core.bean.BaseEntity;

public class Commodity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Constant string key. Nothing in this class reads it.
	 */
	public static final String KEY = "Bean_Commodity";

	/**
	 * The int flag constants. setFrozen stores any int, and this class never compares frozen with
	 * FROZEN_YES.
	 */
	public static final int FROZEN_YES = 1;
	public static final int PACKED_BULK = 1;

	private String commodityId;
	private String commodityName;
	private String commoditySpec; //规格
	private String[] commodityBigPic;
	private String[] commoditySmallPic;
	private double commodityPrice;
	/**
	 * Quantity and limit are doubles, so they can hold fractional amounts as well as whole counts.
	 */
	private double commodityNumber;
	private double commodityNumberLimit;
	private double salesBoxCapacity;
	private int commodityType;
	private String commodityDesc;
	private int frozen;
	private double oldPrice;
	private String newProduct;
	private String storageCondition;

	/**
	 * A boolean kept beside the product data. It stays false until setEdit(true) is called.
	 */
	private boolean edit;

	public String getCommodityName() {
		return commodityName;
	}

	public void setCommodityName(String commodityName) {
		this.commodityName = commodityName;
	}

	public String getCommoditySpec() {
		return commoditySpec;
	}

	public void setCommoditySpec(String commoditySpec) {
		this.commoditySpec = commoditySpec;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that changes its elements changes
	 * this object.
	 */
	public String[] getCommodityBigPic() {
		return commodityBigPic;
	}

	/**
	 * Keeps the caller's array reference. Later changes the caller makes to that array show
	 * through the getter.
	 */
	public void setCommodityBigPic(String[] commodityBigPic) {
		this.commodityBigPic = commodityBigPic;
	}

	public String[] getCommoditySmallPic() {
		return commoditySmallPic;
	}

	public void setCommoditySmallPic(String[] commoditySmallPic) {
		this.commoditySmallPic = commoditySmallPic;
	}

	public String getCommodityId() {
		return commodityId;
	}

	public void setCommodityId(String commodityId) {
		this.commodityId = commodityId;
	}

	public double getCommodityPrice() {
		return commodityPrice;
	}

	public void setCommodityPrice(double commodityPrice) {
		this.commodityPrice = commodityPrice;
	}

	public double getCommodityNumberLimit() {
		return commodityNumberLimit;
	}

	public void setCommodityNumberLimit(double commodityNumberLimit) {
		this.commodityNumberLimit = commodityNumberLimit;
	}

	public int getCommodityType() {
		return commodityType;
	}

	public void setCommodityType(int commodityType) {
		this.commodityType = commodityType;
	}

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public double getCommodityNumber() {
		return commodityNumber;
	}

	public void setCommodityNumber(double commodityNumber) {
		this.commodityNumber = commodityNumber;
	}

	public int getFrozen() {
		return frozen;
	}

	public void setFrozen(int frozen) {
		this.frozen = frozen;
	}

	public double getOldPrice() {
		return oldPrice;
	}

	public void setOldPrice(double oldPrice) {
		this.oldPrice = oldPrice;
	}

	public String getNewProduct() {
		return newProduct;
	}

	public void setNewProduct(String newProduct) {
		this.newProduct = newProduct;
	}

	public String getStorageCondition() {
		return storageCondition;
	}

	public void setStorageCondition(String storageCondition) {
		this.storageCondition = storageCondition;
	}

	public String getCommodityDesc() {
		return commodityDesc;
	}

	public void setCommodityDesc(String commodityDesc) {
		this.commodityDesc = commodityDesc;
	}

	public double getSalesBoxCapacity() {
		return salesBoxCapacity;
	}

	public void setSalesBoxCapacity(double salesBoxCapacity) {
		this.salesBoxCapacity = salesBoxCapacity;
	}
}
