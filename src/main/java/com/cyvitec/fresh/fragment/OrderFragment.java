/*
 * Lists the user's orders from the last 30 days in a pull-to-refresh list, loads the next page
 * when the last row becomes visible, and opens a detail screen on tap. Each page is tagged order
 * by order from business time, the order's date and the user's maximum order number, and the tag
 * is passed on to the detail screen. The static needsReload flag lets other code ask for a reload:
 * on creation or when shown again, loadOrdersIfNeeded clears the list if the flag is set and
 * fetches page 1 when the list is empty. Every finished request clears the flag.
 */
package com.cyvitec.fresh.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenredor.core.app.BaseFragment;
import com.fenredor.core.utils.DateUtil;
import com.fenredor.core.utils.DateUtil.DateStyle;
import com.fenredor.core.utils.ToastUtil;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.OrderDetailActivity;
import com.cyvitec.fresh.bean.More;
import com.cyvitec.fresh.bean.Order;
import com.cyvitec.fresh.utils.BusinessTimeUtil;
import com.cyvitec.fresh.utils.ObjectMapperHelper;
import net.HttpListener;
import net.HttpRequest;
import net.RequestBuilder;

import adapter.OrderAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment implements OnItemClickListener {

	private OrderAdapter orderAdapter;
	private PullToRefreshListView orderListView;
	
	/**
	 * Static, so it is shared by all instances. onFinish clears it whether the request succeeded
	 * or failed.
	 */
	public static boolean needsReload = false;

	private List<Order> orders = new ArrayList<Order>();
	
	private More morePage;
	
	private int currentPage = 1;
	
	/**
	 * Set once in initData; endDate stays null and orderCode is never assigned, so both are passed
	 * as null.
	 */
	private String startDate;

	private String endDate;

	private String orderCode;
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_order, null);
	}

	@Override
	protected void initViews(View view) {
		orderListView = (PullToRefreshListView) view.findViewById(R.id.fragment_order_plv_listView);
	}

	@Override
	protected void bindListeners() {
		orderListView.setOnRefreshListener(refreshListener);
		orderListView.setOnLastItemVisibleListener(lastItemVisibleListener);
		orderListView.setOnItemClickListener(this);
	}

	@Override
	protected void initData() {
		// Start of the window: 30 days back from the device's current date, with no time part.
		startDate = DateUtil.dateToString(DateUtil.addDay(new Date(), -30), DateStyle.YYYY_MM_DD);
		endDate = null;
		
		orderAdapter = new OrderAdapter(getActivity(), orders);
		orderListView.getRefreshableView().setAdapter(orderAdapter);
		
		loadOrdersIfNeeded();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			loadOrdersIfNeeded();
		}
	}
	
	/**
	 * For example, needsReload true with 12 orders shown clears the list, redraws it empty and
	 * fetches page 1. With needsReload false and orders present, nothing happens.
	 */
	private void loadOrdersIfNeeded() {
		if (needsReload && orders != null) {
			orders.clear();
			orderAdapter.notifyDataSetChanged();
		}
		if (orders == null || orders.size() == 0) {
			currentPage = 1;
			// onFinish dismisses this dialog for every load, including pull-down and paging loads
			// that never showed it.
			showWaitingDialog();
			loadOrders(startDate, endDate, orderCode, 0);
		}
	}

	private void notifyOrderAdapter() {
		orderAdapter.notifyDataSetChanged();
	}

	private void loadOrders(String startDate, String endDate, String code, final int loadType) {
		executeRequestWithAll(buildOrderRequest(startDate, endDate, code), new HttpListener() {
			@Override
			public void onSuccess(String json) {
				try {
					JSONObject jso_all = new JSONObject(json);
					JSONArray jsa_data = jso_all.getJSONArray("data");
					JSONObject jso_more = jso_all
							.getJSONObject("morePage");

					List<Order> list = ObjectMapperHelper.getMapper().readValue(jsa_data.toString(),
							new TypeReference<ArrayList<Order>>() {
							});

					if (list == null || list.size() == 0) {
						ToastUtil.showToast(getActivity(), "没有更多了");
					}
					
					// Returns a new list holding the same Order objects with their tags set in
					// place; null or empty input is returned unchanged.
					list = assignOrderTags(list);
					
					// The old orders are dropped only once a response has parsed, so a failed
					// pull-down keeps the current list.
					if (loadType == 0 || loadType == 3) {
						orders.clear();
					}
					orders.addAll(list);
					
					morePage = ObjectMapperHelper.getMapper().readValue(
							jso_more.toString(), More.class);
					
					notifyOrderAdapter();
				} catch (JsonParseException e) {
					e.printStackTrace();
					ToastUtil.showToast(getActivity(), "数据异常，请稍后再试");
				} catch (JsonMappingException e) {
					e.printStackTrace();
					ToastUtil.showToast(getActivity(), "数据异常，请稍后再试");
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtil.showToast(getActivity(), "数据异常，请稍后再试");
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(getActivity(), "数据异常，请稍后再试");
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (error != null && getActivity() != null) {
					ToastUtil.showToast(getActivity(), error.getMessage());
				}
				if (loadType == 2) { // the list end may ask for the failed page again
					morePage.setHasNextPage(true);
				}
			}

			@Override
			public void onFinish() {
				orderListView.onRefreshComplete();
				orderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				dismissWaitingDialog();
				needsReload = false;
			}
		}, true);
	}
	
	private HttpRequest buildOrderRequest(String startDate, String endDate, String code) {
		HttpRequest request = RequestBuilder.createSignedPostRequest("http://shop.example/v2/order/list", Request.Method.POST);
		request.addParameter("orderStartDate", startDate);
		request.addParameter("orderEndDate", endDate);
		// code未使用
		request.addParameter("currentPage", currentPage + "");
		return request;
	}

	private OnRefreshListener2<ListView> refreshListener = new OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// Every pull-down starts again from page 1 with the same date window.
			currentPage = 1;
			loadOrders(startDate, endDate, orderCode, 3);
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
		}
	};

	private OnLastItemVisibleListener lastItemVisibleListener = new OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			if (morePage != null && morePage.isHasNextPage()) {
				orderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END); // 一旦触发则设置为触底更多模式
				orderListView.setRefreshing();
				
				// If morePage reports page 4, page 5 is requested. hasNextPage is cleared to block
				// duplicate page requests until the answer replaces morePage or a failure sets it again.
				currentPage = morePage.getCurrentPage() + 1;
				morePage.setHasNextPage(false);
				loadOrders(startDate, endDate, orderCode, 2);
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Order o = (Order) parent.getAdapter().getItem(position);
		
		Intent intent = new Intent();
		intent.setClass(getActivity(), OrderDetailActivity.class);
		// OrderDetailActivity receives the order id and the tag computed by assignOrderTags.
		intent.putExtra("orderId", o.getOrderId());
		intent.putExtra("tag", o.getTag());
		getActivity().startActivity(intent);
	}
	
	@Override
	public void loadContent() {
		
	}

	/**
	 * 在每一张订单上标记：只能查看、能修改、能复制到编辑
	 */
	private List<Order> assignOrderTags(List<Order> list) {
		if (list == null || list.size() <= 0) {
			return list;
		}
		
		List<Order> newList = new ArrayList<Order>();
		for (int i=0; i<list.size(); i++) {
			Order order = list.get(i);
			int tag = computeOrderTag(order);
			order.setTag(tag);
			newList.add(order);
		}
		return newList;
	}
	
	/**
	 * Results: 0 for null or outside business time; inside it, 1 editable only, 2 copyable only,
	 * 11 both, 0 neither. For example, in business time an order dated tomorrow for a user whose
	 * maximum order number is 5 gets 11.
	 */
	private int computeOrderTag(Order order) {
		// 空指针等情况
		if (order == null) {
			return 0;
		}
		
		int tag = 0;
		
		if (BusinessTimeUtil.isBusinessTime()) {
			if (isEditable(order)) {
				tag = 1;
			}
			
			// 是否允许复制
			if (isCopyAllowed()) {
				if (tag == 1) {
					tag = 11;
				} else {
					tag = 2;
				}
			}
		}
		
		return tag;
	}

	// 营业时间内 
	// 1.订单可修改（明天以后都可修改）
	// 2. 订单不可修改
	
	// 非营业时间内
	// 3. 订单不可修改
	
	/**
	 * 是否可修改
	 */
	private boolean isEditable(Order order) {
		boolean canEdit = false;
		// Both sides are reduced to the start of a day, so orders dated today or earlier are not
		// editable and those dated tomorrow or later are.
		long orderTime = DateUtil.stringToDate(order.getOrderTime(), DateStyle.YYYY_MM_DD).getTime(); // 统一到天
		Date tomorrow = DateUtil.addDay(new Date(), 1);
		long tomorrowStartTime = DateUtil.getDayStartTime(tomorrow); // 统一到天
		if (orderTime >= tomorrowStartTime) {
			canEdit = true;
		}
		return canEdit;
	}
	
	/**
	 * 是否允许复制，即是否需要显示复制按钮
	 */
	private boolean isCopyAllowed() {
		boolean canCopy = false;
		// Depends only on the user, not the order: any non-zero maximum order number allows
		// copying.
		if (App.getInstance().getUserManager().getUser().getMaxOrderNumber() != 0) {
			canCopy = true;
		}
		return canCopy;
	}
	
}
