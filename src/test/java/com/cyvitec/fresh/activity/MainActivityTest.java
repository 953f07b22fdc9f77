/*
 * Checks MainActivity's home shell after a login through the Home helper. This covers the title
 * bar and its search button, the exit that needs two back presses, the four bottom tabs with the
 * fragment each shows, and the cart badge on the tab bar. Tabs are switched by clicking their
 * layouts and idling the main looper, so fragment transactions complete before titles, icons and
 * visibility are read.
 */
package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.ShoppingCartItem;
import com.cyvitec.fresh.fragment.CategoryFragment;
import com.cyvitec.fresh.fragment.OrderFragment;
import com.cyvitec.fresh.fragment.ShoppingCartFragment;
import com.cyvitec.fresh.fragment.UserCenterFragment;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.Backend;
import testsupport.Home;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
		activity = new Home().activity;
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.lonn_view_title_tv_title)).getText().toString();
	}

	/**
	 * A full key press, down then up, as the hardware back key sends it.
	 */
	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensOnHomeSearchesAndExitsOnSecondBack() {
		assertEquals("鲜果便利店", title());
		activity.findViewById(R.id.lonn_titleView_right_first_id).performClick();
		assertEquals(CommoditySearchActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		back();
		// The first back only shows a toast; the second back finishes the activity.
		assertEquals("再按一次退出示例商城", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachTabShowsItsFragmentTitleAndHighlightedIcon() {
		// Each entry holds the tab layout to click, its icon view, the highlighted icon drawable,
		// the title expected and the fragment class expected. Home comes last, so the loop ends on
		// the tab the activity opened with.
		Object[][] tabs = {
				{R.id.include_menu_rl_shoppingcart, R.id.include_menu_iv_shoppingcart, R.drawable.ic_menu_shoppingcart_c,
						"购物车", ShoppingCartFragment.class},
				{R.id.include_menu_rl_order, R.id.include_menu_iv_order, R.drawable.ic_menu_order_c, "订单", OrderFragment.class},
				{R.id.include_menu_rl_my, R.id.include_menu_iv_my, R.drawable.ic_menu_my_c, "个人中心", UserCenterFragment.class},
				{R.id.include_menu_rl_home, R.id.include_menu_iv_home, R.drawable.ic_menu_home_c, "鲜果便利店", CategoryFragment.class}};
		for (Object[] tab : tabs) {
			activity.findViewById((Integer) tab[0]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(tab[3], title());
			for (Object[] other : tabs) {
				ImageView icon = (ImageView) activity.findViewById((Integer) other[1]);
				// Only the clicked tab's icon is built from its highlighted drawable; every other
				// icon must show a different drawable.
				assertEquals(other == tab, shadowOf(icon.getDrawable()).getCreatedFromResId() == (Integer) other[2]);
			}
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				// Only the fragment of the clicked tab is visible.
				assertEquals(tab[4] == f.getClass(), f.isVisible());
			}
		}
		// After all four tabs there are exactly four fragments, so switching tabs keeps each
		// fragment rather than adding new ones.
		assertEquals(4, activity.getSupportFragmentManager().getFragments().size());

		// the title bar's own background, not the window's
		View titleView = activity.findViewById(R.id.common_titleView);
		// The decor background is read before the title bar's color changes and compared by
		// identity afterwards.
		Drawable window = activity.getWindow().getDecorView().getBackground();
		titleView.setBackgroundColor(Color.RED);
		assertEquals(Color.RED, ((ColorDrawable) titleView.getBackground()).getColor());
		assertSame(window, activity.getWindow().getDecorView().getBackground());
	}

	@Test
	public void cartBadgeHidesAtZeroAndCapsAt99() {
		TextView badge = (TextView) activity.findViewById(R.id.include_menu_tv_total);
		// One hundred distinct items of quantity 1: the badge shows 99 at 99 items and 99+ at 100.
		for (int i = 1; i <= 100; i++) {
			ShoppingCartItem item = new ShoppingCartItem();
			item.setCommodity(new Commodity());
			item.getCommodity().setCommodityId("c" + i);
			item.setNum(1);
			ShoppingCartUtil.addToCart(item, false, activity);
			// The looper is idled after each add so the badge has updated before it is read at 99.
			shadowOf(Looper.getMainLooper()).idle();
			if (i == 99) {
				assertEquals("99", badge.getText().toString());
			}
		}
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("99+", badge.getText().toString());
		// Clearing the cart brings the count to zero, which hides the badge.
		ShoppingCartUtil.clearCart(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
	}
}
