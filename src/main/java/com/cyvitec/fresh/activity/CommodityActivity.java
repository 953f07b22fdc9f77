/*
 * Detail screen that fills name, spec, storage condition and description texts, three badge images
 * and a picture banner from one Commodity read from the launching extras. The views are looked up
 * in initViews, and loadContent then fills them and sizes the banner, so views must be bound
 * before content is shown. The banner auto-scrolls while the screen lives and is stopped in
 * onDestroy before the base teardown.
 */
package com.cyvitec.fresh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.BannerAdapter;

import com.fenredor.core.app.BaseActivity;
import com.fenredor.core.view.IndicatorViewPager;
import com.fenredor.core.view.TitleView;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.utils.CommodityViewUtil;
import com.cyvitec.fresh.utils.DisplayUtil;

/**
 * Detail screen for one Commodity, passed in as a serializable extra under Commodity.KEY.
 */
public class CommodityActivity extends BaseActivity implements
        View.OnClickListener {
    private TitleView titleView =null;
    private IndicatorViewPager viewPager =null;
    private TextView nameText =null;
    private TextView specText =null;
    private TextView conditionText =null;
    private TextView descText =null;
    private ImageView newBadge =null;
    private ImageView promotionBadge =null;
    private ImageView freezeBadge =null;
    private Commodity commodity = null;// 商品对象

    @Override
    protected void readExtras(Bundle bundle) {
        // Null if the extra is absent. showCommodity then leaves every view unfilled and never
        // starts the banner.
        commodity = (Commodity) bundle.getSerializable(Commodity.KEY);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The layout must be set here, before initViews looks up any view by id.
        setContentView(R.layout.activity_commodity);
    }

    @Override
    protected void initViews() {
        titleView = (TitleView) findViewById(R.id.common_titleView);
        titleView.setTitleTextColor(getResources().getColor(R.color.white));
        titleView.setTitle("商品详情");
        viewPager = (IndicatorViewPager) findViewById(R.id.activity_commodity_ivp_viewPager);
        nameText = (TextView) findViewById(R.id.activity_commodity_tv_name);
        specText = (TextView) findViewById(R.id.activity_commodity_tv_spec);
        conditionText = (TextView) findViewById(R.id.activity_commodity_tv_condition);
        descText = (TextView) findViewById(R.id.activity_commodity_tv_desc);
        newBadge = (ImageView) findViewById(R.id.activity_commodity_iv_new);
        promotionBadge = (ImageView) findViewById(R.id.activity_commodity_iv_promotion);
        freezeBadge = (ImageView) findViewById(R.id.activity_commodity_iv_freeze);
    }

    @Override
    protected void bindListeners() {
        // The title bar's buttons report to onClick, where only the left button is handled.
        titleView.setButtonsClickListener(this);
    }

    @Override
    protected void loadContent() {
        showCommodity();
        // 设置窗口控件
        viewPager.getLayoutParams().height = DisplayUtil
                .getScreenWidth(this) * 1 / 1;
    }

    @Override
    protected void onDestroy() {
        // Stops the banner's timed paging before the activity is torn down.
        viewPager.stopAutoScroll();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left title button closes the screen.
            case R.id.lonn_titleView_left_id:
                finish();
                break;
        }
    }

    /**
     * 绘制窗口控件
     */
    private void showCommodity() {
        // 商品不为null时填充界面
        if (commodity != null) {
            nameText.setText(commodity.getCommodityName());
            specText.setText(commodity.getCommoditySpec());
            conditionText.setText(commodity.getStorageCondition());
            descText.setText(commodity.getCommodityDesc());
            // 商品新品图标
            CommodityViewUtil.setNewProductVisibility(newBadge, commodity);
            // 商品折扣图标
            CommodityViewUtil.setDiscountVisibility(promotionBadge, commodity);
            // 商品冷冻图标
            CommodityViewUtil.setFrozenVisibility(freezeBadge, commodity);
            // 商品大图
            BannerAdapter adapter = new BannerAdapter(this,
                    commodity.getCommodityBigPic());
            viewPager.setAdapter(adapter);
            viewPager.startAutoScroll(5000L);// 轮询时间
            viewPager.setDotsBackgroundColor("#554C4C4C");
        }
    }
}
