package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Commodity;
import com.fenredor.core.view.IndicatorViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class CommodityActivityTest {

	private MainActivity main;
	private ListView list;
	private final List<ActivityController<CommodityActivity>> opened = new ArrayList<>();

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = ((PullToRefreshListView) main.findViewById(R.id.fragment_category_plv_listView)).getRefreshableView();
		Backend.waitUntil(() -> list.getAdapter().getCount() > 2);
	}

	@After
	public void tearDown() {
		for (ActivityController<CommodityActivity> c : opened) {
			c.pause().stop().destroy(); // stops the picture timer
		}
	}

	/** Picks a category on the home tab and waits until the named commodity leads its list. */
	private void pick(int flatPosition, String first) {
		((ExpandableListView) main.findViewById(R.id.fragment_category_elv_listView))
				.performItemClick(null, flatPosition, flatPosition);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Backend.waitUntil(() -> ((Commodity) list.getAdapter().getItem(1)).getCommodityName().equals(first));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Opens the detail of the list's first commodity through its picture. */
	private CommodityActivity openFirst() {
		list.getChildAt(1).findViewById(R.id.adapter_commodity_iv_image).performClick();
		ActivityController<CommodityActivity> c = Robolectric.buildActivity(CommodityActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		opened.add(c);
		return c.get();
	}

	private static String text(CommodityActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The dots the pager draws, "*" the current page's, "o" the others. */
	private static String dots(IndicatorViewPager pager) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888));
		pager.draw(canvas);
		return shadowOf(canvas).getDescription().replaceAll("(?s).*?(lonn_dot_gray_(current|normal))|.+$", "$2")
				.replace("current", "*").replace("normal", "o");
	}

	@Test
	public void showsTheCommodityAndTurnsItsPicturesEveryFiveSeconds() {
		pick(1, "菠菜");
		long start = System.currentTimeMillis();
		CommodityActivity a = openFirst();
		assertEquals("菠菜", text(a, R.id.activity_commodity_tv_name));
		assertEquals("500g", text(a, R.id.activity_commodity_tv_spec));
		assertEquals("冷藏", text(a, R.id.activity_commodity_tv_condition));
		assertEquals("当日采摘", text(a, R.id.activity_commodity_tv_desc));
		IndicatorViewPager pager = (IndicatorViewPager) a.findViewById(R.id.activity_commodity_ivp_viewPager);
		assertEquals(a.getResources().getDisplayMetrics().widthPixels, pager.getLayoutParams().height);
		assertEquals("*o", dots(pager));
		Backend.waitUntil(() -> pager.getCurrentItem() == 1);
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertEquals("o*", dots(pager));
	}

	private static void assertBadges(CommodityActivity a, int newBadge, int discount, int frozen) {
		assertEquals(newBadge, a.findViewById(R.id.activity_commodity_iv_new).getVisibility());
		assertEquals(discount, a.findViewById(R.id.activity_commodity_iv_promotion).getVisibility());
		assertEquals(frozen, a.findViewById(R.id.activity_commodity_iv_freeze).getVisibility());
	}

	@Test
	public void badgesFollowNewDiscountAndFrozen() {
		assertBadges(openFirst(), View.VISIBLE, View.GONE, View.GONE); // 西洋菜
		pick(2, "猪里脊"); // 肉禽>鲜肉
		assertBadges(openFirst(), View.GONE, View.VISIBLE, View.GONE);
		pick(4, "速冻水饺"); // 肉禽>速冻
		assertBadges(openFirst(), View.GONE, View.GONE, View.VISIBLE);
	}
}
