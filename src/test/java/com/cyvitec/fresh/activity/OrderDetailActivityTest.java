/*
 * Tests OrderDetailActivity, opened from the order tab of MainActivity, against the orders
 * ShopServer keeps. setUp takes shop01's newest order as a JSON node, and changes made to that
 * node show in what the screen loads. The tests cover the order head and goods rows, and the
 * buy-again button that fills the cart and switches to the cart tab. They also cover merging two
 * lines of one commodity, and the edit button, which asks before overwriting a cart that differs
 * and then sets MainActivity.editOrderId. An order type that cannot be edited in the app shows a
 * phone message instead.
 */
package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.utils.ShoppingCartUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import shopstub.ShopServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

	private MainActivity main;
	private OrderDetailActivity detail;
	private ObjectNode order; // the stand-in's order of tomorrow, the newest

	@Before
	public void setUp() {
		Backend.setUp();
		// Read before login, so a test can change the order before any screen requests it.
		order = ShopServer.orders("shop01").get(0);
		Backend.login("shop01", "abc123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the first order of the list and opens the screen that it starts. */
	private void openFirstOrder() {
		// Waits first for the order fragment's list to exist, then for more than two rows, and
		// clicks position 1. The final wait ends once the detail answer has filled the total.
		main.findViewById(R.id.include_menu_rl_order).performClick();
		Backend.waitUntil(() -> main.findViewById(R.id.fragment_order_plv_listView) != null);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.fragment_order_plv_listView)).getRefreshableView();
		Backend.waitUntil(() -> list.getCount() > 2);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		Backend.waitUntil(() -> ((TextView) detail.findViewById(R.id.activity_order_detail_tv_total)).length() > 0);
	}

	private String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Finds the goods row whose name text equals name among the rows laid out now, skipping rows
	 * without a name view, and fails the test if none matches.
	 */
	private View row(ListView goods, String name) {
		for (int i = 0; i < goods.getChildCount(); i++) {
			TextView tv = (TextView) goods.getChildAt(i).findViewById(R.id.adapter_order_commodity_tv_name);
			if (tv != null && name.equals(tv.getText().toString())) {
				return goods.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private View editButton(Activity activity) {
		return activity.findViewById(R.id.lonn_titleView_right_first_id);
	}

	/**
	 * True once the cart tab is in front, shown by its order button existing and being on screen.
	 */
	private boolean showsCart() {
		View order = main.findViewById(R.id.fragment_shoppingcart_bt_order);
		return order != null && order.isShown();
	}

	@Test
	public void showsOrderAndAgainFillsTheCart() {
		((ObjectNode) order.get("items").get(0)).put("commodityType", 2); // 菠菜, a gift
		((ObjectNode) order.get("items").get(1)).put("commodityType", 3); // 速冻水饺, allocated
		openFirstOrder();
		assertEquals("DD" + LocalDate.now().plusDays(1).toString().replace("-", "") + "0001",
				text(detail, R.id.layout_order_head_tv_orderCode));
		assertEquals(LocalDate.now().plusDays(1).toString(), text(detail, R.id.layout_order_head_tv_orderTime));
		assertEquals("早上八点前送到", text(detail, R.id.layout_order_head_tv_orderRemark));
		assertTrue(detail.findViewById(R.id.layout_order_head_ll_orderRemark).isShown());
		// The total is the number of goods lines, 2, and the amount is shown with a currency sign
		// and two decimals.
		assertEquals("2", text(detail, R.id.activity_order_detail_tv_total));
		assertEquals("¥195.00", text(detail, R.id.activity_order_detail_tv_amount));

		ListView goods = ((PullToRefreshListView) detail.findViewById(R.id.activity_order_detail_plv_listView)).getRefreshableView();
		View spinach = row(goods, "菠菜");
		View dumplings = row(goods, "速冻水饺");
		assertEquals("菠菜", text(spinach, R.id.adapter_order_commodity_tv_name));
		assertEquals("规格:500g", text(spinach, R.id.adapter_order_commodity_tv_spec));
		assertEquals("¥4.5", text(spinach, R.id.adapter_order_commodity_tv_price));
		// Quantities are shown as decimals, so 10 appears as 10.0.
		assertEquals("10.0", text(spinach, R.id.adapter_order_commodity_tv_num));
		assertFalse(spinach.findViewById(R.id.adapter_order_commodity_tv_frozen).isShown());
		assertTrue(dumplings.findViewById(R.id.adapter_order_commodity_tv_frozen).isShown());
		ImageView gift = (ImageView) spinach.findViewById(R.id.adapter_order_commodity_iv_type);
		ImageView allocated = (ImageView) dumplings.findViewById(R.id.adapter_order_commodity_iv_type);
		// commodityType 2 shows the gift tag and 3 the allocation tag.
		assertEquals(R.drawable.ic_tag_zengpin, shadowOf(gift.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_tag_peihuo, shadowOf(allocated.getDrawable()).getCreatedFromResId());
		assertTrue(gift.isShown() && allocated.isShown());

		// tag 可修改 | 可复制: both buttons
		assertTrue(editButton(detail).isShown());
		View again = detail.findViewById(R.id.activity_order_detail_bt_addCart);
		assertTrue(again.isEnabled());
		// Buying again copies both lines of 10 into the cart, giving 2 items and 20 in total. It
		// then finishes the detail, leaves no edit order set and shows the cart tab without its
		// edit button.
		again.performClick();
		Backend.waitUntil(() -> detail.isFinishing());
		assertEquals(2, ShoppingCartUtil.getCartSize());
		assertEquals(20.0, ShoppingCartUtil.getCartTotal(), 0);
		assertNull(MainActivity.editOrderId);
		Backend.waitUntil(this::showsCart);
		assertFalse(editButton(main).isShown());
	}

	@Test
	public void againAddsUpACommodityThatTheOrderListsTwice() {
		// A second line of 1101 with 10 more: buying again adds both lines into one cart entry of
		// 20 rather than 10.
		ObjectNode gift = ((ArrayNode) order.get("items")).addObject(); // a second line of 菠菜, a gift
		gift.put("commodityId", "1101");
		gift.put("num", 10);
		gift.put("commodityType", 2);
		openFirstOrder();
		detail.findViewById(R.id.activity_order_detail_bt_addCart).performClick();
		Backend.waitUntil(() -> detail.isFinishing());
		assertEquals(20.0, ShoppingCartUtil.getItemNum("1101"), 0);
	}

	@Test
	public void editAsksFirstWhenCartIsFullThenEditsUntilLeft() {
		openFirstOrder();
		detail.findViewById(R.id.activity_order_detail_bt_addCart).performClick();
		Backend.waitUntil(this::showsCart);
		// Removing 1101 leaves one item, so the cart no longer matches the order and editing must
		// ask first.
		ShoppingCartUtil.removeFromCart("1101", main); // the cart now differs from the order

		openFirstOrder();
		editButton(detail).performClick();
		assertEquals(detail.getString(R.string.activity_order_detail_alert),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.lonn_dialog_titlemsg_tv_msg));
		// The left button cancels: no editOrder request is sent and the cart keeps its single
		// item.
		ShadowDialog.getLatestDialog().findViewById(R.id.lonn_dialog_titlemsg_bt_left).performClick();
		assertFalse(ShopServer.calls().toString().contains("editOrder"));
		assertEquals(1, ShoppingCartUtil.getCartSize());

		editButton(detail).performClick();
		// The right button confirms: the cart is refilled with both lines, editOrderId becomes the
		// order's id "1", and the cart tab is shown.
		ShadowDialog.getLatestDialog().findViewById(R.id.lonn_dialog_titlemsg_bt_right).performClick();
		Backend.waitUntil(() -> detail.isFinishing());
		assertEquals(2, ShoppingCartUtil.getCartSize());
		assertEquals("1", MainActivity.editOrderId);
		Backend.waitUntil(this::showsCart);

		// the cart title offers to leave the edit: it empties the cart
		assertTrue(editButton(main).isShown());
		// Leaving the edit clears editOrderId, empties the cart and hides the button.
		editButton(main).performClick();
		assertNull(MainActivity.editOrderId);
		assertEquals(0, ShoppingCartUtil.getCartSize());
		assertFalse(editButton(main).isShown());
	}

	@Test
	public void editOfAnotherOrderTypeTellsToPhone() {
		// orderType 1 cannot be edited in the app, and an empty remark hides the remark row.
		order.put("orderType", 1);
		order.put("orderRemark", "");
		openFirstOrder();
		assertFalse(detail.findViewById(R.id.layout_order_head_ll_orderRemark).isShown());
		// Edit only shows the phone message: no editOrder request is sent and the detail stays
		// open.
		editButton(detail).performClick();
		assertEquals(detail.getString(R.string.activity_order_detail_tel_edit),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.lonn_dialog_titlemsg_tv_msg));
		assertFalse(ShopServer.calls().toString().contains("editOrder"));
		assertFalse(detail.isFinishing());
	}
}
