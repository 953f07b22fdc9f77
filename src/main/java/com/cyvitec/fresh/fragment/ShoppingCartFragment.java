/*
 * Shows the cart that ShoppingCartUtil and App hold, with item count, amount and an order button.
 * The button's label, enabled state and prompt follow login, order hours, remaining order count
 * and edit mode. A load first refreshes the summary and then rebinds the list. It runs from
 * bindListeners, when the fragment is unhidden, and when the adapter fires refreshCallback.
 * Tapping the button runs canSubmitOrder, asks for a remark, checks again and posts a signed
 * request to saveOrder or updateOrder. A success clears the cart, replaces the stored user with
 * the parsed response, flags the order list for reload, renews the session id and offers a switch
 * to the order tab.
 */
package com.cyvitec.fresh.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fenredor.core.app.BaseFragment;
import com.fenredor.core.bean.BaseEntity;
import com.fenredor.core.utils.DateUtil;
import com.fenredor.core.utils.NumberUtils;
import com.fenredor.core.utils.ToastUtil;
import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.MainActivity;
import com.cyvitec.fresh.bean.ShoppingCart;
import com.cyvitec.fresh.bean.ShoppingCartItem;
import com.cyvitec.fresh.bean.User;
import com.cyvitec.fresh.utils.AnalyticsUtil;
import com.cyvitec.fresh.utils.BusinessTimeUtil;
import com.cyvitec.fresh.utils.ObjectMapperHelper;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import adapter.ShoppingCartAdapter;
import ui.dialog.TitleMsgDialog;
import dialog.InputAlertDialog;
import net.HttpListener;
import net.HttpRequest;
import net.RequestBuilder;
import session.AccountHistory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.json.JSONArray;

