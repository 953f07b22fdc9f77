/*
 * Manages the single shopping cart held by App: a map from commodity id to cart item, plus a
 * stored unit total and money amount. Each change is checked first, then written to the map, then
 * passed to refreshCartTotals. That method recomputes total and amount from all items and sends a
 * broadcast. Two caps apply: the whole cart may hold at most 99999 units, and a commodity with a
 * positive limit may hold at most that limit. A rejection shows a toast and returns false without
 * changing the cart. A map created here is a LinkedHashMap, so items keep the order they were
 * added.
 */
package com.cyvitec.fresh.utils;

import android.content.Context;
import android.content.Intent;

import com.fenredor.core.utils.NumberUtils;
import com.fenredor.core.utils.ToastUtil;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.ShoppingCart;
import com.cyvitec.fresh.bean.ShoppingCartItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCartUtil {

    /**
     * 获取某条Item商品在购物车中的数量，不存在则为0
     */
    public static double getItemNum(String commodityId) {
        // A null map or an absent id gives 0, so callers can add to the result directly.
        double num = 0;
        if (getCart().getItemMap() != null && getCart().getItemMap().get(commodityId) != null) {
            num = getCart().getItemMap().get(commodityId).getNum();
        }
        return num;
    }

    /**
     * 清空购物车后将所有的商品加入购物车
     */
    public static boolean addAllToCart(List<Commodity> commoditylist, Context context) {
        // Returns true only when the list was loaded. It returns false for a null or empty list,
        // or for one over the cart cap.
        boolean flag = false;
        ShoppingCartItem item;
        if (commoditylist != null && commoditylist.size() != 0) {
            // 购物车为空时初始化
            ShoppingCart cart = getCart();
            Map<String, ShoppingCartItem> itemMap = cart.getItemMap();
            if (itemMap == null) {
                itemMap = new LinkedHashMap<String, ShoppingCartItem>();
                cart.setItemMap(itemMap);
            }

            // 首先计算是否超出购物车最大物品数量
            int needBuyNum = 0;
            // The cap check sums the requested quantities before any per-commodity limit is
            // applied. Example: quantities 60000 and 50000 give 110000, which is over 99999, so
            // the list is refused.
            for (Commodity commodity : commoditylist) {
                needBuyNum += commodity.getCommodityNumber();
            }
            if (needBuyNum > 99999.0) {
                ToastUtil.showToast(App.getInstance(), "此订单商品总数已超过购物车最大数量，请手动选购！");
                return flag;
            }
            // The cart is cleared only once the list fits under the cap, so a rejected list leaves
            // the cart as it was.
            clearCart(context);

            // Set when any item is clamped, so one toast after the loop covers them all.
            boolean limit = false;
            for (Commodity commodity : commoditylist) {
                item = new ShoppingCartItem();
                item.setCommodity(commodity);
                // A quantity over a positive limit is cut to that limit: requesting 8 with a limit
                // of 5 puts 5 in the cart. A limit of 0 means no limit.
                if (commodity.getCommodityNumberLimit() > 0 && commodity.getCommodityNumber() > commodity.getCommodityNumberLimit()) {
                    item.setNum(commodity.getCommodityNumberLimit());
                    limit = true;
                } else {
                    item.setNum(commodity.getCommodityNumber());
                }
                item.setSelect(true); // 默认选中状态
                // No per-item toast is shown. A repeated commodityId in the list adds to the
                // earlier entry.
                addToCart(item, false, context);

            }
            if (limit) {
                ToastUtil.showToast(App.getInstance(), "有部分商品数量超过商品限量，已为您重置！");
            }

            flag = true;
        } else {
            ToastUtil.showToast(App.getInstance(), "此订单无法再次购买！");
        }
        return flag;
    }

    /**
     * 添加商品到购物车
     */
    public static boolean addToCart(ShoppingCartItem item, boolean isToast, Context context) {
        boolean flag = false;
        if (item != null) {
            ShoppingCart cart = getCart();
            Map<String, ShoppingCartItem> itemMap = cart.getItemMap();
            if (itemMap == null) {
                itemMap = new LinkedHashMap<String, ShoppingCartItem>();
                cart.setItemMap(itemMap);
            }
            // 检测是否超过购物车上限
            if (cart.getTotal() + item.getNum() > 99999.0) {
                ToastUtil.showToast(App.getInstance(), "购物车数量已经到达上限，请分批购买！");
                return flag;
            }

            // 是否超过商品限量
            double limitNum = item.getCommodity().getCommodityNumberLimit();
            // Read before the map changes, so the limit covers what is already in the cart plus
            // the new amount. Example: limit 10, 7 in the cart, adding 4 gives 11 and is refused.
            double itemNum = getItemNum(item.getCommodity().getCommodityId());
            if (limitNum > 0 && (item.getNum() + itemNum) > limitNum) {
                ToastUtil.showToast(App.getInstance(), "此商品库存紧张，您只能选择" + limitNum + "件哦");
                return flag;
            }

            // 添加
            // The amount adds to what the cart already holds of this commodity.
            item.setNum(NumberUtils.add(itemNum, item.getNum()));
            // The new item object replaces any earlier entry for this id, so the old item's other
            // fields, such as its select flag, are dropped.
            getCart().getItemMap().put(item.getCommodity().getCommodityId(), item);
            refreshCartTotals(context);
            if (isToast)
                ToastUtil.showToast(App.getInstance(), "成功加入购物车！");
            flag = true;
        }
        return flag;
    }

    /**
     * 修改购物车中商品数量
     */
    public static boolean updateItemNum(Commodity commodity, double num, Context context) {
        // Sets an absolute quantity rather than adding to it. The commodity must already be in the
        // cart, with the map created, because its item is changed in place.
        boolean flag = false;
        if (commodity != null) {
            ShoppingCart cart = getCart();
            double itemNum = getItemNum(commodity.getCommodityId());
            // 检测是否超过购物车上限
            if (cart.getTotal() - itemNum + num > 99999.0) {
                ToastUtil.showToast(App.getInstance(), "购物车数量已经到达上限，请分批购买！");
                return flag;
            }

            // 是否超过商品限量
            double limitNum = commodity.getCommodityNumberLimit();
            // The limit is compared with the new quantity alone. A quantity of zero or less passes
            // here; isCartReadyToCheckout catches it before checkout.
            if (limitNum > 0 && num > limitNum) {
                ToastUtil.showToast(App.getInstance(), "此商品库存紧张，购买数量不能超过" + limitNum + "件哦");
                return flag;
            }

            ShoppingCartItem item = getCart().getItemMap().get(commodity.getCommodityId());
            item.setNum(num);
            refreshCartTotals(context);
            flag = true;
        }
        return flag;
    }

    /**
     * 移除商品从购物车
     */
    public static void removeFromCart(String commodityId, Context context) {
        // Totals are refreshed and broadcast even when the id was not in the cart.
        if (getCart().getItemMap() != null) {
            getCart().getItemMap().remove(commodityId);
            refreshCartTotals(context);
        }
    }

    public static void clearCart(Context context) {
        // Needs an existing map; addAllToCart creates one before calling this.
        getCart().getItemMap().clear();
        refreshCartTotals(context);
    }

    public static List<ShoppingCartItem> getCartItems() {
        // Returns a new list in the map's order, but it holds the cart's own item objects.
        // Changing those items changes the cart without refreshing the totals.
        List<ShoppingCartItem> list = new ArrayList<ShoppingCartItem>();
        Map<String, ShoppingCartItem> map = getCart().getItemMap();
        if (map != null) {
            Map.Entry<String, ShoppingCartItem> entry;
            for (Iterator<Map.Entry<String, ShoppingCartItem>> iter = map.entrySet().iterator(); iter.hasNext(); ) {
                entry = iter.next();
                ShoppingCartItem item = entry.getValue();
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 获取购物车内所有的num的总量
     */
    public static double getCartTotal() {
        return getCart().getTotal();
    }

    public static int getCartSize() {
        // Counts distinct commodities, not units, and needs an existing map.
        return getCart().getItemMap().size();
    }

    public static double getCartAmount() {
        return getCart().getAmount();
    }

    public static boolean isCartReadyToCheckout() {
        // Stops at the first item with a quantity of 0 or less and names it in the toast. A null
        // map is treated as an empty cart.
        boolean flag = true;
        Map<String, ShoppingCartItem> map = getCart().getItemMap();
        if (map != null) {
            Map.Entry<String, ShoppingCartItem> entry;
            for (Iterator<Map.Entry<String, ShoppingCartItem>> iter = map.entrySet().iterator(); iter.hasNext(); ) {
                entry = iter.next();
                ShoppingCartItem item = entry.getValue();
                if (item.getNum() <= 0) {
                    flag = false;
                    ToastUtil.showToast(App.getInstance(), "[" + item.getCommodity().getCommodityName() + "] 购买数量必须大于0");
                    break;
                }
            }
        } else {
            flag = false;
            ToastUtil.showToast(App.getInstance(), "购物车是空的哦");
        }
        return flag;
    }

    /**
     * 购物车内冻品数量是否正确，必须是用户冻品倍数的整数倍
     */
    public static boolean isFrozenNumValid() {
        boolean flag = false;
        // When logged out, the result stays false and no toast is shown.
        if (App.getInstance().isLoggedIn()) {
            int baseNum = App.getInstance().getUserManager().getUser().getFrozenMultiple();
            double num = getFrozenNum();
            // The frozen total must be 0 or a positive multiple of the user's frozen multiple.
            // With a multiple of 6, 18 passes and 20 shows the toast.
            if (num == 0 || (num > 0 && num % baseNum == 0)) {
                flag = true;
            } else {
                ToastUtil.showLongToast(App.getInstance(), "速冻商品数量必须是" + baseNum + "的整数倍，当前数量为" + num);
            }
        }
        return flag;
    }

    public static double getFrozenNum() {
        double num = 0;
        Map<String, ShoppingCartItem> map = getCart().getItemMap();
        if (map != null) {
            Map.Entry<String, ShoppingCartItem> entry;
            for (Iterator<Map.Entry<String, ShoppingCartItem>> iter = map.entrySet().iterator(); iter.hasNext(); ) {
                entry = iter.next();
                ShoppingCartItem item = entry.getValue();
                // Only items whose commodity is marked FROZEN_YES are counted; every item must
                // carry a commodity.
                if (item.getCommodity().getFrozen() == Commodity.FROZEN_YES) {
                    num += item.getNum();
                }
            }
        }
        return num;
    }

    private static void refreshCartTotals(Context context) {
        // Totals are recomputed from every item rather than adjusted. Example: 2 units at 3.5 and
        // 1 unit at 10 give a total of 3 and an amount of 17. The map must exist.
        double total = 0;
        double amount = 0;
        Map<String, ShoppingCartItem> map = getCart().getItemMap();
        Map.Entry<String, ShoppingCartItem> entry;
        for (Iterator<Map.Entry<String, ShoppingCartItem>> iter = map.entrySet().iterator(); iter.hasNext(); ) {
            entry = iter.next();
            ShoppingCartItem item = entry.getValue();
            total = NumberUtils.add(total, item.getNum());
            amount = NumberUtils.add(amount, NumberUtils.multiply(item.getNum(), item.getCommodity().getCommodityPrice()));
        }
        getCart().setTotal(total);
        getCart().setAmount(amount);
        // Sent on every recompute. The intent carries no extras; the new figures come from
        // getCartTotal and getCartAmount.
        sendCartBroadcast(context);
    }

    private static ShoppingCart getCart() {
        // Every helper fetches the cart from App on each call, so all of them work on the same
        // cart object.
        return App.getInstance().getShoppingCart();
    }

    /**
     * 通知购物车改变
     */
    private static void sendCartBroadcast(Context context) {
        Intent intent = new Intent("MainActivity.ACTION.TOTAL");
        context.sendBroadcast(intent);
    }


}
