/*
 * Exercises the cart tab end to end against the stub server: adding from the home list, changing
 * quantities, the order button's state and prompt, the remark dialog, the result dialog, and what
 * the server and account history hold afterward. open logs in, empties the cart and builds the
 * home screen. Tests then work rows found by commodity name in either list. click idles the main
 * looper after every click, so posted work and broadcasts land before the asserts.
 * MainActivity.editOrderId is static shared state, so setUp clears it; otherwise one test's edit
 * could turn another's submit into an update.
 */
package com.cyvitec.fresh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.MainActivity;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.Order;
import com.cyvitec.fresh.bean.User;
import com.cyvitec.fresh.utils.ShoppingCartUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import dialog.InputAlertDialog;
import dialog.NumberDialog;
import session.AccountHistory;
import shopstub.ShopServer;
import testsupport.Backend;
import testsupport.Home;
import ui.dialog.TitleMsgDialog;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartFragmentTest {

	private MainActivity main;

	@Before
	public void setUp() {
		Backend.setUp();
		MainActivity.editOrderId = null;
	}

	/** Logs in, opens the main screen and waits for the home tab's first commodities. */
	private void open(String userName) {
		Backend.login(userName, "abc123");
		// The cart is emptied after login and before the home screen is built, so counts start at
		// zero whatever earlier state was saved.
		ShoppingCartUtil.clearCart(App.getInstance());
		main = new Home().activity;
	}

	/** Clicks and lets the main looper deliver what the click posted (the cart broadcast). */
	private static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListAdapter homeList() {
		return ((PullToRefreshListView) main.findViewById(R.id.fragment_category_plv_listView)).getRefreshableView().getAdapter();
	}

	/**
	 * Rows are inflated fresh from the adapter rather than read off the screen, so an item is
	 * found even when scrolled out of view. The name view of either layout is accepted, so one
	 * helper serves both the cart and the home list. A missing name fails the test with that name.
	 */
	private View row(ListAdapter adapter, ListView parent, String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, parent);
			TextView nameView = row.findViewById(R.id.adapter_shoppingcart_tv_name);
			if (nameView == null) {
				nameView = row.findViewById(R.id.adapter_commodity_tv_name);
			}
			if (nameView != null && name.contentEquals(nameView.getText())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private View homeRow(String name) {
		PullToRefreshListView list = main.findViewById(R.id.fragment_category_plv_listView);
		return row(homeList(), list.getRefreshableView(), name);
	}

	private ListView cartList() {
		return main.findViewById(R.id.fragment_shoppingcart_lv_listView);
	}

	private View cartRow(String name) {
		return row(cartList().getAdapter(), cartList(), name);
	}

	private void openCart() {
		click(main.findViewById(R.id.include_menu_rl_shoppingcart));
		// isShown, not just non-null, because the cart view can exist while its tab is hidden.
		Backend.waitUntil(() -> cartList() != null && cartList().isShown());
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private Button orderButton() {
		return main.findViewById(R.id.fragment_shoppingcart_bt_order);
	}

	@Test
	public void orderFromHomeListIsSavedAndListedInOrdersTab() {
		open("shop01");
		click(homeRow("西洋菜").findViewById(R.id.adapter_commodity_ib_add));
		// One add click puts one line into the cart, shown as the menu badge count.
		assertEquals("1", text(R.id.include_menu_tv_total));
		openCart();

		View row = cartRow("西洋菜");
		assertEquals("规格:250g", text(row, R.id.adapter_shoppingcart_tv_spec));
		assertEquals("箱规:6.0", text(row, R.id.adapter_shoppingcart_tv_boxCapacity));
		assertEquals("¥7.5", text(row, R.id.adapter_shoppingcart_tv_price));
		assertEquals(View.VISIBLE, row.findViewById(R.id.adapter_shoppingcart_iv_new).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.adapter_shoppingcart_ll_frozen).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.adapter_shoppingcart_iv_promotion).getVisibility());
		assertEquals("1", text(R.id.fragment_shoppingcart_tv_total));
		// The line starts at one box: 6 units at 7.5 give ¥45.00.
		assertEquals("¥45.00", text(R.id.fragment_shoppingcart_tv_amount));

		// plus and minus one box, then the number dialog rounds 13 up to three boxes
		click(row.findViewById(R.id.include_modification_ib_plus));
		// Plus adds one box: 12 × 7.5 = 90.
		assertEquals("¥90.00", text(R.id.fragment_shoppingcart_tv_amount));
		// The row is looked up again after each click rather than reusing row.
		click(cartRow("西洋菜").findViewById(R.id.include_modification_ib_minus));
		assertEquals("6.0", text(cartRow("西洋菜"), R.id.include_modification_tv_num));
		click(cartRow("西洋菜").findViewById(R.id.include_modification_tv_num));
		Dialog number = ShadowDialog.getLatestDialog();
		assertTrue(number instanceof NumberDialog);
		assertEquals("6.0", ((EditText) number.findViewById(R.id.dialog_number_et_num)).getText().toString());
		((EditText) number.findViewById(R.id.dialog_number_et_num)).setText("13");
		click(number.findViewById(R.id.dialog_number_bt_confirm));
		// The typed 13 is rounded up to the next multiple of the box size, 18, and 18 × 7.5 = 135.
		assertEquals("18.0", text(cartRow("西洋菜"), R.id.include_modification_tv_num));
		assertEquals("¥135.00", text(R.id.fragment_shoppingcart_tv_amount));
		assertTrue(orderButton().isEnabled());
		// Hours of 00:00 - 23:59 keep ordering open at any time of day.
		assertEquals("订货时间段00:00 - 23:59", text(R.id.fragment_shoppingcart_tv_prompt));

		click(orderButton());
		Dialog remark = ShadowDialog.getLatestDialog();
		assertTrue(remark instanceof InputAlertDialog);
		((EditText) remark.findViewById(R.id.dialog_input_alert_et_msg)).setText("放门口");
		click(remark.findViewById(R.id.dialog_input_alert_bt_right));
		assertEquals("下单成功", result());

		ObjectNode saved = ShopServer.orders("shop01").get(0);
		assertEquals("放门口", saved.path("orderRemark").asText());
		// The server stores the remark and the rounded 18, not the typed 13.
		assertEquals(18, saved.path("items").get(0).path("num").asDouble(), 0);
		assertEquals(0, ShoppingCartUtil.getCartSize());
		assertEquals(0, cartList().getAdapter().getCount());
		assertEquals("¥0.00", text(R.id.fragment_shoppingcart_tv_amount));
		assertEquals(View.GONE, main.findViewById(R.id.include_menu_tv_total).getVisibility());
		// Orders left drop from 3 to 2, both in the session user and in the last saved
		// account-history entry.
		assertEquals(2, App.getInstance().getUserManager().getUser().getMaxOrderNumber());
		List<User> users = AccountHistory.loadUsers(main);
		assertEquals(2, users.get(users.size() - 1).getMaxOrderNumber());

		// The result dialog's right button leads to the orders tab, which must list the new order
		// with its remark.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.lonn_dialog_titlemsg_bt_right));
		Backend.waitUntil(() -> main.findViewById(R.id.fragment_order_plv_listView) != null
				&& main.findViewById(R.id.fragment_order_plv_listView).isShown()
				&& listedOrder(saved.path("orderId").asText()) != null);
		assertEquals("放门口", listedOrder(saved.path("orderId").asText()).getOrderRemark());
	}

	@Test
	public void orderButtonNeedsItemsAndOrdersLeftUnlessEditing() {
		open("shop03"); // no orders left today
		click(homeRow("西洋菜").findViewById(R.id.adapter_commodity_ib_add));
		openCart();
		// With no orders left the button is off even with items, and the prompt turns red. A click
		// only toasts and opens no remark dialog.
		assertFalse(orderButton().isEnabled());
		assertPrompt("您今天的下单次数已经用完", R.color.red);
		click(orderButton());
		assertEquals("您今天的下单次数已经用完", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof InputAlertDialog);

		// Deleting the only line empties the cart. The prompt returns to the hours in gray_dark,
		// and the button stays off because there is nothing to order.
		click(cartRow("西洋菜").findViewById(R.id.adapter_shoppingcart_bt_delete));
		assertEquals(0, cartList().getAdapter().getCount());
		assertEquals("¥0.00", text(R.id.fragment_shoppingcart_tv_amount));
		assertEquals(View.GONE, main.findViewById(R.id.include_menu_tv_total).getVisibility());
		assertFalse(orderButton().isEnabled());
		assertPrompt("订货时间段00:00 - 23:59", R.color.gray_dark);

		// editing an order (as the order detail's 修改 leaves it) needs no orders left
		ObjectNode edited = ShopServer.orders("shop03").get(0);
		// With the static edit id set, submitting updates that order instead of saving a new one.
		// Orders left no longer matter and the button reads 保存订单. The server order ends up with
		// the cart's single 1202 line, and the id is cleared afterward.
		MainActivity.editOrderId = edited.path("orderId").asText();
		// The cart tab is left and opened again, so its button is worked out with the edit id set.
		click(main.findViewById(R.id.include_menu_rl_home));
		click(homeRow("紫胡萝卜").findViewById(R.id.adapter_commodity_ib_add));
		openCart();
		assertTrue(orderButton().isEnabled());
		assertEquals("保存订单", orderButton().getText().toString());
		click(orderButton());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_alert_bt_right));
		assertEquals("下单成功", result());
		assertTrue(ShopServer.calls().contains("/v2/order/updateOrder"));
		assertFalse(ShopServer.calls().contains("/v2/order/saveOrder"));
		assertEquals("1202", edited.path("items").get(0).path("commodityId").asText());
		assertEquals(1, edited.path("items").size());
		assertEquals(null, MainActivity.editOrderId);
	}

	@Test
	public void outsideOrderHoursDisablesOrderingWithTheHours() {
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 2);
		// Hours start two hours from now and last one hour, formatted as HH:00, so the present is
		// before them.
		String begin = String.format("%02d:00", later.get(Calendar.HOUR_OF_DAY));
		later.add(Calendar.HOUR_OF_DAY, 1);
		String end = String.format("%02d:00", later.get(Calendar.HOUR_OF_DAY));
		ShopServer.user("shop01").put("beginTime", begin);
		ShopServer.user("shop01").put("endTime", end);
		open("shop01");
		openCart();
		// With an empty cart outside hours, the red prompt shows the hours. Once an item is in,
		// the prompt says ordering is closed, and a click toasts the hours without opening the
		// remark dialog.
		assertFalse(orderButton().isEnabled());
		assertPrompt("订货时间段" + begin + " - " + end, R.color.red);
		// Items added through ShoppingCartUtil reach the cart screen only after it is opened
		// again, hence the trip home and back.
		ShoppingCartUtil.addAllToCart(Arrays.asList(commodity("1201", "土豆", 2.5, 20, 0, 20)), main);
		click(main.findViewById(R.id.include_menu_rl_home));
		openCart();
		assertFalse(orderButton().isEnabled());
		assertPrompt("当前不在订货时间内，暂不能下单", R.color.red);
		click(orderButton());
		assertEquals("下单时间为" + begin + "-" + end, ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof InputAlertDialog);
	}

	@Test
	public void submitStopsOnEmptyQuantityAndFrozenMultipleAndKeepsCartOnRefusal() {
		open("shop01");
		// "再来一单" of an order with a line of quantity 0
		Commodity lettuce = commodity("1102", "生菜", 4.0, 10, 0, 10);
		// An old price of 5.0 above the current 4.0 shows the promotion mark and the struck old
		// price.
		lettuce.setOldPrice(5.0);
		// Lettuce starts at 10 and spinach at 0. The button is enabled, but submit names the
		// spinach line and stops before the remark dialog.
		ShoppingCartUtil.addAllToCart(Arrays.asList(lettuce, commodity("1101", "菠菜", 4.5, 10, 0, 0)), main);
		openCart();
		View row = cartRow("生菜");
		assertEquals(View.VISIBLE, row.findViewById(R.id.adapter_shoppingcart_iv_promotion).getVisibility());
		assertEquals("¥5.0", text(row, R.id.adapter_shoppingcart_tv_oldPrice));
		assertTrue(orderButton().isEnabled());
		click(orderButton());
		assertEquals("[菠菜] 购买数量必须大于0", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof InputAlertDialog);

		// A frozen line with box size 5 and quantity 5 breaks the rule that frozen quantities be
		// multiples of 10.
		ShoppingCartUtil.addAllToCart(Arrays.asList(commodity("2201", "速冻水饺", 15.0, 5, 1, 5)), main);
		click(main.findViewById(R.id.include_menu_rl_home));
		openCart();
		View dumplings = cartRow("速冻水饺");
		assertEquals(View.VISIBLE, dumplings.findViewById(R.id.adapter_shoppingcart_ll_frozen).getVisibility());
		click(orderButton());
		assertEquals("速冻商品数量必须是10的整数倍，当前数量为5.0", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof InputAlertDialog);

		click(dumplings.findViewById(R.id.include_modification_ib_plus));
		// Plus adds one box of 5, making 10, and the total then equals 10 × 15.0.
		assertEquals("¥150.00", text(R.id.fragment_shoppingcart_tv_amount));
		// A refused save shows the failure dialog with the server message. The cart line, the
		// total, the enabled button and the orders-left count of 3 all stay as they were.
		ShopServer.failNext("/v2/order/saveOrder", "库存不足");
		click(orderButton());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_alert_bt_right));
		assertEquals("下单失败", result());
		assertEquals("操作失败，库存不足", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.lonn_dialog_titlemsg_tv_msg)).getText().toString());
		assertEquals(10, ShoppingCartUtil.getItemNum("2201"), 0);
		assertEquals("¥150.00", text(R.id.fragment_shoppingcart_tv_amount));
		assertTrue(orderButton().isEnabled());
		assertEquals(3, App.getInstance().getUserManager().getUser().getMaxOrderNumber());
	}

	/**
	 * Checks colour as well as text, because the same prompt view shows a block in red and the
	 * normal hours in gray_dark.
	 */
	private void assertPrompt(String text, int color) {
		assertEquals(text, text(R.id.fragment_shoppingcart_tv_prompt));
		assertEquals(main.getResources().getColor(color),
				((TextView) main.findViewById(R.id.fragment_shoppingcart_tv_prompt)).getCurrentTextColor());
	}

	/**
	 * Builds a commodity to put in the cart. frozen is 1 for frozen goods, as with 2201, and
	 * number is the quantity the cart line starts with.
	 */
	private static Commodity commodity(String id, String name, double price, double box, int frozen, double number) {
		Commodity c = new Commodity();
		c.setCommodityId(id);
		c.setCommodityName(name);
		c.setCommodityPrice(price);
		c.setSalesBoxCapacity(box);
		c.setFrozen(frozen);
		c.setCommodityNumber(number);
		return c;
	}

	/** Waits for the order's result dialog and gives its title. */
	private static String result() {
		// The result dialog appears only after the server answers, so waiting on its type tells it
		// apart from the remark dialog that was latest before.
		Backend.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TitleMsgDialog);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lonn_dialog_titlemsg_tv_title)).getText().toString();
	}

	/**
	 * Not every adapter item is an Order, hence the type check. null means the order is not listed
	 * yet, which the caller keeps waiting on.
	 */
	private Order listedOrder(String orderId) {
		ListAdapter orders = ((PullToRefreshListView) main.findViewById(R.id.fragment_order_plv_listView)).getRefreshableView().getAdapter();
		for (int i = 0; i < orders.getCount(); i++) {
			Object o = orders.getItem(i);
			if (o instanceof Order && orderId.equals(((Order) o).getOrderId())) {
				return (Order) o;
			}
		}
		return null;
	}
}
