/*
 * Shows the shopping cart's items as list rows, filling each row through the shared
 * CommodityAdapter so cart rows look and react like product rows, and handling only the per-row
 * delete button itself. The host must pass a list to setItems before the list shows anything,
 * since a null list counts as zero rows. Each row's delete button carries its Commodity as a tag
 * and shares this adapter as its click listener. After a removal the adapter reports true through
 * the callback so the cart page can rebuild its totals and list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.ShoppingCartItem;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import java.util.List;

/**
 * 购物车列表适配器
 */
public class ShoppingCartAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;

	private List<ShoppingCartItem> items;

	/**
	 * 每次修改购物车后回调true，由购物车页刷新合计和列表
	 */
	private ValueCallback<Boolean> callback;

	/**
	 * 行内容的填充，以及加一箱、减一箱(减到0移出)和数量输入，都与商品列表相同，交给CommodityAdapter处理
	 */
	private CommodityAdapter rowActions;

	public ShoppingCartAdapter(Context context, ValueCallback<Boolean> callback) {
		this.context = context;
		this.callback = callback;
		// The helper gets no list of its own and this adapter's callback, so only its row-binding
		// and quantity handling are used here.
		this.rowActions = new CommodityAdapter(context, null, callback);
	}

	/**
	 * 设置数据
	 */
	public void setItems(List<ShoppingCartItem> items) {
		// The list is kept by reference, and the adapter itself never changes it.
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list shows as empty; getItem and getView assume a non-null list and an in-range
		// position.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after a deletion the same id names a different item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CartHolder holder = null;
		// A holder is built only when a row is inflated and is kept in the view's tag, so recycled
		// rows skip the findViewById lookups.
		if (convertView == null) {
			holder = new CartHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_shoppingcart, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.adapter_shoppingcart_iv_image);
			holder.nameView = (TextView) convertView.findViewById(R.id.adapter_shoppingcart_tv_name);
			holder.specView = (TextView) convertView.findViewById(R.id.adapter_shoppingcart_tv_spec);
			holder.boxCapacityView = (TextView) convertView.findViewById(R.id.adapter_shoppingcart_tv_boxCapacity);
			holder.priceView = (TextView) convertView.findViewById(R.id.adapter_shoppingcart_tv_price);
			holder.oldPriceView = (TextView) convertView.findViewById(R.id.adapter_shoppingcart_tv_oldPrice);
			holder.frozenLayout = (LinearLayout) convertView.findViewById(R.id.adapter_shoppingcart_ll_frozen);
			holder.newTag = (ImageView) convertView.findViewById(R.id.adapter_shoppingcart_iv_new);
			holder.promotionTag = (ImageView) convertView.findViewById(R.id.adapter_shoppingcart_iv_promotion);
			holder.modificationLayout = (LinearLayout) convertView.findViewById(R.id.adapter_shoppingcart_ll_modification);
			// The quantity controls come from an included layout, so their ids are the
			// include_modification ones rather than adapter_shoppingcart ones.
			holder.minusButton = (ImageButton) convertView.findViewById(R.id.include_modification_ib_minus);
			holder.plusButton = (ImageButton) convertView.findViewById(R.id.include_modification_ib_plus);
			holder.numView = (TextView) convertView.findViewById(R.id.include_modification_tv_num);
			holder.deleteButton = convertView.findViewById(R.id.adapter_shoppingcart_bt_delete);
			convertView.setTag(holder);
		} else {
			holder = (CartHolder) convertView.getTag();
		}
		// Every field is rebound on each call, because a recycled row still shows the previous
		// item's values.
		ShoppingCartItem item = items.get(position);
		Commodity c = item.getCommodity();
		// CartHolder extends CommodityHolder, which lets the commodity binder fill the shared
		// fields of a cart row.
		rowActions.bindCommodity(holder, c);
		holder.modificationLayout.setVisibility(View.VISIBLE);
		// The cart quantity is written after bindCommodity, so the row shows it whatever the
		// binder set; num is a double, so 2 shows as "2.0".
		holder.numView.setText("" + item.getNum());
		// The tag tells the one shared click handler which commodity's row was pressed.
		holder.deleteButton.setTag(c);
		holder.deleteButton.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// 删除整行；加、减和数量由商品列表的同一套处理完成
		ShoppingCartUtil.removeFromCart(((Commodity) v.getTag()).getCommodityId(), context);
		// The adapter's list is not changed here; the page is expected to reload it through
		// setItems after the callback.
		notifyCallback();
	}

	private void notifyCallback() {
		if (callback != null) {
			callback.onCallback(true);
		}
	}

	/**
	 * Adds the delete button to the fields shared with product rows.
	 */
	public static class CartHolder extends CommodityAdapter.CommodityHolder {
		View deleteButton;
	}
}
