/*
 * Shows a category browser beside a pull-to-refresh commodity list, both filled from the shop's
 * signed POST endpoints. For a logged-in user, initData starts two requests together: the first
 * page of activityType 1 commodities and the category tree. The onFinish of each request sets its
 * own flag and calls onDataLoaded, which does nothing until both flags are set. Group and child
 * clicks store selectedGroup and selectedChild, clear the list and start a pull-down refresh after
 * 200 ms. The refresh and last-item listeners read those fields to choose the category and
 * activityType, while currentPage and morePage carry paging state between requests.
 */
package com.cyvitec.fresh.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Category;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.More;
import com.cyvitec.fresh.utils.ObjectMapperHelper;
import net.HttpListener;
import net.HttpRequest;
import net.RequestBuilder;
import adapter.CategoryAdapter;
import adapter.CommodityAdapter;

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

public class CategoryFragment extends BaseFragment implements
		OnClickListener {

	/**
	 * Created only in onDataLoaded, and replaced each time that method passes its flag check, so
	 * it stays null until both initial requests have finished.
	 */
	private CategoryAdapter categoryAdapter;
	private CommodityAdapter commodityAdapter;

	private ExpandableListView categoryListView;
	private PullToRefreshListView commodityListView;
	private TextView directionView;
	private RelativeLayout newCommodityLayout;

	/**
	 * Index into categories; selectedChild indexes that group's child list. onDataLoaded resets
	 * both to 0 whenever it rebuilds the adapter.
	 */
	private int selectedGroup;
	private int selectedChild;
	
	/**
	 * Paging data parsed from the "morePage" object of the latest successful commodity response;
	 * lastItemVisibleListener reads its page number and hasNextPage.
	 */
	private More morePage;
	
	/**
	 * loadCategories replaces this reference with the parsed response rather than filling it, so
	 * the synthetic group is inserted into whichever list is current.
	 */
	private List<Category> categories = new ArrayList<Category>();
	/**
	 * The same instance is handed to CommodityAdapter and is only cleared and refilled in place,
	 * never reassigned, so notifyDataSetChanged sees every change.
	 */
	private List<Commodity> commodities = new ArrayList<Commodity>();

	/**
	 * Set by loadNewCommodities from whether its page was non-empty; newProductCategoryAdded is
	 * never reset, so the synthetic group is inserted at most once per fragment instance.
	 */
	boolean hasNewProductCategory = false;
	private boolean newProductCategoryAdded = false;
	
	/**
	 * Sent as the currentPage parameter by buildCommodityRequest, which reads the field rather
	 * than taking it as an argument, so callers set it before building a request.
	 */
	private int currentPage = 1;

	/**
	 * Both flags are set in onFinish, so they become true on failure too and the waiting dialog is
	 * still dismissed. Neither is ever reset, so every later onDataLoaded call runs its full body.
	 */
	private boolean commodityLoaded = false;
	private boolean categoryLoaded = false;
	
	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_category, null);
	}

	@Override
	protected void initViews(View view) {
		categoryListView = (ExpandableListView) view
				.findViewById(R.id.fragment_category_elv_listView);
		commodityListView = (PullToRefreshListView) view
				.findViewById(R.id.fragment_category_plv_listView);
		directionView = (TextView) view
				.findViewById(R.id.fragment_category_tv_direction);
		newCommodityLayout = (RelativeLayout) view
				.findViewById(R.id.fragment_category_rl_newCommodity);
	}

	@Override
	protected void bindListeners() {
		categoryListView.setOnGroupExpandListener(groupExpandListener);
		categoryListView.setOnChildClickListener(childClickListener);
		categoryListView.setOnGroupClickListener(groupClickListener);
		commodityListView.setOnRefreshListener(refreshListener);
		commodityListView.setOnItemClickListener(itemClickListener);
		commodityListView.setOnLastItemVisibleListener(lastItemVisibleListener);
		newCommodityLayout.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// Without a logged-in user no request starts and onDataLoaded never runs, so no category
		// adapter is set; the commodity adapter is attached in both cases.
		if (App.getInstance().isLoggedIn()) {
			loadInitialData();
		}
		// The adapter receives refreshCallback and can use it to ask this fragment to redraw the
		// list.
		commodityAdapter = new CommodityAdapter (getActivity(),
				commodities, refreshCallback);
		commodityListView.getRefreshableView().setAdapter(commodityAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On becoming visible the list is only redrawn from the data already held; nothing is
		// fetched.
		if (!hidden) {
			refreshCommodityList();
		}
	}
	
	/**
	 * The two requests may finish in either order; onDataLoaded waits until both flags are set.
	 */
	private void loadInitialData() {
		loadNewCommodities();
		loadCategories();
		showWaitingDialog();
	}
	
	private void onDataLoaded() {
		if (commodityLoaded && categoryLoaded) {
			dismissWaitingDialog();
			
			// Adds a synthetic group at position 0, once, when the activityType 1 listing was
			// non-empty. It has type 1 and no children, so clicking it reloads, and pull-down then
			// queries with an empty category and activityType 1.
			if (hasNewProductCategory && !newProductCategoryAdded) {
				newProductCategoryAdded = true;
				Category newProductCategory = new Category();
				newProductCategory.setCategoryId("");
				newProductCategory.setCategoryLevel("1");
				newProductCategory.setCategoryName("新品");
				newProductCategory.setChildCategory(null);
				newProductCategory.setParentId("0");
				newProductCategory.setType(1);
				categories.add(0, newProductCategory);
			}
			
			// A new adapter is built each time because categories may be a different list object
			// and may have just gained the synthetic group.
			categoryAdapter = new CategoryAdapter(getActivity(), categories);
			categoryListView.setAdapter(categoryAdapter);
			// Expanding group 0 fires groupExpandListener, which collapses every other group of
			// the new adapter.
			categoryListView.expandGroup(0); // 展开第一类
			selectedGroup = 0;
			selectedChild = 0;
			showSelectedDirection(selectedGroup, selectedChild);
			
			// When the new-product page returned items they are shown as they are; otherwise a
			// pull-down refresh is simulated. For example, with an empty new-product page, group 0
			// is the first server category, so the refresh asks for its first child.
			if (commodities != null && commodities.size() > 0) {
				refreshCommodityList();
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						commodityListView.setRefreshing(); // 进入界面则刷新商品数据
						refreshListener.onPullDownToRefresh(commodityListView);
					}
				}, 200);
			}
		}
	}
	
	private void refreshCommodityList() {
		if (commodityAdapter != null) {
			commodityAdapter.notifyDataSetChanged();
		}
	}

	private void loadCategories() {
		// If parsing fails, categories keeps its previous list and a toast is shown; onFinish
		// still runs, so onDataLoaded receives its flag.
		executeRequest(buildCategoryRequest(), new HttpListener() {
			@Override
			public void onSuccess(String json) {
				try {
					categories = ObjectMapperHelper.getMapper().readValue(
							json, new TypeReference<ArrayList<Category>>() {
							});
				} catch (JsonParseException e) {
					e.printStackTrace();
					ToastUtil.showToast(getActivity(), "数据异常，请稍后再试");
				} catch (JsonMappingException e) {
					e.printStackTrace();
					ToastUtil.showToast(getActivity(), "数据异常，请稍后再试");
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtil.showToast(getActivity(), "数据异常，请稍后再试");
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (error != null && getActivity() != null) {
					ToastUtil.showToast(getActivity(), error.getMessage());
				}
			}

			@Override
			public void onFinish() {
				categoryLoaded = true;
				onDataLoaded();
			}
		});
	}

	private HttpRequest buildCategoryRequest() {
		// The only parameter sent is the logged-in user's storeId.
		HttpRequest request = RequestBuilder.createSignedPostRequest("http://shop.example/v2/category/getCategory", Request.Method.POST);
		request.addParameter("storeId", App.getInstance().getUserManager().getUser().getStoreId());
		return request;
	}

	/**
	 * loadType 3 (pull-down) replaces the list and 2 (next page) appends to it. The page number
	 * comes from currentPage, so it must be set before this call.
	 */
	private void loadCommodities(String keyWord, String firstCategory, int activityType, final int loadType) {
		executeRequestWithAll(
				buildCommodityRequest(keyWord, firstCategory, activityType),
				new HttpListener() {
					@Override
					public void onSuccess(String json) {
						try {
							// The body must be an object with a "data" array and a "morePage"
							// object. A missing key throws JSONException, which is only printed,
							// leaving commodities and morePage as they were.
							JSONObject jso_all = new JSONObject(json);
							JSONArray jsa_data = jso_all
									.getJSONArray("data");
							JSONObject jso_more = jso_all
									.getJSONObject("morePage");

							List<Commodity> list = ObjectMapperHelper
									.getMapper().readValue(
											jsa_data.toString(),
											new TypeReference<ArrayList<Commodity>>() {
											});

							// An empty page still goes through the clear-or-append step below, so
							// a pull-down that returns nothing leaves an empty list.
							if (list == null || list.size() == 0) {
								ToastUtil.showToast(getActivity(), "没有更多了");
							}
							
							// Old items are dropped only after a response has parsed, so a failed
							// pull-down keeps what is shown unless a click had already cleared the
							// list.
							if (loadType == 0 || loadType == 3) {
								commodities.clear();
							}
							commodities.addAll(list);
							
							morePage = ObjectMapperHelper
									.getMapper().readValue(
											jso_more.toString(),
											More.class);
							
							refreshCommodityList();
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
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
						// Ends the refresh indicator and returns the mode to pull-from-start,
						// undoing the PULL_FROM_END set by lastItemVisibleListener.
						commodityListView.onRefreshComplete();
						commodityListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				}, true);
	}

	/**
	 * Always asks for page 1 with an empty keyword and category and activityType 1, and replaces
	 * the whole list. Errors are ignored, but onFinish still marks commodityLoaded and calls
	 * onDataLoaded.
	 */
	private void loadNewCommodities() {
		// buildCommodityRequest reads this field, so it has to be reset before the request is
		// built.
		currentPage = 1;
		executeRequestWithAll(buildCommodityRequest("", "", 1),
				new HttpListener() {
					@Override
					public void onSuccess(String json) {
						try {
							JSONObject jso_all = new JSONObject(json);
							JSONArray jsa_data = jso_all
									.getJSONArray("data");
							JSONObject jso_more = jso_all
									.getJSONObject("morePage");

							List<Commodity> list = ObjectMapperHelper
									.getMapper().readValue(
											jsa_data.toString(),
											new TypeReference<ArrayList<Commodity>>() {
											});

							// Recomputed on every load, but a synthetic group that was already
							// inserted is not removed when a later page comes back empty.
							if (list != null && list.size() > 0) {
								hasNewProductCategory = true;
							} else {
								hasNewProductCategory = false;
							}
							// The list is not redrawn here; onDataLoaded, called from onFinish,
							// redraws it when it is non-empty or else starts a refresh.
							commodities.clear();
							commodities.addAll(list);

							morePage = ObjectMapperHelper
									.getMapper().readValue(
											jso_more.toString(),
											More.class);
							
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(VolleyError error) {
						// 忽略错误
					}

					@Override
					public void onFinish() {
						commodityListView.onRefreshComplete();
						commodityListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						commodityLoaded = true;
						onDataLoaded();
					}
				}, true);
	}
	
	private HttpRequest buildCommodityRequest(String keyWord,
			String firstCategory, int activityType) {
		// Always the day after the device's current date, formatted as YYYY_MM_DD.
		String deliveryDate = DateUtil.dateToString(DateUtil.addDay(
				new Date(), 1), DateStyle.YYYY_MM_DD);
		
		HttpRequest request = RequestBuilder.createSignedPostRequest("http://shop.example/v2/commodity/list", Request.Method.POST);
		request.addParameter("storeId", App.getInstance().getUserManager().getUser()
				.getStoreId());
		request.addParameter("deliveryDate", deliveryDate);
		request.addParameter("firstCategory", firstCategory);
		request.addParameter("keyWord", keyWord);
		request.addParameter("activityType", activityType);
		request.addParameter("currentPage", currentPage);
		return request;
	}
	
	/**
	 * Shows "group>child", or just the group name when the group has no children. childPosition
	 * must be a valid index into a non-empty child list.
	 */
	private void showSelectedDirection(int groupPosition, int childPosition) {
		if (categories != null && categories.size() > 0) {
			// groupPosition must be a valid index into categories, or get throws.
			Category groupCategory = categories.get(groupPosition);
			if (groupCategory != null) {
				String direction = groupCategory.getCategoryName();
				if (groupCategory.getChildCategory() != null && groupCategory.getChildCategory().size() > 0) {
					Category childCategory = groupCategory.getChildCategory().get(childPosition);
					if (childCategory != null) {
						direction += (">" + childCategory.getCategoryName());
					}
				}
				directionView.setText(direction);
			}
		}
	}

	private OnGroupExpandListener groupExpandListener = new OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			// Makes the list behave as an accordion: expanding one group collapses every other, so
			// at most one stays open.
			for (int i = 0; i < categoryAdapter.getGroupCount(); i++) {
				if (groupPosition != i) {
					categoryListView.collapseGroup(i);
				}
			}
		}
	};

	/**
	 * 刷新会调用的是下拉刷新操作，故写在这里
	 */
	private OnGroupClickListener groupClickListener = new OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// Clicks that arrive while a refresh is running are ignored, so the selection stays as
			// it was for the request in flight.
			if (!commodityListView.isRefreshing()) {
				// Only groups of type 1 reload the list, selecting their first child. Other groups
				// only expand or collapse.
				Category groupCategory = categories.get(groupPosition);
				if (groupCategory != null) {
					// 类目
					if (groupCategory.getType() == 1) {
						// 对类目重新赋值
						selectedGroup = groupPosition;
						selectedChild = 0;
						categoryAdapter.select(selectedGroup, selectedChild);
						showSelectedDirection(selectedGroup, selectedChild);
						commodities.clear();
						refreshCommodityList(); // 在执行下拉刷新之前清空列表
						// 刷新对应数据
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// setRefreshing only shows the header; onPullDownToRefresh reads
								// selectedGroup and selectedChild to choose the request.
								commodityListView.setRefreshing();
								refreshListener.onPullDownToRefresh(commodityListView);
							}
						}, 200);
					}
				}
			}
			// Returning false lets ExpandableListView apply its default expand or collapse for the
			// clicked group.
			return false;
		}
	};

	/**
	 * 刷新会调用的是下拉刷新操作，故写在这里
	 */
	private OnChildClickListener childClickListener = new OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			if (!commodityListView.isRefreshing()) {
				// 对类目重新赋值
				selectedGroup = groupPosition;
				// Unlike a group click, any child reloads, whatever its type, using the clicked
				// child's position.
				selectedChild = childPosition;
				categoryAdapter.select(selectedGroup, selectedChild);
				showSelectedDirection(selectedGroup, selectedChild);
				commodities.clear();
				refreshCommodityList(); // 在执行下拉刷新之前清空列表
				// 刷新对应数据
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						commodityListView.setRefreshing();
						refreshListener.onPullDownToRefresh(commodityListView);
					}
				}, 200);
			}
			return false;
		}
	};

	/**
	 * Used only to post the delayed refresh runnables.
	 */
	private Handler handler = new Handler() {};
	
	private OnRefreshListener2<ListView> refreshListener = new OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// With no categories there is nothing to index, so no request is made and the refresh ends.
			if (categories == null || categories.size() == 0) {
				refreshView.onRefreshComplete();
				return;
			}
			
			// Every pull-down starts again from page 1.
			currentPage = 1;
			
			// A group with no children, such as the synthetic one, is queried with an empty
			// category and activityType 1. Otherwise the selected child's id and type are sent.
			// For example, group 2 child 1 sends that child's categoryId as firstCategory.
			List<Category> categoryList = categories.get(selectedGroup).getChildCategory();
			if (categoryList == null || categoryList.size() == 0) {
				loadCommodities("", "",
						1, 3);
			} else {
				loadCommodities("", categoryList.get(selectedChild).getCategoryId(),
						categoryList.get(selectedChild).getType(), 3);
			}
		}

		// Pull-up does nothing; the next page is loaded by lastItemVisibleListener.
		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
		}
	};

	private OnLastItemVisibleListener lastItemVisibleListener = new OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			// hasNextPage is cleared before requesting so repeated last-item events cannot start the
			// same page twice before the response replaces morePage (or a failure sets it again).
			if (morePage != null && morePage.isHasNextPage()) {
				commodityListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END); // 一旦触发则设置为触底更多模式
				commodityListView.setRefreshing();
				
				// If morePage reports page 3, page 4 is requested.
				currentPage = morePage.getCurrentPage() + 1;
				morePage.setHasNextPage(false);
				
				List<Category> categoryList = categories.get(selectedGroup).getChildCategory();
				if (categoryList == null || categoryList.size() == 0) {
					loadCommodities("", "",
							1, 2);
				} else {
					loadCommodities("", categoryList.get(selectedChild).getCategoryId(),
							categoryList.get(selectedChild).getType(), 2);
				}
			}
		}
	};

	/**
	 * Tapping a commodity row has no effect.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};

	/**
	 * Only redraws the list; the Boolean argument is not read.
	 */
	private ValueCallback<Boolean> refreshCallback = new ValueCallback<Boolean>() {
		@Override
		public void onCallback(Boolean changed) {
			refreshCommodityList();
		}
	};

	/**
	 * Intentionally left empty; all loading starts from initData, clicks and refreshes.
	 */
	@Override
	public void loadContent() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_category_rl_newCommodity:
			// Reloads page 1 of activityType 1 items. Because both loaded flags stay true, its
			// onFinish runs onDataLoaded again, which rebuilds the category adapter and resets the
			// selection to group 0.
			loadNewCommodities();
			break;
		default:
			break;
		}
	}
	
}
