/*
 * Checks the home tab's category screen against the stub server: the expandable category list, the
 * direction label showing the chosen path, and the paged commodity list. Each test logs in and
 * builds a Home, which loads the categories and a first commodity list. Helpers read the label,
 * the group names, the commodity names in order, and the number of list requests. Tests can thus
 * assert both what is shown and how many pages were fetched.
 */
package com.cyvitec.fresh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Category;
import com.cyvitec.fresh.bean.Commodity;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import shopstub.ShopServer;
import testsupport.Backend;
import testsupport.Home;

@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

	private Home home;

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
	}

	private String direction() {
		return ((TextView) home.activity.findViewById(R.id.fragment_category_tv_direction)).getText().toString();
	}

	private String group(int i) {
		// Groups are read from the adapter, not from views, so a group off screen can still be
		// checked.
		return ((Category) home.categories.getExpandableListAdapter().getGroup(i)).getCategoryName();
	}

	private String names() {
		ListAdapter adapter = home.commodities.getRefreshableView().getAdapter();
		String s = "";
		// Position 0 is skipped and the loop runs to the row count inclusive. So position 0 is
		// taken as the pull header, and Home.rows as the number of commodity rows after it.
		for (int i = 1; i <= Home.rows(home.commodities); i++) {
			s += ((Commodity) adapter.getItem(i)).getCommodityName() + " ";
		}
		return s.trim();
	}

	private int listCalls() {
		// Counting occurrences, rather than checking presence, tells how many pages or reloads
		// were asked for.
		return Collections.frequency(ShopServer.calls(), "/v2/commodity/list");
	}

	@Test
	public void loadsCategoriesWithNewProductsThenPicksAGroupAndAChild() {
		home = new Home();
		assertTrue(ShopServer.calls().contains("/v2/category/getCategory"));
		// One list request at start: the new-products list, whose two items are shown first.
		assertEquals(1, listCalls());
		assertEquals(3, home.categories.getExpandableListAdapter().getGroupCount());
		assertEquals("新品", group(0));
		assertEquals("新品", direction());
		assertEquals("西洋菜 紫胡萝卜", names());
		home.pick(1);
		assertEquals("蔬菜>叶菜", direction());
		assertEquals(10, Home.rows(home.commodities));
		assertTrue(names().startsWith("菠菜 生菜"));
		home.pick(3); // 新品, 蔬菜, 叶菜, 根茎 once 蔬菜 is expanded
		assertEquals("蔬菜>根茎", direction());
		assertEquals("土豆 紫胡萝卜", names());
	}

	@Test
	public void withoutNewProductsTheFirstCategoryLeadsAndLoads() {
		// Failing the first list request leaves no new-products group. The first real category
		// then leads, and its first child 叶菜 loads with ten rows.
		ShopServer.failNext("/v2/commodity/list", "失败");
		home = new Home();
		assertEquals("蔬菜", group(0));
		assertEquals("蔬菜>叶菜", direction());
		assertEquals(10, Home.rows(home.commodities));
	}

	@Test
	public void newProductsBarAndAGroupWithoutChildrenShowTheNewProducts() {
		// A category whose child array is empty tests a group without children. Picking it shows
		// the new-products list.
		ObjectNode fruit = ShopServer.categories().addObject();
		fruit.put("categoryId", "3");
		fruit.put("categoryName", "水果");
		fruit.put("type", 1);
		fruit.putArray("childCategory");
		home = new Home();
		home.pick(1);
		Home.scrollToEnd(home.commodities); // 叶菜 at its second page
		home.activity.findViewById(R.id.fragment_category_rl_newCommodity).performClick();
		Backend.waitUntil(() -> "西洋菜 紫胡萝卜".equals(names()));
		Home.settle(home.commodities);
		// Four calls in all: one at start, two pages of 叶菜 after the pick and the scroll, and one
		// for the bar.
		assertEquals(4, listCalls()); // the bar asks for the first page only
		assertEquals(4, home.categories.getExpandableListAdapter().getGroupCount());
		assertEquals("新品", direction());
		home.pick(3); // 新品, 蔬菜, 肉禽, 水果
		assertEquals("水果", direction());
		assertEquals("西洋菜 紫胡萝卜", names());
	}

	@Test
	public void listEndLoadsNextPagesUntilTheServerHasNoMore() {
		home = new Home();
		home.pick(1);
		Home.scrollToEnd(home.commodities);
		// Ten rows from the first page plus two from the second. A second scroll to the end asks
		// for nothing more, since the second page came back short.
		assertEquals(12, Home.rows(home.commodities));
		assertEquals(3, listCalls());
		Home.scrollToEnd(home.commodities);
		assertEquals(3, listCalls());
	}
}
