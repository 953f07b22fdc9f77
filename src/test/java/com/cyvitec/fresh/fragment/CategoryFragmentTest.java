package com.cyvitec.fresh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.MainActivity;
import com.cyvitec.fresh.bean.Category;
import com.cyvitec.fresh.bean.Commodity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import shopstub.ShopServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

	private View root;
	private ExpandableListView categories;
	private PullToRefreshListView commodities;

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
	}

	private void open() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		root = activity.getSupportFragmentManager()
				.findFragmentByTag(MainActivity.class.getCanonicalName() + "sort").getView();
		categories = (ExpandableListView) root.findViewById(R.id.fragment_category_elv_listView);
		commodities = (PullToRefreshListView) root.findViewById(R.id.fragment_category_plv_listView);
		Backend.waitUntil(() -> categories.getExpandableListAdapter() != null);
		settle();
	}

	/** Runs the delayed refresh and waits for the list's answer. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Backend.waitUntil(() -> !commodities.isRefreshing());
	}

	private String direction() {
		return ((TextView) root.findViewById(R.id.fragment_category_tv_direction)).getText().toString();
	}

	private String group(int i) {
		return ((Category) categories.getExpandableListAdapter().getGroup(i)).getCategoryName();
	}

	private String names() {
		ListView list = commodities.getRefreshableView();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Commodity) {
				s.append(((Commodity) o).getCommodityName()).append(' ');
			}
		}
		return s.toString().trim();
	}

	private void click(int flatPosition) {
		categories.performItemClick(null, flatPosition, flatPosition);
		settle();
	}

	private void scrollToEnd() {
		ListView list = commodities.getRefreshableView();
		list.smoothScrollToPosition(list.getCount() - 2); // the last row, before the loading footer
		settle();
	}

	private int listCalls() {
		return Collections.frequency(ShopServer.calls(), "/v2/commodity/list");
	}

	@Test
	public void loadsCategoriesWithNewProductsThenPicksAGroupAndAChild() {
		open();
		assertTrue(ShopServer.calls().contains("/v2/category/getCategory"));
		assertEquals(1, listCalls());
		assertEquals(3, categories.getExpandableListAdapter().getGroupCount());
		assertEquals("新品", group(0));
		assertEquals("新品", direction());
		assertEquals("西洋菜 紫胡萝卜", names());
		click(1);
		assertEquals("蔬菜>叶菜", direction());
		assertEquals(10, names().split(" ").length);
		assertTrue(names().startsWith("菠菜 生菜"));
		click(3); // 新品, 蔬菜, 叶菜, 根茎 once 蔬菜 is expanded
		assertEquals("蔬菜>根茎", direction());
		assertEquals("土豆 紫胡萝卜", names());
	}

	@Test
	public void withoutNewProductsTheFirstCategoryLeadsAndLoads() {
		ShopServer.failNext("/v2/commodity/list", "失败");
		open();
		assertEquals("蔬菜", group(0));
		assertEquals("蔬菜>叶菜", direction());
		assertEquals(10, names().split(" ").length);
	}

	@Test
	public void listEndLoadsNextPagesUntilTheServerHasNoMore() {
		open();
		click(1);
		scrollToEnd();
		assertEquals(12, names().split(" ").length);
		assertEquals(3, listCalls());
		scrollToEnd();
		assertEquals(3, listCalls());
	}
}
