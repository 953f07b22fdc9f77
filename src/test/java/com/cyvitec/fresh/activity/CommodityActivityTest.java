/*
 * Opens CommodityActivity the way the app does: it taps a row's picture on the home list and
 * builds the activity from the started intent. It then checks the shown fields, the badges and the
 * picture pager. Every controller is kept in opened so tearDown can pause, stop and destroy it
 * after each test. dots renders the pager onto a Robolectric canvas and reads back which dot
 * drawables were drawn, in drawing order.
 */
package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.fenredor.core.view.IndicatorViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import testsupport.Backend;
import testsupport.Home;

@RunWith(RobolectricTestRunner.class)
public class CommodityActivityTest {

	private Home home;
	private final List<ActivityController<CommodityActivity>> opened = new ArrayList<>();

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
		home = new Home();
	}

	@After
	public void tearDown() {
		for (ActivityController<CommodityActivity> c : opened) {
			c.pause().stop().destroy(); // stops the picture timer
		}
	}

	/**
	 * Taps the named row's picture, then builds and fully sets up the activity from the intent the
	 * home screen asked to start.
	 */
	private CommodityActivity open(String name) {
		home.row(name).findViewById(R.id.adapter_commodity_iv_image).performClick();
		ActivityController<CommodityActivity> c = Robolectric.buildActivity(CommodityActivity.class,
				shadowOf(home.activity).getNextStartedActivity()).setup();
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
		// The regex keeps only the suffix of each lonn_dot_gray_ drawable and drops all other text
		// of the description. With two pictures on the first page this yields "currentnormal",
		// which the replacements turn into "*o".
		return shadowOf(canvas).getDescription().replaceAll("(?s).*?lonn_dot_gray_(current|normal)|.+$", "$1")
				.replace("current", "*").replace("normal", "o");
	}

	@Test
	public void showsTheCommodityAndTurnsItsPicturesEveryFiveSeconds() {
		home.pick(1); // 蔬菜>叶菜
		long start = System.currentTimeMillis();
		CommodityActivity a = open("菠菜");
		assertEquals("菠菜", text(a, R.id.activity_commodity_tv_name));
		assertEquals("500g", text(a, R.id.activity_commodity_tv_spec));
		assertEquals("冷藏", text(a, R.id.activity_commodity_tv_condition));
		assertEquals("当日采摘", text(a, R.id.activity_commodity_tv_desc));
		IndicatorViewPager pager = (IndicatorViewPager) a.findViewById(R.id.activity_commodity_ivp_viewPager);
		// The pager is square: its height is set to the screen width.
		assertEquals(a.getResources().getDisplayMetrics().widthPixels, pager.getLayoutParams().height);
		assertEquals("*o", dots(pager)); // two pictures
		pager.startAutoScroll(5000L); // started again: still one turn each time
		// The first turn must not come before five seconds have passed since opening.
		Backend.waitUntil(() -> pager.getCurrentItem() == 1);
		assertTrue(System.currentTimeMillis() - start >= 5000);
		Backend.waitUntil(() -> System.currentTimeMillis() - start >= 5500);
		// Still on the second dot at 5.5 seconds shows that only one turn happened in that time.
		assertEquals("o*", dots(pager));
	}

	/**
	 * Opens the named commodity and compares the visibility of its new, discount and frozen badges
	 * with the View.VISIBLE or View.GONE values given.
	 */
	private void assertBadges(String name, int newBadge, int discount, int frozen) {
		CommodityActivity a = open(name);
		assertEquals(newBadge, a.findViewById(R.id.activity_commodity_iv_new).getVisibility());
		assertEquals(discount, a.findViewById(R.id.activity_commodity_iv_promotion).getVisibility());
		assertEquals(frozen, a.findViewById(R.id.activity_commodity_iv_freeze).getVisibility());
	}

	@Test
	public void badgesFollowNewDiscountAndFrozen() {
		assertBadges("西洋菜", View.VISIBLE, View.GONE, View.GONE);
		home.pick(2); // 肉禽>鲜肉
		assertBadges("猪里脊", View.GONE, View.VISIBLE, View.GONE);
		home.pick(4); // 肉禽>速冻
		assertBadges("速冻水饺", View.GONE, View.GONE, View.VISIBLE);
	}
}
