/*
 * Opens the orders tab through the main menu and checks the paged order list against the stub
 * server. It checks the row texts and the modify/copy tags, loading the next page by scrolling,
 * and the reload after an order placed from the cart. openOrders logs in, builds a fresh
 * MainActivity and waits for the fragment and its first rows. Each call therefore reads the stub's
 * current user record, which the tag test relies on when it changes store hours between two calls.
 * text and code read one row by adapter position.
 */
package com.cyvitec.fresh.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.MainActivity;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.Order;
import com.cyvitec.fresh.bean.ShoppingCartItem;
import com.cyvitec.fresh.utils.ShoppingCartUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import shopstub.ShopServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class OrderFragmentTest {

	/**
	 * Dates are compared as ISO yyyy-MM-dd text. Order codes embed the same text with the dashes
	 * removed, before a four-digit serial.
	 */
	private static final String TOMORROW = LocalDate.now().plusDays(1).toString();
	private MainActivity main;

	@Before
	public void setUp() {
		Backend.setUp();
	}

	/** Logs in, opens the orders tab by its menu entry and waits for the first page. */
	private ListView openOrders(String user) {
		Backend.login(user, "abc123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.include_menu_rl_order).performClick();
		// The orders fragment is added only after the menu click, so its list view may not exist
		// yet.
		Backend.waitUntil(() -> main.findViewById(R.id.fragment_order_plv_listView) != null);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.fragment_order_plv_listView)).getRefreshableView();
		Backend.waitUntil(() -> list.getCount() > 2); // the pull header and footer are rows too
		return list;
	}

	private static String text(ListView list, int position, int id) {
		// getChildAt indexes visible children only, so the adapter position is shifted by the
		// first visible position.
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	private static String code(ListView list, int position) {
		return ((Order) list.getItemAtPosition(position)).getOrderCode();
	}

	@Test
	public void listsThirtyDaysLoadsNextPageAndReloadsAfterAnOrder() {
		ListView list = openOrders("shop01");
		// Ten orders on the first page plus the pull header and footer.
		assertEquals(10 + 2, list.getCount());
		assertEquals("DD" + TOMORROW.replace("-", "") + "0001", text(list, 1, R.id.adapter_order_tv_code));
		assertEquals(TOMORROW, text(list, 1, R.id.adapter_order_tv_date));
		assertEquals("¥195.00", text(list, 1, R.id.adapter_order_tv_amount));
		// Tomorrow's order can still be changed as well as copied. The next, older order can only
		// be copied.
		assertEquals("可修改 | 可复制", text(list, 1, R.id.adapter_order_tv_tag));
		assertEquals("可复制", text(list, 2, R.id.adapter_order_tv_tag));

		// scroll to the end of the list; the finger is lifted there
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			// Scrolls one list height at a time until the last row is visible.
			list.scrollListBy(list.getHeight());
		}
		((PullToRefreshListView) main.findViewById(R.id.fragment_order_plv_listView))
				.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Backend.waitUntil(() -> list.getCount() > 12);
		assertEquals(12 + 2, list.getCount()); // the order of 40 days ago stays out
		// Position 12 holds the oldest listed order, 25 days back, with serial 0012.
		assertEquals("DD" + LocalDate.now().minusDays(25).toString().replace("-", "") + "0012", code(list, 12));

		// place an order from the cart
		Commodity c = new Commodity();
		c.setCommodityId("1103");
		c.setCommodityPrice(3.5);
		ShoppingCartItem item = new ShoppingCartItem();
		item.setCommodity(c);
		item.setNum(10);
		// The order is placed through the cart tab: the order button, the remark dialog's confirm,
		// then the result dialog's right button, which leads back to the orders tab.
		ShoppingCartUtil.addToCart(item, false, main);
		main.findViewById(R.id.include_menu_rl_shoppingcart).performClick();
		Backend.waitUntil(() -> main.findViewById(R.id.fragment_shoppingcart_bt_order) != null);
		main.findViewById(R.id.fragment_shoppingcart_bt_order).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_alert_bt_right).performClick();
		Backend.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lonn_dialog_titlemsg_bt_right) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.lonn_dialog_titlemsg_bt_right).performClick();

		String newCode = "DD" + TOMORROW.replace("-", "") + "1001";
		// The stub gives the new order serial 1001 for tomorrow. The reloaded list must show it
		// first and tomorrow's 0001 second, back to a single page of ten.
		Backend.waitUntil(() -> list.getCount() > 2 && newCode.equals(code(list, 1)));
		assertEquals(10 + 2, list.getCount());
		assertEquals("DD" + TOMORROW.replace("-", "") + "0001", code(list, 2));
	}

	@Test
	public void tagsFollowOrdersLeftDateAndHours() {
		// no orders left: only the order of tomorrow can be changed, nothing copied
		ListView list = openOrders("shop03");
		// shop03 has two listed orders. With no orders left the copy tag is gone, and only
		// tomorrow's order keeps its modify tag.
		assertEquals(2 + 2, list.getCount());
		assertEquals("可修改", text(list, 1, R.id.adapter_order_tv_tag));
		assertEquals("", text(list, 2, R.id.adapter_order_tv_tag));

		// outside the store's hours nothing at all
		DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
		// Hours starting one hour from now put the present outside the store's hours, which clears
		// every tag, even tomorrow's.
		ShopServer.user("shop01").put("beginTime", LocalTime.now().plusHours(1).format(hhmm));
		ShopServer.user("shop01").put("endTime", LocalTime.now().plusHours(2).format(hhmm));
		list = openOrders("shop01");
		assertEquals("", text(list, 1, R.id.adapter_order_tv_tag));
		assertEquals("", text(list, 2, R.id.adapter_order_tv_tag));
	}
}
