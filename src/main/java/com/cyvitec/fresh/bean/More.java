/*
 * Carries the paging state returned with a list: the page that was sent and whether a further page
 * exists.
 */
package com.cyvitec.fresh.bean;

import com.fenredor.core.bean.BaseEntity;

/**
 * 分页信息(morePage)
 */
public class More extends BaseEntity {

	private static final long serialVersionUID = 1L;

	private int currentPage;
	private boolean hasNextPage;

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * With the is-prefix on a boolean, Jackson maps this getter to the property name hasNextPage.
	 */
	public boolean isHasNextPage() {
		return hasNextPage;
	}

	public void setHasNextPage(boolean hasNextPage) {
		this.hasNextPage = hasNextPage;
	}
}
