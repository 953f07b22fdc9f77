package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import shopstub.ShopServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class CommoditySearchActivityTest {

	private PullToRefreshListView results;

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
	}

	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Backend.waitUntil(() -> !results.isRefreshing());
	}

	private int shown() {
		return results.getRefreshableView().getAdapter().getCount() - 2; // less the loading header and footer
	}

	private int listCalls() {
		return Collections.frequency(ShopServer.calls(), "/v2/commodity/list");
	}

	@Test
	public void searchesWithPagingCountsTheCartAndGoesToIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Backend.waitUntil(() -> listCalls() == 1);
		CommoditySearchActivity search = Robolectric.buildActivity(CommoditySearchActivity.class).setup().get();
		results = (PullToRefreshListView) search.findViewById(R.id.activity_commodity_search_plv_listView);
		View searchButton = search.findViewById(R.id.activity_commodity_search_iv_search);
		searchButton.performClick();
		assertEquals("搜索关键字不能为空！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, listCalls());

		((EditText) search.findViewById(R.id.activity_commodity_search_et_keywords)).setText("菜");
		searchButton.performClick();
		settle();
		assertEquals(10, shown());
		ListView list = results.getRefreshableView();
		list.smoothScrollToPosition(list.getCount() - 2);
		settle();
		assertEquals(11, shown());
		list.smoothScrollToPosition(list.getCount() - 2);
		settle();
		assertEquals(3, listCalls());

		TextView badge = (TextView) search.findViewById(R.id.activity_commodity_search_tv_total);
		assertEquals(View.GONE, badge.getVisibility());
		list.getChildAt(list.getChildCount() - 2).findViewById(R.id.adapter_commodity_ib_add).performClick();
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		search.findViewById(R.id.activity_commodity_search_bt_toCart).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(search.isFinishing());
		assertEquals("购物车", ((TextView) main.findViewById(R.id.lonn_view_title_tv_title)).getText().toString());
	}
}
