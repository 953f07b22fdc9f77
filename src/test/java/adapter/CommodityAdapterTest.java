package adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.CommodityActivity;
import com.cyvitec.fresh.activity.MainActivity;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.utils.ShoppingCartUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class CommodityAdapterTest {

	private MainActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.fragment_category_plv_listView);
		list = ptr.getRefreshableView();
		Backend.waitUntil(() -> list.getAdapter().getCount() > 2);
	}

	/** The shown row of the named commodity. */
	private View row(String name) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.adapter_commodity_tv_name);
			if (nameView != null && name.contentEquals(nameView.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not shown");
	}

	private void click(String name, int id) {
		row(name).findViewById(id).performClick();
	}

	@Test
	public void addPlusMinusByBoxesAndPictureOpensDetail() {
		click("西洋菜", R.id.adapter_commodity_ib_add); // box of 6
		assertEquals(6, ShoppingCartUtil.getItemNum("1112"), 0);
		assertEquals(View.GONE, row("西洋菜").findViewById(R.id.adapter_commodity_ib_add).getVisibility());
		assertEquals("6.0", ((TextView) row("西洋菜").findViewById(R.id.include_modification_tv_num)).getText().toString());
		click("西洋菜", R.id.include_modification_ib_plus);
		assertEquals(12, ShoppingCartUtil.getItemNum("1112"), 0);
		click("西洋菜", R.id.include_modification_ib_minus);
		assertEquals(6, ShoppingCartUtil.getItemNum("1112"), 0);
		click("西洋菜", R.id.include_modification_ib_minus);
		assertEquals(0, ShoppingCartUtil.getCartSize());
		assertEquals(View.VISIBLE, row("西洋菜").findViewById(R.id.adapter_commodity_ib_add).getVisibility());

		click("西洋菜", R.id.adapter_commodity_iv_image);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommodityActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("西洋菜", ((Commodity) detail.getSerializableExtra("Bean_Commodity")).getCommodityName());
	}

	private void enter(String name, String number) {
		click(name, R.id.include_modification_tv_num);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_number_et_num)).setText(number);
		dialog.findViewById(R.id.dialog_number_bt_confirm).performClick();
	}

	@Test
	public void numberDialogRoundsUpToABoxAndStopsAtTheLimit() {
		ExpandableListView categories = (ExpandableListView) activity.findViewById(R.id.fragment_category_elv_listView);
		categories.performItemClick(null, 1, 1); // 蔬菜>叶菜
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Backend.waitUntil(() -> ((Commodity) list.getAdapter().getItem(1)).getCommodityName().equals("菠菜"));
		click("菠菜", R.id.adapter_commodity_ib_add); // box of 10, limit 30
		enter("菠菜", "13");
		assertEquals(20, ShoppingCartUtil.getItemNum("1101"), 0);
		enter("菠菜", "45");
		assertEquals(30, ShoppingCartUtil.getItemNum("1101"), 0);
	}
}
