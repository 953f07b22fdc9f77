/*
 * Sets the visibility of commodity badge views: new product, discount and frozen. Each method does
 * nothing when the view is null and hides the view when the commodity is null. Otherwise it shows
 * the view only when the checked field matches. Hidden badges use GONE, so they take no layout
 * space.
 */
package com.cyvitec.fresh.utils;

import android.view.View;

import com.cyvitec.fresh.bean.Commodity;

/**
 * 用于处理commodity相关的view动作
 */
public class CommodityViewUtil {

    public static void setNewProductVisibility(View newProduct, Commodity commodity) {
        if (newProduct != null) {
            if (commodity == null) {
                newProduct.setVisibility(View.GONE);
            } else {
                // "01"-新品
                if ("01".equals(commodity.getNewProduct()))
                    newProduct.setVisibility(View.VISIBLE);
                else
                    newProduct.setVisibility(View.GONE);
            }
        }
    }

    public static void setDiscountVisibility(View discount, Commodity commodity) {
        if (discount != null) {
            if (commodity == null) {
                discount.setVisibility(View.GONE);
            } else {
                // Both prices must be positive. Old 12.5 with current 10 shows the badge; an old
                // price of 0 hides it.
                if (commodity.getOldPrice() > 0 && commodity.getCommodityPrice() > 0)
                    discount.setVisibility(View.VISIBLE);
                else
                    discount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置冻品标识的显示
     */
    public static void setFrozenVisibility(View frozen, Commodity commodity) {
        if (frozen != null) {
            if (commodity == null)
                frozen.setVisibility(View.GONE);
            else
                // 1-冻品
                switch (commodity.getFrozen()) {
                    // Only Commodity.FROZEN_YES shows the badge; 0 and every other value take the
                    // hiding branch.
                    case Commodity.FROZEN_YES:
                        frozen.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                    default:
                        frozen.setVisibility(View.GONE);
                        break;
                }
        }
    }
}
