/*
 * Pairs a commodity with the quantity bought and a selected flag; the cart adapter shows num on
 * each row.
 */
package com.cyvitec.fresh.bean;

import com.fenredor.core.bean.BaseEntity;

/**
 * 购物车条目
 */
public class ShoppingCartItem extends BaseEntity {

	private static final long serialVersionUID = 1L;

	private Commodity commodity;
	/**
	 * A double, so a quantity may be fractional, and a whole number prints with ".0".
	 */
	private double num; //购买数量
	private boolean select; //是否选中

	public Commodity getCommodity() {
		return commodity;
	}

	public void setCommodity(Commodity commodity) {
		this.commodity = commodity;
	}

	public double getNum() {
		return num;
	}

	public void setNum(double num) {
		this.num = num;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