public class ShoppingCartFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private RelativeLayout promptLayout;
    private TextView promptText;
    private TextView totalText;
    private TextView amountText;
    private Button orderButton;
    private ListView listView;

    private ShoppingCartAdapter adapter;

    /**
     * Replaced on every loadCartItems, and the same list object is handed to the adapter.
     */
    List<ShoppingCartItem> cartItems;

    /**
     * Handed to the adapter, which calls it when it changes the cart. The Boolean argument is
     * ignored, and the same two steps as loadContent run.
     */
    private ValueCallback<Boolean> refreshCallback = new ValueCallback<Boolean>() {
        @Override
        public void onCallback(Boolean changed) {
            updateSummary();
            loadCartItems();
        }
    };

    /*
     * (non-Javadoc)
     * @see com.fenredor.core.app.BaseFragment#createContentView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout root's LayoutParams are not resolved against the
        // container.
        return inflater.inflate(R.layout.fragment_shoppingcart, null);
    }

    /*
     * (non-Javadoc)
     * @see com.fenredor.core.app.BaseFragment#initViews(android.view.View)
     */
    @Override
    protected void initViews(View view) {
        promptLayout = (RelativeLayout) view.findViewById(R.id.fragment_shoppingcart_rl_prompt);
        promptText = (TextView) view.findViewById(R.id.fragment_shoppingcart_tv_prompt);
        totalText = (TextView) view.findViewById(R.id.fragment_shoppingcart_tv_total);
        amountText = (TextView) view.findViewById(R.id.fragment_shoppingcart_tv_amount);
        orderButton = (Button) view.findViewById(R.id.fragment_shoppingcart_bt_order);
        listView = (ListView) view.findViewById(R.id.fragment_shoppingcart_lv_listView);
    }

    /*
     * (non-Javadoc)
     * @see com.fenredor.core.app.BaseFragment#initData()
     */
    @Override
    protected void initData() {
        // Only the order button is wired to this fragment's onClick.
        orderButton.setOnClickListener(this);
    }

    /*
     * (non-Javadoc)
     * @see com.fenredor.core.app.BaseFragment#bindListeners()
     */
    @Override
    protected void bindListeners() {
        // The first cart load happens here, and it uses the views that initViews has already
        // assigned.
        loadContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id made here is later sent as orderToken. A new one is also made after each
        // successful order.
        App.getInstance().generateSessionId();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the switch to visible reloads, so the summary and list show the cart as it stands
        // at that moment.
        if (!hidden) {
            loadContent();
        }
    }

    @Override
    public void loadContent() {
        // The summary goes first, then the list. Both read the current cart separately.
        updateSummary();
        loadCartItems();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View,
     * int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_shoppingcart_bt_order:
                submitOrder();
                break;
            default:
                break;
        }

    }

    /**
     * 加载购物车列表商品
     */
    private void loadCartItems() {
        // A null list leaves the adapter and the list view as they were.
        cartItems = ShoppingCartUtil.getCartItems();
        if (cartItems != null) {
            // The adapter is created and attached only once. Later passes only swap its items and
            // notify it.
            if (adapter == null) {
                adapter = new ShoppingCartAdapter(getActivity(), refreshCallback);
                adapter.setItems(cartItems);
                listView.setAdapter(adapter);
            }
            adapter.setItems(cartItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新购物车商品合计信息
     */
    private void updateSummary() {
        totalText.setText(ShoppingCartUtil.getCartSize() + "");
        // A missing cart counts as amount 0. The value is formatted with 2 as the digits argument
        // and prefixed with the currency string.
        String s_amount = NumberUtils.format(App.getInstance().getShoppingCart() == null ? 0 : App.getInstance()
                .getShoppingCart().getAmount(), 2);
        amountText.setText(getResources().getString(R.string.common_rmb) + s_amount);
        updateOrderButton();
    }

    /**
     * 刷新下单按钮状态
     */
    private void updateOrderButton() {
        // When logged out, the label, enabled state and prompt are all left as they were.
        if (App.getInstance().isLoggedIn()) {
            if (BusinessTimeUtil.isEditingOrder()) {
                orderButton.setText("保存订单");
            } else {
                orderButton.setText("下单");
            }

            boolean isShoppingCartNumOK = ShoppingCartUtil.getCartTotal() > 0;

            boolean isOrderTimeOK;
            String beginTime = App.getInstance().getUserManager().getUser().getBeginTime();
            String endTime = App.getInstance().getUserManager().getUser().getEndTime();
            // A user with no begin or end time has no ordering window, so the time check passes.
            if (TextUtils.isEmpty(beginTime) || TextUtils.isEmpty(endTime)) {
                isOrderTimeOK = true;
            } else {
                isOrderTimeOK = BusinessTimeUtil.isBusinessTime();
            }

            boolean isOrderNumOK;
            // While an existing order is being edited, the daily order count does not apply.
            if (BusinessTimeUtil.isEditingOrder()) {
                isOrderNumOK = true;
            } else {
                // Outside edit mode, a max order number of 0 blocks ordering, and any other value
                // allows it.
                isOrderNumOK = App.getInstance().getUserManager().getUser().getMaxOrderNumber() != 0;
            }

            // The button is enabled only when the cart has items, the time is allowed and orders
            // remain.
            if (isShoppingCartNumOK && isOrderTimeOK && isOrderNumOK) {
                orderButton.setEnabled(true);
            } else {
                orderButton.setEnabled(false);
            }

            // Prompt priority: a time problem comes first, then the order count, and both only
            // when the cart has items. Otherwise the hours are shown, gray inside the window and
            // red outside it. For example, an empty cart outside the hours reaches the last branch
            // and shows the hours in red.
            if (!isOrderTimeOK && isShoppingCartNumOK) {
                promptLayout.setVisibility(View.VISIBLE);
                promptText.setText(getResources().getString(R.string.fragment_shoppingcart_prompt_orderTime));
                promptText.setTextColor(getActivity().getResources().getColor(R.color.red));
            } else if (!isOrderNumOK && isShoppingCartNumOK) {
                promptLayout.setVisibility(View.VISIBLE);
                promptText.setText(getResources().getString(R.string.fragment_shoppingcart_prompt_orderNumber));
                promptText.setTextColor(getActivity().getResources().getColor(R.color.red));
            } else {
                if (!TextUtils.isEmpty(beginTime) && !TextUtils.isEmpty(endTime)) {
                    promptLayout.setVisibility(View.VISIBLE);
                    promptText.setText("订货时间段" + beginTime + " - " + endTime);
                    if (isOrderTimeOK) {
                        promptText.setTextColor(getActivity().getResources().getColor(R.color.gray_dark));
                    } else {
                        promptText.setTextColor(getActivity().getResources().getColor(R.color.red));
                    }
                } else {
                    // With no hours configured and no blocking problem, the prompt is hidden.
                    promptLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 提交订单
     */
    private void submitOrder() {
        // canSubmitOrder may show a toast explaining a refusal. In that case no dialog opens.
        if (canSubmitOrder()) {
            InputAlertDialog inputDialog = new InputAlertDialog(getActivity(), 1,
                    new ValueCallback<String>() {
                        @Override
                        public void onCallback(String remark) {
                            // The remark the user typed goes straight into the order request.
                            placeOrder(remark);
                        }
                    });
            inputDialog.show();
            // The title is set after show().
            inputDialog.setTitleText(buildConfirmMessage());
        }
    }

    private String buildConfirmMessage() {
        StringBuffer message = new StringBuffer();
        message.append("确定下单么？");
        return message.toString();
    }

    private void placeOrder(final String orderRemark) {
        // Checked again because time passes while the remark dialog is open, and the hours or cart
        // may no longer allow an order.
        if (canSubmitOrder()) {
            showWaitingDialog();
            // Disabled to block a second submit while the request is in flight. onFinish gives it
            // back the state that the cart, the hours and the orders left allow.
            orderButton.setEnabled(false);
            // The request is built now, so it carries the cart items and session id as they are at
            // confirm time.
            executeRequest(buildOrderRequest(orderRemark), new HttpListener() {
                @Override
                public void onSuccess(String json) {
                    try {
                        // Tracking runs before clearCart because it reads the cart size and
                        // amount, which would describe an empty cart afterwards.
                        trackOrderEvent();
                        ShoppingCartUtil.clearCart(getActivity());
                        updateSummary();
                        loadCartItems();
                        // If parsing throws, every step below is skipped. The cart stays cleared,
                        // but the user, reload flag, session id and edit id are unchanged and no
                        // result dialog appears.
                        User user = ObjectMapperHelper.getMapper().readValue(json, User.class);
                        // The password and remember flag are copied from the current user, so
                        // replacing the user object keeps them.
                        user.setPwd(App.getInstance().getUserManager().getUser().getPwd());
                        user.setRememberPwd(App.getInstance().getUserManager().getUser().isRememberPwd());
                        // 刷新当前用户信息
                        App.getInstance().getUserManager().setUser(user);
                        // 保存当前登录信息
                        AccountHistory.addUser(getActivity(), user);
                        // A static flag the order screen reads to know its data is stale.
                        OrderFragment.needsReload = true;
                        App.getInstance().generateSessionId();
                        // Clears the edited order id that buildOrderRequest sends to updateOrder.
                        MainActivity.editOrderId = null;
                        showResultDialog(true, "下单成功", "操作成功，请查看订单");
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // A non-empty error message is appended after the prefix. A null error or an
                    // empty message gets the fixed retry text instead.
                    StringBuilder sb = new StringBuilder("操作失败，");
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        sb.append(error.getMessage());
                    } else {
                        sb.append("请稍后再试");
                    }
                    showResultDialog(false, "下单失败", sb.toString());
                }

                @Override
                public void onFinish() {
                    dismissWaitingDialog();
                    // Recomputes the button from the cart, hours and order count, undoing the
                    // forced disable from before the request.
                    updateOrderButton();
                }
            });
        }
    }

    /**
     * 是否可以提交订单
     */
    private boolean canSubmitOrder() {
        // Checks run in order: cart presence and total, checkout readiness, business hours, frozen
        // quantities, then order count. Only the hours and order-count refusals show a toast.
        ShoppingCart cart = App.getInstance().getShoppingCart();
        if (cart == null || cart.getTotal() <= 0 || !ShoppingCartUtil.isCartReadyToCheckout()) {
            return false;
        } else {
            User user = App.getInstance().getUserManager().getUser();
            // Business time is checked here even when the user has no begin or end time, unlike in
            // updateOrderButton.
            if (BusinessTimeUtil.isBusinessTime()) {
                if (ShoppingCartUtil.isFrozenNumValid()) {
                    // A logged-out user, a nonzero remaining order count, or editing an existing
                    // order all pass this check.
                    if (!App.getInstance().isLoggedIn()
                            || App.getInstance().getUserManager().getUser().getMaxOrderNumber() != 0
                            || BusinessTimeUtil.isEditingOrder()) {
                        return true;
                    } else {
                        ToastUtil.showToast(getActivity(), "您今天的下单次数已经用完");
                        return false;
                    }
                } else {
                    // A failed frozen-quantity check returns false without a toast here.
                    return false;
                }
            } else {
                ToastUtil.showToast(getActivity(), "下单时间为" + user.getBeginTime() + "-" + user.getEndTime());
                return false;
            }

        }
    }

    private HttpRequest buildOrderRequest(String orderRemark) {
        HttpRequest request;
        // The order date is the current date plus one day, formatted in the YYYY_MM_DD style.
        String orderDate = DateUtil.dateToString(DateUtil.addDay(new Date(), 1), DateUtil.DateStyle.YYYY_MM_DD);

        // Editing an order selects updateOrder and sends the edited order id from
        // MainActivity.editOrderId. Otherwise saveOrder creates a new order.
        if (BusinessTimeUtil.isEditingOrder()) {
            request = RequestBuilder.createSignedPostRequest("https://api.grocer.example/v2/order/updateOrder", Request.Method.POST);
            request.addParameter("orderDate", orderDate);
            request.addParameter("itemsList", buildItemsJson());
            request.addParameter("orderRemark", orderRemark);
            // The session id acts as the order token. It is renewed after each success, so each
            // new order sends a fresh token.
            request.addParameter("orderToken", App.getInstance().getSessionId());
            request.addParameter("orderId", MainActivity.editOrderId);
        } else {
            request = RequestBuilder.createSignedPostRequest("https://api.grocer.example/v2/order/saveOrder", Request.Method.POST);
            request.addParameter("orderDate", orderDate);
            request.addParameter("itemsList", buildItemsJson());
            request.addParameter("orderRemark", orderRemark);
            request.addParameter("orderToken", App.getInstance().getSessionId());
        }
        return request;
    }

    /**
     * Builds one entry per cart item with its product id and quantity text. Jackson serializes the
     * list to a string, and that string is parsed again into an org.json JSONArray. If either step
     * throws, a long toast shows the message and null is returned.
     */
    private JSONArray buildItemsJson() {
        JSONArray jsonArray = null;
        List<ShoppingCartItem> itemList = ShoppingCartUtil.getCartItems();
        ArrayList<MGoods> goodsList = new ArrayList<MGoods>();
        for (ShoppingCartItem i : itemList) {
            MGoods goods = new MGoods();
            goods.setProductId(i.getCommodity().getCommodityId());
            // The quantity becomes text through string concatenation, so it is sent as Java prints
            // the value of getNum.
            goods.setProductNum(i.getNum() + "");
            goodsList.add(goods);
        }
        try {
            String s_goodsList = ObjectMapperHelper.getMapper().writeValueAsString(goodsList);
            jsonArray = new JSONArray(s_goodsList);
        } catch (Exception e) {
            ToastUtil.showLongToast(getActivity(), e.getMessage());
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Inner wire-format class. Jackson finds the productId and productNum properties through these
     * getters.
     */
    class MGoods extends BaseEntity {
        private String productId;
        private String productNum;

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getProductNum() {
            return productNum;
        }

        public void setProductNum(String productNum) {
            this.productNum = productNum;
        }
    }

    /**
     * 跟踪下单事件
     */
    private void trackOrderEvent() {
        // userId is added only when logged in. kinds, amount and time are always added. The event
        // name depends on edit mode.
        HashMap<String, String> map = new HashMap<String, String>();
        if (App.getInstance().isLoggedIn()) {
            map.put("userId", App.getInstance().getUserManager().getUser().getId());
        }
        map.put("kinds", ShoppingCartUtil.getCartSize() + "");
        map.put("amount", ShoppingCartUtil.getCartAmount() + "");
        map.put("time", DateUtil.format(System.currentTimeMillis(), DateUtil.DateStyle.YYYY_MM_DD_HH_MM_SS));
        if (BusinessTimeUtil.isEditingOrder()) {
            AnalyticsUtil.onEventWithMap(getActivity(), "TrackingEditOrder", map);
        } else {
            AnalyticsUtil.onEventWithMap(getActivity(), "TrackingSaveOrder", map);
        }
    }

    /**
     * 显示操作结果提示框
     */
    private void showResultDialog(final boolean success, String title, String message) {
        TitleMsgDialog resultDialog = new TitleMsgDialog(getActivity(), 2,
                new ValueCallback<Boolean>() {

                    @Override
                    public void onCallback(Boolean confirmed) {
                        if (success) {
                            MainActivity.sendTabSwitch(getActivity(), "order", false);
                        }
                    }
                });
        resultDialog.show();
        resultDialog.setTitleText(title);
        resultDialog.setMessageText(message);
        // A success dialog cannot be cancelled with back, so the user has to confirm it, and
        // confirming triggers the tab switch. A failure dialog can be cancelled.
        if (success) {
            resultDialog.setCancelable(false);
        } else {
            resultDialog.setCancelable(true);
        }
    }
}
