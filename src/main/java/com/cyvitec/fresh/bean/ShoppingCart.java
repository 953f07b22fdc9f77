/*
 * Stores the cart as items keyed by commodity id in a LinkedHashMap, so the display order is the
 * order items were first added, along with a stored total quantity and total amount.
 */
package com.cyvitec.fresh.bean;

import com.fenredor.core.bean.BaseEntity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 购物车：按商品id保存条目，保持加入顺序
 */
public class ShoppingCart extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Putting an existing key again replaces the value but keeps its first position.
	 */
	private Map<String, ShoppingCartItem> itemMap = new LinkedHashMap<String, ShoppingCartItem>();
	/**
	 * Stored, not derived from itemMap, so it must be updated together with the map.
	 */
	private double total; //所有条目数量之和
	private double amount; //总金额

	public Map<String, ShoppingCartItem> getItemMap() {
		return itemMap;
	}

	/**
	 * Replacing the map also replaces its ordering with whatever the given map uses.
	 */
	public void setItemMap(Map<String, ShoppingCartItem> itemMap) {
		this.itemMap = itemMap;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
