/*
 * Holds one order as shown in order lists: identifiers, time, amount, remark, the ordered goods
 * and the type and tag flags that decide what may be done with the order. It is Serializable
 * through BaseEntity, so it can be handed to a detail screen.
 */
package com.cyvitec.fresh.bean;

import com.fenredor.core.bean.BaseEntity;

import java.util.List;

/**
 * 订单
 */
public class Order extends BaseEntity {

	private static final long serialVersionUID = 1L;

	private String orderId;
	private String orderCode;
	/**
	 * This text fits DateUtil.DateStyle.YYYY_MM_DD_HH_MM_SS, so DateUtil.formatDate can recast it,
	 * for example to YYYY_MM_DD.
	 */
	private String orderTime; //yyyy-MM-dd HH:mm:ss
	/**
	 * The amount is a double; NumberUtils.format(amount, 2) gives fixed two-decimal text such as
	 * 12.50.
	 */
	private double orderAmount;
	private String orderRemark;
	private int orderType; //2-可在线修改
	/**
	 * Kept as text, not a number, and never summed from goods.
	 */
	private String commodityCount; //商品数量，直接显示
	/**
	 * The goods use the same Commodity type that the product and cart lists show.
	 */
	private List<Commodity> goods;
	/**
	 * 11 combines the 1 and 2 cases, so a check for "may modify" has to accept both 1 and 11.
	 */
	private int tag; //0-只能查看 1-可修改 2-可复制 11-可修改可复制

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public String getOrderRemark() {
		return orderRemark;
	}

	public void setOrderRemark(String orderRemark) {
		this.orderRemark = orderRemark;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public String getCommodityCount() {
		return commodityCount;
	}

	public void setCommodityCount(String commodityCount) {
		this.commodityCount = commodityCount;
	}

	public List<Commodity> getGoods() {
		return goods;
	}

	public void setGoods(List<Commodity> goods) {
		this.goods = goods;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}
}
