/*
 * Keyword search over commodities with a paged, pull-to-refresh result list and a cart count
 * badge. A search from the keyboard or the search icon stores the trimmed keyword and starts a
 * pull-down refresh. That refresh resets to page 1 and sends a request that replaces the list.
 * When the last row becomes visible and the server reported another page, the next page is
 * requested and appended. Paging state lives in currentPage and morePage, which every request
 * reads and every successful response updates. The cart badge is redrawn on resume and whenever
 * the list adapter reports a cart change through refreshCallback.
 */
package com.cyvitec.fresh.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import adapter.CommodityAdapter;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenredor.core.app.BaseActivity;
import com.fenredor.core.utils.DateUtil;
import com.fenredor.core.utils.ToastUtil;
import com.fenredor.core.utils.ValueCallback;
import com.fenredor.core.view.TitleView;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.More;
import com.cyvitec.fresh.utils.AnalyticsUtil;
import com.cyvitec.fresh.utils.ObjectMapperHelper;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import net.HttpListener;
import net.HttpRequest;
import net.RequestBuilder;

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

public class CommoditySearchActivity extends BaseActivity implements
        View.OnClickListener {

    private TitleView titleView = null;
    private EditText keywordInput = null;
    private ImageView searchButton = null;//搜索按钮
    private PullToRefreshListView listView = null;//商品
    private CommodityAdapter adapter = null;// 商品列表适配器
    private ImageView cartIcon = null; // 购物车图标
    private TextView cartCountText = null; // 购物车角标图标
    private Button toCartButton = null; // 购物车按钮

    /**
     * Set only by checkKeyword, and reused by refresh and paging requests, so they always query
     * the last accepted keyword rather than what is currently typed.
     */
    private String keyWord = null;// 查询关键字
    /**
     * Paging info from the last successful response; it stays null until the first search
     * succeeds, and while it is null no next page is requested.
     */
    private More morePage = null; // 商品更多页数据

    private List<Commodity> commodities = new ArrayList<Commodity>(); // 商品列表

    /**
     * Page number sent by buildRequest; it is set to 1 for a new search and to the server's page +
     * 1 before paging.
     */
    private int currentPage = 1; // 当前页加载的数据

    // 监听软键盘查询按钮的动作
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false leaves the editor's default handling in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
            }
            return false;
        }
    };

    /**
     * 监听列表下拉刷新事件
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // With no accepted keyword yet, a manual pull only closes the refresh header and sends
            // no request.
            if (TextUtils.isEmpty(keyWord)) {
                listView.onRefreshComplete();
            } else {
                // 从第一页开始查询
                currentPage = 1;
                // Load type 3 makes the response replace the current list.
                requestCommodities(keyWord, "", 3);
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        }
    };

    /**
     * 监听列表到达最后一条事件
     */
    private PullToRefreshBase.OnLastItemVisibleListener lastItemListener = new PullToRefreshBase.OnLastItemVisibleListener() {
        @Override
        public void onLastItemVisible() {
            // Example: morePage says page 2 with a next page, so page 3 is requested with load
            // type 2 and appended. The mode is switched to PULL_FROM_END so the footer, not the
            // header, shows loading, and onFinish switches it back.
            if (morePage != null && morePage.isHasNextPage()) {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                listView.setRefreshing();

                currentPage = morePage.getCurrentPage() + 1;
                requestCommodities(keyWord, "", 2);
            }
        }
    };

    /**
     * 监听列表点击事件
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
        }
    };

    /**
     * 刷新购物车回调
     */
    private ValueCallback<Boolean> refreshCallback = new ValueCallback<Boolean>() {
        @Override
        public void onCallback(Boolean changed) {
            updateCartBadge();
            refreshList();
        }
    };

    @Override
    protected void readExtras(Bundle bundle) {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_commodity_search);
    }

    @Override
    protected void initViews() {
        titleView = (TitleView) findViewById(R.id.common_titleView);
        titleView.setTitleTextColor(getResources().getColor(R.color.white));
        titleView.setTitle("商品搜索");
        keywordInput = (EditText) findViewById(R.id.activity_commodity_search_et_keywords);
        searchButton = (ImageView) findViewById(R.id.activity_commodity_search_iv_search);
        listView = (PullToRefreshListView) findViewById(R.id.activity_commodity_search_plv_listView);
        cartIcon = (ImageView) findViewById(R.id.activity_commodity_search_iv_shoppingcart);
        cartCountText = (TextView) findViewById(R.id.activity_commodity_search_tv_total);
        toCartButton = (Button) findViewById(R.id.activity_commodity_search_bt_toCart);
    }

    @Override
    protected void bindListeners() {
        titleView.setButtonsClickListener(this);
        keywordInput.setOnEditorActionListener(editorActionListener);
        searchButton.setOnClickListener(this);
        listView.setOnRefreshListener(refreshListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnLastItemVisibleListener(lastItemListener);
        toCartButton.setOnClickListener(this);
    }

    @Override
    protected void loadContent() {
        // 初始化适配器
        adapter = new CommodityAdapter(this, commodities, refreshCallback);
        listView.getRefreshableView().setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounted on every resume so changes made on other screens, such as the cart tab, show
        // up on return.
        updateCartBadge();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lonn_titleView_left_id:
                finish();
                break;
            case R.id.activity_commodity_search_bt_toCart:
                // 切换到购物车
                switchToShoppingCart();
                break;
            case R.id.activity_commodity_search_iv_search:
                // 搜索
                search();
                break;
        }
    }

    /**
     * 切换到购物车页面
     */
    private void switchToShoppingCart() {
        // Asks MainActivity to show its "shoppingcart" tab instead of opening a new screen here.
        MainActivity.sendTabSwitch(this, "shoppingcart",
                true);
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * 搜索
     */
    private void search() {
        // setRefreshing only shows the header; onPullDownToRefresh resets to page 1 and sends the
        // query with the stored keyWord.
        if (checkKeyword()) {
            // 关闭手机键盘
            hideKeyboard();
            // 显示列表刷新
            listView.setRefreshing();
            refreshListener.onPullDownToRefresh(listView);
            // 搜索事件统计
            AnalyticsUtil.onEvent(this, "TrackingSearchCommidity");
        }
    }

    /**
     * 获取商品数据
     */
    private void requestCommodities(String keyWord, String firstCategory,
                                    int loadType) {
        // loadType 0 or 3 replaces the list; any other value, such as 2, appends to it. A parse
        // failure is told to the user, and the old list and morePage stay as they were.
        executeRequestWithAll(buildRequest(keyWord, firstCategory),
                new HttpListener() {
                    @Override
                    public void onSuccess(String json) {
                        try {
                            // 将获取的json串转成JSONObject
                            JSONObject jso_all = new JSONObject(json);
                            //获取data数据
                            JSONArray jsa_data = jso_all.getJSONArray("data");
                            //获取morePage数据
                            JSONObject jso_more = jso_all.getJSONObject("morePage");
                            //解析出商品数据
                            List<Commodity> list = ObjectMapperHelper.getMapper()
                                    .readValue(
                                            jsa_data.toString(),
                                            new TypeReference<ArrayList<Commodity>>() {
                                            });
                            // Read before the list changes, so a page part that fails to map leaves
                            // both the list and the paging as they were.
                            More more = ObjectMapperHelper.getMapper().readValue(
                                    jso_more.toString(), More.class);
                            //判断有无更多
                            if (list == null || list.size() == 0) {
                                ToastUtil.showToast(CommoditySearchActivity.this,
                                        "没有更多商品了");
                            }
                            // 加载类型为0或3时清空原有商品列表
                            if (loadType == 0 || loadType == 3) {
                                commodities.clear();
                            }
                            // 添加新查询结果到商品列表
                            commodities.addAll(list);

                            morePage = more;

                            // 刷新商品列表
                            refreshList();
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                            ToastUtil.showToast(CommoditySearchActivity.this, "数据异常，请稍后再试");
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                            ToastUtil.showToast(CommoditySearchActivity.this, "数据异常，请稍后再试");
                        } catch (IOException e) {
                            e.printStackTrace();
                            ToastUtil.showToast(CommoditySearchActivity.this, "数据异常，请稍后再试");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showToast(CommoditySearchActivity.this, "数据异常，请稍后再试");
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        ToastUtil.showToast(CommoditySearchActivity.this,
                                error.getMessage());
                    }

                    @Override
                    public void onFinish() {
                        listView.onRefreshComplete();
                        // 将模式恢复为可以下拉刷新，如果不恢复，则不能再触发下拉刷新动作
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }, true);
    }

    private HttpRequest buildRequest(String keyWord, String firstCategory) {
        // Delivery date is tomorrow formatted as year-month-day; a search run on any day asks for
        // the next day's stock.
        String deliveryDate = DateUtil.dateToString(
                DateUtil.addDay(new Date(), 1),
                DateUtil.DateStyle.YYYY_MM_DD);
        HttpRequest request = RequestBuilder.createSignedPostRequest(
                "http://api.grocery.example/v2/commodity/list",
                Request.Method.POST);
        // The store comes from the user held in the App session, so a search needs a user loaded
        // there.
        request.addParameter("storeId", App.getInstance().getUserManager()
                .getUser().getStoreId());
        request.addParameter("deliveryDate", deliveryDate);
        request.addParameter("firstCategory", firstCategory);
        request.addParameter("keyWord", keyWord);
        // Sent as text, for example currentPage 3 becomes "3".
        request.addParameter("currentPage", "" + currentPage);

        return request;
    }

    /**
     * 檢測搜索关键字
     */
    private boolean checkKeyword() {
        boolean result = true;

        // Trimmed first, so input of only spaces counts as empty and is rejected.
        keyWord = keywordInput.getText().toString().trim();

        if (TextUtils.isEmpty(keyWord)) {
            ToastUtil.showToast(this, "搜索关键字不能为空！");
            result = false;
        }

        return result;
    }

    /**
     * 更新购物车图标角标
     */
    private void updateCartBadge() {
        // Skipped when the views are not bound yet.
        if (cartCountText != null) {
            int total = ShoppingCartUtil.getCartSize();
            // Example counts: 0 hides the badge, 42 shows "42", and 150 shows "99+".
            if (total > 0 && total <= 99) {
                cartCountText.setVisibility(View.VISIBLE);
                cartCountText.setText("" + total);
            } else if (total > 99) {
                cartCountText.setVisibility(View.VISIBLE);
                cartCountText.setText("99+");
            } else {
                cartCountText.setVisibility(View.GONE);
                cartCountText.setText("");
            }
        }
    }
}
