/*
 * Shows one order's summary and goods, fetched from the server, and lets the user edit the order
 * or reorder its goods into the shopping cart. The BaseActivity hooks read the order id and tag
 * from extras, find the views and then call loadOrder. Its success callback parses the reply into
 * the shared order field, and showOrder fills the header, totals and list, then sets the two
 * buttons from the tag. The title's right button and the add-cart button both go through
 * handleEditOrAgain. That method needs a loaded order, may ask before adding to a non-empty cart,
 * fetches the commodity list, adds it to the cart, records the edit id on MainActivity and
 * switches to the cart tab.
 */
package com.cyvitec.fresh.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.HttpListener;
import net.HttpRequest;
import net.RequestBuilder;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenredor.core.app.BaseActivity;
import com.fenredor.core.utils.DateUtil;
import com.fenredor.core.utils.NumberUtils;
import com.fenredor.core.utils.ToastUtil;
import com.fenredor.core.utils.ValueCallback;
import com.fenredor.core.view.TitleView;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.Order;
import com.cyvitec.fresh.utils.AnalyticsUtil;
import com.cyvitec.fresh.utils.ObjectMapperHelper;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import adapter.OrderCommodityAdapter;
import ui.dialog.TitleMsgDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {

	private TitleView titleView;
	private TextView totalView, amountView;
	private Button addCartButton;
	private PullToRefreshListView listView;
	private OrderCommodityAdapter goodsAdapter;

	private String orderId;
	/**
	 * Stays null until the order request succeeds and parses. handleEditOrAgain returns at once
	 * while it is null, so neither button does anything before loading.
	 */
	private Order order;

	// 订单标签，决定按钮的状态
	private int tag;

	@Override
	protected void readExtras(Bundle bundle) {
		// When this extra is missing or empty, loadOrder sends no request and the screen stays in
		// its initial state.
		orderId = bundle.getString("orderId");
		// getInt yields 0 when the extra is absent. 0 falls to the default branch of
		// updateButtons, which hides the edit button and disables add-cart.
		tag = bundle.getInt("tag");
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_order_detail);
	}

	@Override
	protected void initViews() {
		titleView = (TitleView) findViewById(R.id.common_titleView);
		titleView.setTitleTextColor(getResources().getColor(R.color.white));
		titleView.setTitle("订单详情");

		titleView.setRightFirstButtonText("修改");
		titleView.setRightFirstTextColor(getResources().getColor(R.color.white));
		// The edit button starts hidden and is shown only by updateButtons, according to the tag.
		titleView.setRightHidden(true);

		totalView = (TextView) findViewById(R.id.activity_order_detail_tv_total);
		amountView = (TextView) findViewById(R.id.activity_order_detail_tv_amount);

		addCartButton = (Button) findViewById(R.id.activity_order_detail_bt_addCart);
		// Add-cart stays disabled until showOrder gets an order with at least one commodity.
		addCartButton.setEnabled(false);
		listView = (PullToRefreshListView) findViewById(R.id.activity_order_detail_plv_listView);
	}

	@Override
	protected void bindListeners() {
		titleView.setButtonsClickListener(this);
		addCartButton.setOnClickListener(this);
		listView.setOnRefreshListener(refreshListener);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void loadContent() {
		loadOrder(orderId);
	}

	private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

		}
	};

	@Override
	public void onClick(View v) {
		// The left title button closes the screen. The right title button edits the order (isEdit
		// true), and add-cart reorders it (isEdit false).
		switch (v.getId()) {
		case R.id.lonn_titleView_left_id:
			finish();
			break;
		case R.id.lonn_titleView_right_first_id:
			handleEditOrAgain(true);
			break;
		case R.id.activity_order_detail_bt_addCart:
			handleEditOrAgain(false);
			break;
		default:
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// 加载
	// ///////////////////////////////////////////////////////////////////////////////

	private void loadOrder(String orderId) {
		// A null or empty id skips both the request and the waiting dialog.
		if (!TextUtils.isEmpty(orderId)) {
			showWaitingDialog();
			executeRequest(buildOrderGoodsRequest(orderId), new HttpListener() {

				@Override
				public void onSuccess(String json) {
					try {
						// Stored in the field because handleEditOrAgain reads the order later,
						// when a button is pressed.
						order = ObjectMapperHelper.getMapper().readValue(json, Order.class);
					} catch (JsonParseException e) {
						e.printStackTrace();
						ToastUtil.showToast(OrderDetailActivity.this, "数据异常，请稍后再试");
					} catch (JsonMappingException e) {
						e.printStackTrace();
						ToastUtil.showToast(OrderDetailActivity.this, "数据异常，请稍后再试");
					} catch (IOException e) {
						e.printStackTrace();
						ToastUtil.showToast(OrderDetailActivity.this, "数据异常，请稍后再试");
					}
					// Runs after a failed parse too. showOrder ignores a null order or one without
					// goods.
					showOrder(order);
				}

				@Override
				public void onError(VolleyError error) {
					ToastUtil.showToast(OrderDetailActivity.this, error.getMessage());
				}

				@Override
				public void onFinish() {
					dismissWaitingDialog();
				}

			});
		}
	}

	private void showOrder(Order order) {
		// Returning here keeps add-cart disabled, the edit button hidden and the list without a
		// header or footer.
		if (order == null || order.getGoods() == null || order.getGoods().size() == 0) {
			return;
		}
		// Copies the extra's tag onto the order, because updateButtons reads the tag from the
		// order and not from the field.
		order.setTag(tag);
		// Enabled here so that any order with goods starts out enabled. updateButtons right after
		// may disable it again for tags other than 2 and 11.
		addCartButton.setEnabled(true);

		totalView.setText(order.getCommodityCount());
		String s_amount = NumberUtils.format(order.getOrderAmount(), 2);
		// The amount text is the common_rmb string followed by the amount as NumberUtils.format
		// renders it with 2 as its second argument.
		amountView.setText(getResources().getString(R.string.common_rmb) + s_amount);

		// Header and footer are added before setAdapter is first called, because older ListView
		// versions reject headers added after an adapter is set.
		listView.getRefreshableView().addHeaderView(createHeadView(order));
		listView.getRefreshableView().addFooterView(createFootView());

		// The adapter is built once around the order's goods list. Later calls only notify it of
		// changes.
		if (goodsAdapter == null) {
			goodsAdapter = new OrderCommodityAdapter(this, order.getGoods());
			listView.setAdapter(goodsAdapter);
		}
		goodsAdapter.notifyDataSetChanged();
		updateButtons(order);
	}

	/**
	 * Sets both buttons from the tag. Tag 1 shows edit and disables add-cart. Tag 2 enables
	 * add-cart and hides edit. Tag 11 allows both. Any other value, including 0 for a missing
	 * extra, allows neither.
	 */
	private void updateButtons(Order order) {
		if (order != null) {
			switch (order.getTag()) {
			case 1:
				addCartButton.setEnabled(false);
				titleView.setRightHidden(false);
				break;
			case 2:
				addCartButton.setEnabled(true);
				titleView.setRightHidden(true);
				break;
			case 11:
				addCartButton.setEnabled(true);
				titleView.setRightHidden(false);
				break;
			default:
				titleView.setRightHidden(true);
				addCartButton.setEnabled(false);
				break;				
			}
		}
	}

	private View createHeadView(Order order) {
		// Inflated with no parent, since the view is only attached through addHeaderView.
		View headView = LayoutInflater.from(this).inflate(R.layout.layout_order_head, null);
		TextView tv_orderCode = (TextView) headView.findViewById(R.id.layout_order_head_tv_orderCode);
		TextView tv_orderTime = (TextView) headView.findViewById(R.id.layout_order_head_tv_orderTime);
		TextView tv_orderRemark = (TextView) headView.findViewById(R.id.layout_order_head_tv_orderRemark);
		LinearLayout ll_orderRemark = (LinearLayout) headView.findViewById(R.id.layout_order_head_ll_orderRemark);

		if (order != null) {
			tv_orderCode.setText(order.getOrderCode());
			String s_date = DateUtil.formatDate(order.getOrderTime(), DateUtil.DateStyle.YYYY_MM_DD, DateUtil.DateStyle.YYYY_MM_DD);
			tv_orderTime.setText(s_date);
			// An empty or null remark collapses its row with GONE, so the header keeps no blank
			// space for it.
			if (TextUtils.isEmpty(order.getOrderRemark())) {
				ll_orderRemark.setVisibility(View.GONE);
			} else {
				ll_orderRemark.setVisibility(View.VISIBLE);
				tv_orderRemark.setText(order.getOrderRemark());
			}
		}
		return headView;
	}

	private View createFootView() {
		ImageView footView = new ImageView(this);
		footView.setBackgroundResource(R.drawable.bg_footer_order);
		return footView;
	}

	private HttpRequest buildOrderGoodsRequest(String orderId) {
		// A signed POST carrying only the order id. The reply is parsed straight into Order.
		HttpRequest request = RequestBuilder.createSignedPostRequest("http://fresh.example/v2/order/orderGoods", Request.Method.POST);
		request.addParameter("orderId", orderId);
		return request;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// 修改或再来一单
	// ///////////////////////////////////////////////////////////////////////////////

	private void handleEditOrAgain(final boolean isEdit) {
		if (order == null) {
			return;
		}
		// Editing continues in the app only when orderType is 2. For any other type the edit
		// button just shows the information dialog, whose callback does nothing. Reordering always
		// goes on to fetch commodities.
		if (isEdit && order.getOrderType() != 2) {
			showTelEditDialog();
		} else {
			// With items already in the cart, the commodities are fetched only after the user
			// confirms the dialog. Declining leaves the cart as it is.
			if (ShoppingCartUtil.getCartSize() > 0) {
				TitleMsgDialog dialog = new TitleMsgDialog(this, 1, new ValueCallback<Boolean>() {

					@Override
					public void onCallback(Boolean confirmed) {
						if (confirmed) {
							loadCommodities(order.getOrderId(), isEdit);
						}
					}
				});
				dialog.show();
				dialog.setMessageRes(R.string.activity_order_detail_alert);
			} else {
				loadCommodities(order.getOrderId(), isEdit);
			}
			// Logged every time this branch runs, for edits as well as reorders, and before the
			// user answers the confirmation.
			AnalyticsUtil.onEvent(this, "TrackingCopyOrder");
		}
	}

	private void showTelEditDialog() {
		TitleMsgDialog dialog = new TitleMsgDialog(this, 2, new ValueCallback<Boolean>() {

			@Override
			public void onCallback(Boolean confirmed) {
			}
		});
		dialog.show();
		dialog.setMessageRes(R.string.activity_order_detail_tel_edit);
	}

	/**
	 * The edit state lives in MainActivity's static field. It is written only after the cart add
	 * succeeds: this order's id when editing, null when reordering.
	 */
	private void saveEditFlag(boolean isEdit) {
		if (isEdit) {
			// Uses the id from the extras, while the request itself was built from
			// order.getOrderId().
			MainActivity.editOrderId = orderId;
		} else {
			MainActivity.editOrderId = null;
		}
	}

	private void loadCommodities(String orderId, final boolean isEdit) {
		if (!TextUtils.isEmpty(orderId)) {
			showWaitingDialog();
			HttpRequest request;
			// Edit and reorder differ only in the endpoint. Both replies are read as a list of
			// Commodity.
			if (isEdit) {
				request = buildEditOrderRequest(orderId);
			} else {
				request = buildAgainOrderRequest(orderId);
			}
			executeRequest(request, new HttpListener() {

				@Override
				public void onSuccess(String json) {
					List<Commodity> commoditylist = null;
					try {
						// An empty body or a parse failure leaves the list null. It is still
						// passed to addToCart, and ShoppingCartUtil.addAllToCart's return value
						// decides what happens next.
						if (!TextUtils.isEmpty(json)) {
							commoditylist = ObjectMapperHelper.getMapper().readValue(json,
									new TypeReference<ArrayList<Commodity>>() {
									});
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					addToCart(commoditylist, isEdit);
				}

				@Override
				public void onError(VolleyError error) {
					ToastUtil.showToast(OrderDetailActivity.this, error.getMessage());
				}

				@Override
				public void onFinish() {
					// Also ends any pull-to-refresh indicator on the list, besides closing the
					// waiting dialog.
					listView.onRefreshComplete();
					dismissWaitingDialog();
				}

			});
		}

	}

	// 再来一单
	private HttpRequest buildAgainOrderRequest(String orderId) {
		HttpRequest request = RequestBuilder.createSignedPostRequest("http://fresh.example/v2/order/againOrder", Request.Method.POST);
		request.addParameter("orderId", orderId);
		return request;
	}

	// 修改订单
	private HttpRequest buildEditOrderRequest(String orderId) {
		HttpRequest request = RequestBuilder.createSignedPostRequest("http://fresh.example/v2/order/editOrder", Request.Method.POST);
		request.addParameter("orderId", orderId);
		return request;
	}

	private void addToCart(List<Commodity> commoditylist, final boolean isEdit) {
		boolean success = ShoppingCartUtil.addAllToCart(commoditylist, this);
		// Only a successful add saves the edit flag and switches to the cart tab. On failure the
		// user stays on this screen.
		if (success) {
			saveEditFlag(isEdit);
			openShoppingCart();
		}
	}

	private void openShoppingCart() {
		MainActivity.sendTabSwitch(this, "shoppingcart", true);
	}
}
