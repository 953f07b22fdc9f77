/*
 * Runs CommoditySearchActivity against ShopServer after a login, counting requests to the
 * commodity list path. It checks that an empty keyword only shows a toast, and that results load
 * page by page as the list is scrolled to its end. It also checks that adding a result updates the
 * cart badge. Finally, the cart button must finish the search and switch the home screen to its
 * cart tab.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import shopstub.ShopServer;
import testsupport.Backend;
import testsupport.Home;

@RunWith(RobolectricTestRunner.class)
public class CommoditySearchActivityTest {

	private static int listCalls() {
		return Collections.frequency(ShopServer.calls(), "/v2/commodity/list");
	}

	@Test
	public void searchesWithPagingCountsTheCartAndGoesToIt() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
		Home home = new Home();
		CommoditySearchActivity search = Robolectric.buildActivity(CommoditySearchActivity.class).setup().get();
		PullToRefreshListView results = (PullToRefreshListView) search.findViewById(R.id.activity_commodity_search_plv_listView);
		View searchButton = search.findViewById(R.id.activity_commodity_search_iv_search);
		searchButton.performClick();
		assertEquals("搜索关键字不能为空！", ShadowToast.getTextOfLatestToast());
		// Only the home tab's list request has been made, so the empty search sent none.
		assertEquals(1, listCalls()); // the home tab's

		((EditText) search.findViewById(R.id.activity_commodity_search_et_keywords)).setText("菜");
		searchButton.performClick();
		Home.settle(results);
		assertEquals(10, Home.rows(results));
		Home.scrollToEnd(results);
		// The keyword matches 11 commodities: a first page of 10, then one more row once the list
		// is scrolled to its end.
		assertEquals(11, Home.rows(results));
		Home.scrollToEnd(results);
		// Scrolling again after the short second page sends no request: three list calls in all,
		// one for home and two for the search pages.
		assertEquals(3, listCalls());

		TextView badge = (TextView) search.findViewById(R.id.activity_commodity_search_tv_total);
		assertEquals(View.GONE, badge.getVisibility());
		ListView list = results.getRefreshableView();
		// Adding one result makes the badge appear with the count 1.
		list.getChildAt(list.getChildCount() - 2).findViewById(R.id.adapter_commodity_ib_add).performClick();
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		search.findViewById(R.id.activity_commodity_search_bt_toCart).performClick();
		// Idling the main looper lets the home screen switch to its cart tab before its title is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(search.isFinishing());
		assertEquals("购物车", ((TextView) home.activity.findViewById(R.id.lonn_view_title_tv_title)).getText().toString());
	}
}
