/*
 * Drives the commodity rows of the home list through the Home helper after a Backend login, and
 * checks that the add, plus and minus buttons change the cart by whole boxes. It also checks that
 * tapping the picture starts CommodityActivity with the row's Commodity. Finally it checks that
 * NumberDialog rounds a typed number up to a whole box and stops at the commodity's limit. Every
 * tap goes through click, which settles the list and fetches the row again, so the assertions read
 * the view shown after the cart changed.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.CommodityActivity;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import dialog.NumberDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Backend;
import testsupport.Home;

@RunWith(RobolectricTestRunner.class)
public class CommodityAdapterTest {

	private Home home;

	@Before
	public void setUp() {
		Backend.setUp();
		Backend.login("shop01", "abc123");
		home = new Home();
	}

	/**
	 * Taps a view in the named row and lets the commodity list settle. It then looks the row up
	 * again, so callers never assert on a row view read before the change.
	 */
	private View click(String name, int id) {
		home.row(name).findViewById(id).performClick();
		Home.settle(home.commodities);
		return home.row(name);
	}

	@Test
	public void addPlusMinusByBoxesAndPictureOpensDetail() {
		View row = click("西洋菜", R.id.adapter_commodity_ib_add); // box of 6
		assertEquals(6, ShoppingCartUtil.getItemNum("1112"), 0);
		assertEquals(View.GONE, row.findViewById(R.id.adapter_commodity_ib_add).getVisibility());
		assertEquals("6.0", ((TextView) row.findViewById(R.id.include_modification_tv_num)).getText().toString());
		click("西洋菜", R.id.include_modification_ib_plus);
		assertEquals(12, ShoppingCartUtil.getItemNum("1112"), 0);
		click("西洋菜", R.id.include_modification_ib_minus);
		assertEquals(6, ShoppingCartUtil.getItemNum("1112"), 0);
		// A second minus from 6 takes the count to 0, so the item leaves the cart and the single
		// add button is shown again.
		row = click("西洋菜", R.id.include_modification_ib_minus);
		assertEquals(0, ShoppingCartUtil.getCartSize());
		assertEquals(View.VISIBLE, row.findViewById(R.id.adapter_commodity_ib_add).getVisibility());

		click("西洋菜", R.id.adapter_commodity_iv_image);
		Intent detail = shadowOf(home.activity).getNextStartedActivity();
		assertEquals(CommodityActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("西洋菜", ((Commodity) detail.getSerializableExtra("Bean_Commodity")).getCommodityName());
	}

	/**
	 * Opens the number dialog by tapping the row's count, types the number and confirms it. The
	 * count is shown only once the item is in the cart, so the row must have been added first.
	 */
	private void enter(String name, String number) {
		click(name, R.id.include_modification_tv_num);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_number_et_num)).setText(number);
		dialog.findViewById(R.id.dialog_number_bt_confirm).performClick();
	}

	@Test
	public void numberDialogRoundsUpToABoxAndStopsAtTheLimit() {
		home.pick(1); // 蔬菜>叶菜
		click("菠菜", R.id.adapter_commodity_ib_add); // box of 10, limit 30
		enter("菠菜", "13");
		// 13 is not a whole box of 10, so it rounds up to the next multiple, 20.
		assertEquals(20, ShoppingCartUtil.getItemNum("1101"), 0);
		enter("菠菜", "45");
		// 45 would round up to 50, which is past the limit of 30, so the count stops at 30.
		assertEquals(30, ShoppingCartUtil.getItemNum("1101"), 0);
		enter("菠菜", "020"); // a leading zero drops, the rest stays
		assertEquals(20, ShoppingCartUtil.getItemNum("1101"), 0);

		// an exact multiple of a decimal step stays as it is
		double[] confirmed = new double[1];
		// The dialog is built directly with a step of 0.1 to check rounding on a decimal step. The
		// confirmed value lands in a one-element array because a lambda can only capture
		// effectively final locals.
		NumberDialog dialog = new NumberDialog.Builder(home.activity, v -> confirmed[0] = v).setStep(0.1)
				.setInputType(InputType.TYPE_CLASS_NUMBER).build();
		dialog.show();
		((EditText) dialog.findViewById(R.id.dialog_number_et_num)).setText("1.5");
		dialog.findViewById(R.id.dialog_number_bt_confirm).performClick();
		assertEquals(1.5, confirmed[0], 0);
	}
}
