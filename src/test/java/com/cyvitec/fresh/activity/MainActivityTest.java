package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.lonn_view_title_tv_title)).getText().toString();
	}

	@Test
	public void opensOnHomeSearchesAndExitsOnSecondBack() throws Exception {
		assertEquals("鲜果便利店", title());
		activity.findViewById(R.id.lonn_titleView_right_first_id).performClick();
		assertEquals(CommoditySearchActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出示例商城", ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachTabShowsItsFragmentTitleAndHighlightedIcon() {
		int[][] tabs = {
				{R.id.include_menu_rl_shoppingcart, R.id.include_menu_iv_shoppingcart, R.drawable.ic_menu_shoppingcart_c},
				{R.id.include_menu_rl_order, R.id.include_menu_iv_order, R.drawable.ic_menu_order_c},
				{R.id.include_menu_rl_my, R.id.include_menu_iv_my, R.drawable.ic_menu_my_c},
				{R.id.include_menu_rl_home, R.id.include_menu_iv_home, R.drawable.ic_menu_home_c}};
		String[] titles = {"购物车", "订单", "个人中心", "鲜果便利店"};
		Class<?>[] fragments = {ShoppingCartFragment.class, OrderFragment.class, UserCenterFragment.class,
				CategoryFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i][0]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(titles[i], title());
			for (int[] tab : tabs) {
				ImageView icon = (ImageView) activity.findViewById(tab[1]);
				assertEquals(tab == tabs[i], shadowOf(icon.getDrawable()).getCreatedFromResId() == tab[2]);
			}
			List<Fragment> shown = new ArrayList<Fragment>();
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (f.isVisible()) {
					shown.add(f);
				}
			}
			assertEquals(1, shown.size());
			assertEquals(fragments[i], shown.get(0).getClass());
		}
		assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void cartBadgeFollowsTheCart() {
		TextView badge = (TextView) activity.findViewById(R.id.include_menu_tv_total);
		for (int i = 1; i <= 100; i++) {
			Commodity c = new Commodity();
			c.setCommodityId("c" + i);
			ShoppingCartItem item = new ShoppingCartItem();
			item.setCommodity(c);
			item.setNum(1);
			ShoppingCartUtil.addToCart(item, false, activity);
			shadowOf(Looper.getMainLooper()).idle();
			if (i == 99) {
				assertEquals("99", badge.getText().toString());
			}
		}
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("99+", badge.getText().toString());
		ShoppingCartUtil.clearCart(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
	}
}
