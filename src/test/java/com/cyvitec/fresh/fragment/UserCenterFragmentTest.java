/*
 * Drives the user-center tab of MainActivity against ShopServer, reached through the proxy that
 * Backend sets up. setUp logs in as shop01 before building MainActivity, so the tab's signed calls
 * carry a token the server knows. The test reads rows through the adapter and finds them by title
 * with clickRow. Logging out goes through the confirmation dialog in confirmLogout. Server values
 * changed with ShopServer.user must be set before the tab is shown, because the test expects each
 * showing to fetch the store info again.
 */
package com.cyvitec.fresh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.LoginActivity;
import com.cyvitec.fresh.activity.MainActivity;
import com.cyvitec.fresh.activity.PWDActivity;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.ShoppingCartItem;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shopstub.ShopServer;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserCenterFragmentTest {

	private MainActivity activity;
	/**
	 * Assigned inside the first waitUntil lambda, because the tab's ListView exists only after the
	 * tab click has run on the looper; null until then.
	 */
	private ListView list;

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** "title=msg" of each row as the adapter shows it */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a new row each time, so the text does not
			// depend on which rows are laid out on screen.
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.lonn_adapter_stringmsg_tv_title)).getText() + "="
					+ ((TextView) row.findViewById(R.id.lonn_adapter_stringmsg_tv_msg)).getText());
		}
		return rows;
	}

	private void clickRow(String title) {
		int i = 0;
		// There is no end check: an absent title runs past the last row, and rows().get throws
		// IndexOutOfBoundsException, which fails the test. The "=" suffix makes the title match
		// whole, so a longer title that begins with it is not taken.
		while (!rows().get(i).startsWith(title + "=")) {
			i++;
		}
		// No row view is passed; position and id are both the row index.
		list.performItemClick(null, i, i);
	}

	private void confirmLogout() {
		clickRow("退出登录");
		// The dialog opened by the click on the logout row, which the assertion checks by its
		// message.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定要退出登录吗？", ((TextView) dialog.findViewById(R.id.lonn_dialog_titlemsg_tv_msg)).getText().toString());
		dialog.findViewById(R.id.lonn_dialog_titlemsg_bt_right).performClick();
	}

	@Test
	public void meTabShowsFreshStoreInfoOpensPasswordAndLogsOut() {
		ShopServer.user("shop01").put("residualAmount", 4800.0);
		activity.findViewById(R.id.include_menu_rl_my).performClick();
		// The assignment is redone on every poll. Because && short-circuits, rows() runs only once
		// the list is found, so a null adapter lookup never happens.
		Backend.waitUntil(() -> (list = (ListView) activity.findViewById(R.id.fragment_usercenter_lv_listView)) != null
				&& rows().contains("可用余额=4800.0"));
		assertEquals("[店铺名称=鲜果便利店, 可用余额=4800.0, 修改密码=, 退出登录=, 版本名称=1.2.0]", rows().toString());

		// shown again: store/info once more
		activity.findViewById(R.id.include_menu_rl_home).performClick();
		// Changed while the home tab is shown, so the row reading 4700.0 proves that a second
		// request was made when the tab came back.
		ShopServer.user("shop01").put("residualAmount", 4700.0);
		activity.findViewById(R.id.include_menu_rl_my).performClick();
		Backend.waitUntil(() -> rows().contains("可用余额=4700.0"));

		clickRow("修改密码");
		// getNextStartedActivity removes the intent it returns, so the later check at logout sees
		// only the activity started after this one.
		assertEquals(PWDActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		Commodity commodity = new Commodity();
		commodity.setCommodityId("c1");
		ShoppingCartItem item = new ShoppingCartItem();
		item.setCommodity(commodity);
		item.setNum(1);
		// A cart with one item lets the test show that a refused logout keeps the cart and a
		// completed one empties it.
		ShoppingCartUtil.addToCart(item, false, activity);

		// a refused logout shows the message and stays
		ShopServer.failNext("/v2/logout", "退出失败");
		confirmLogout();
		Backend.waitUntil(() -> "退出失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertEquals(1, ShoppingCartUtil.getCartSize());

		confirmLogout();
		Backend.waitUntil(activity::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Two calls are expected: the refused one and the accepted one. This shows the app neither
		// retries nor skips the request.
		assertEquals(2, Collections.frequency(ShopServer.calls(), "/v2/logout"));
		assertNull(App.getInstance().getUserManager().getToken());
		assertEquals(0, ShoppingCartUtil.getCartSize());
	}
}
