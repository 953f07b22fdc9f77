/*
 * Holds one product category, with its id, name, level, parent id and a type flag, and nests its
 * child categories as a list of the same class, so a whole category tree travels as one object.
 * Through BaseEntity it is Serializable, so a tree can be passed between screens.
 */
package com.cyvitec.fresh.bean;

import com.fenredor.core.bean.BaseEntity;

import java.util.List;

/**
 * 商品分类，一级分类带有子分类
 */
public class Category extends BaseEntity {

	/**
	 * A fixed serialVersionUID keeps the serialized form readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String categoryId;
	private String categoryName;
	private String categoryLevel;
	private String parentId;
	private int type; //1-新品
	/**
	 * Each child is itself a Category and may carry its own children.
	 */
	private List<Category> childCategory;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setCategoryLevel(String categoryLevel) {
		this.categoryLevel = categoryLevel;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<Category> getChildCategory() {
		return childCategory;
	}

	public void setChildCategory(List<Category> childCategory) {
		this.childCategory = childCategory;
	}
}
