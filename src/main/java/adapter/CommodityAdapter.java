/*
 * Lists products, and each row shows the product's details and either an add button or a minus,
 * number and plus control, depending on how much of the product the shopping cart holds. getView
 * creates or reuses a row, fills it through bindCommodity and reads the cart quantity through
 * ShoppingCartUtil. The adapter is the click listener for every control, with the row's commodity
 * stored as each control's tag, and onClick picks the action by view id. Add, minus and plus
 * change the cart by the product's box capacity, and the number opens a dialog for a typed value.
 * Every cart change is reported through the callback with true.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenredor.core.utils.NumberUtils;
import com.fenredor.core.utils.ValueCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.CommodityActivity;
import com.cyvitec.fresh.bean.Commodity;
import com.cyvitec.fresh.bean.ShoppingCartItem;
import com.cyvitec.fresh.utils.CommodityViewUtil;
import com.cyvitec.fresh.utils.ShoppingCartUtil;
import dialog.NumberDialog;
import image.ImageLoadingListeners;
import image.ImageOptions;

import java.util.List;

/**
 * 商品列表适配器
 */
public class CommodityAdapter extends BaseAdapter implements View.OnClickListener{
	
	/**
	 * Must be an Activity, since getView takes its layout inflater through a cast.
	 */
	private Context context;

	private List<Commodity> commodities;

	private ValueCallback<Boolean> callback; //回调Callback
	
	public CommodityAdapter(Context context, List<Commodity> commodities, ValueCallback<Boolean> callback) {
		this.context = context;
		this.commodities = commodities;
		this.callback = callback;
	}

	public CommodityAdapter() {}

	@Override
	public int getCount() {
		return commodities.size();
	}

	@Override
	public Object getItem(int position) {
		return commodities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommodityHolder holder = null;
		if(convertView == null) {
			holder = new CommodityHolder();
			LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
			convertView = mInflater.inflate(R.layout.adapter_commodity, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.adapter_commodity_iv_image);
			holder.nameView = (TextView) convertView.findViewById(R.id.adapter_commodity_tv_name);
			holder.specView = (TextView) convertView.findViewById(R.id.adapter_commodity_tv_spec);
			holder.boxCapacityView = (TextView) convertView.findViewById(R.id.adapter_commodity_tv_boxCapacity);
			holder.priceView = (TextView) convertView.findViewById(R.id.adapter_commodity_tv_price);
			holder.oldPriceView = (TextView) convertView.findViewById(R.id.adapter_commodity_tv_oldPrice);
			holder.minusButton = (ImageButton) convertView.findViewById(R.id.include_modification_ib_minus);
			holder.plusButton = (ImageButton) convertView.findViewById(R.id.include_modification_ib_plus);
			holder.numView = (TextView) convertView.findViewById(R.id.include_modification_tv_num);
			holder.addButton = (ImageButton) convertView.findViewById(R.id.adapter_commodity_ib_add);
			holder.modificationLayout = (LinearLayout) convertView.findViewById(R.id.adapter_commodity_ll_modification);
			holder.frozenLayout = (LinearLayout) convertView.findViewById(R.id.adapter_commodity_ll_frozen);
			holder.newTag = (ImageView) convertView.findViewById(R.id.adapter_commodity_iv_new);
			holder.promotionTag = (ImageView) convertView.findViewById(R.id.adapter_commodity_iv_promotion);
			convertView.setTag(holder);
		} else {
			holder = (CommodityHolder) convertView.getTag();
		}
		Commodity c = commodities.get(position);
		bindCommodity(holder, c);
		// The cart quantity picks the control: a quantity above zero shows the minus, number and
		// plus with the amount, and otherwise only the add button shows.
		double cartNum = ShoppingCartUtil.getItemNum(c.getCommodityId());
		if(cartNum > 0) {
			holder.addButton.setVisibility(View.GONE);
			holder.modificationLayout.setVisibility(View.VISIBLE);
			holder.numView.setText("" + cartNum);
		} else {
			holder.addButton.setVisibility(View.VISIBLE);
			holder.modificationLayout.setVisibility(View.GONE);
			// The number is written in both cases, so a recycled row never keeps another product's
			// amount.
			holder.numView.setText("" + cartNum);
		}
		// Tags are set on every bind, so clicks on a recycled row act on the product the row now
		// shows.
		holder.addButton.setTag(c);
		holder.addButton.setOnClickListener(this);
		holder.imageView.setTag(c);
		holder.imageView.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Fills a row's name, spec, box capacity, prices, marks and picture, and hands its minus,
	 * number and plus to this adapter. The shopping cart's rows are filled here too.
	 */
	void bindCommodity(CommodityHolder holder, Commodity c) {
		holder.nameView.setText(c.getCommodityName());
		holder.specView.setText(context.getResources().getString(R.string.common_spec) + c.getCommoditySpec());
        holder.boxCapacityView.setText("箱规:"+c.getSalesBoxCapacity());
		holder.priceView.setText(context.getResources().getString(R.string.common_rmb) + c.getCommodityPrice());
		// The old price appears only when it is positive and above the current price. An old price
		// of 12.5 against 10 is shown struck through, while an old price of 8 against 10 is
		// hidden.
		if(c.getOldPrice() > 0 && c.getOldPrice() > c.getCommodityPrice()) {
			holder.oldPriceView.setText(context.getResources().getString(R.string.common_rmb) + c.getOldPrice());
			// The strike-through flag is added to the paint's own flags, which keep anti-aliasing.
			holder.oldPriceView.getPaint().setFlags(holder.oldPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.oldPriceView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the space the old price takes in the row.
			holder.oldPriceView.setVisibility(View.INVISIBLE);
		}
		CommodityViewUtil.setNewProductVisibility(holder.newTag, c);
		CommodityViewUtil.setDiscountVisibility(holder.promotionTag, c);
		CommodityViewUtil.setFrozenVisibility(holder.frozenLayout, c);
		String imageUrl = null;
		// Only the first small picture is used; when there is none, a null URL goes to the image
		// loader.
		if (c.getCommoditySmallPic() != null && c.getCommoditySmallPic().length > 0) {
			imageUrl = c.getCommoditySmallPic()[0];
		}
		ImageLoader.getInstance().displayImage(imageUrl, holder.imageView, ImageOptions.getDisplayOptions(), ImageLoadingListeners.getListener());
		holder.minusButton.setTag(c);
		holder.minusButton.setOnClickListener(this);
		holder.plusButton.setTag(c);
		holder.plusButton.setOnClickListener(this);
		holder.numView.setTag(c);
		holder.numView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each case reads the commodity from the tag set on the clicked view.
		switch (v.getId()) {
			case R.id.adapter_commodity_iv_image: {
				Commodity c = (Commodity) v.getTag();
				openDetail(c);
				break;
			}
			case R.id.adapter_commodity_ib_add: {
				Commodity c = (Commodity) v.getTag();
				ShoppingCartItem item = new ShoppingCartItem();
				item.setCommodity(c);
				// A new cart line starts at one box: with a box capacity of 6, the cart holds 6
				// and the line is selected.
				item.setNum(c.getSalesBoxCapacity());
				item.setSelect(true);
				ShoppingCartUtil.addToCart(item, false, context);
				notifyCallback();
				break;
			}
			case R.id.include_modification_ib_minus: {
				Commodity c = (Commodity) v.getTag();
				double number = ShoppingCartUtil.getItemNum(c.getCommodityId());
				// One box is taken off. With capacity 6, a cart amount of 12 leaves 6, which is
				// stored, while an amount of 6 leaves 0, which removes the line.
				number = NumberUtils.subtract(number, c.getSalesBoxCapacity());
				if (number <= 0) {
					ShoppingCartUtil.removeFromCart(c.getCommodityId(), context);
				} else {
					ShoppingCartUtil.updateItemNum(c, number, context);
				}
				notifyCallback();
				break;
			}
			case R.id.include_modification_tv_num: {
				Commodity c = (Commodity) v.getTag();
				showNumberDialog(c);
				break;
			}
			case R.id.include_modification_ib_plus: {
				Commodity c = (Commodity) v.getTag();
				double number = ShoppingCartUtil.getItemNum(c.getCommodityId());
				// One box is added to whatever the cart holds, so 6 with capacity 6 becomes 12.
				number = NumberUtils.add(number, c.getSalesBoxCapacity());
				ShoppingCartUtil.updateItemNum(c, number, context);
				notifyCallback();
				break;
			}
		}
	}

	private void showNumberDialog(final Commodity commodity) {
		double oldNum = ShoppingCartUtil.getItemNum(commodity.getCommodityId());
		// These are the fallbacks when the product gives no positive limit or box capacity. For
		// example, a limit of 0 with capacity 5 yields a maximum of 99999 and a step of 5.
		double maxNum = 99999;
		double step = 1;
		if(commodity.getCommodityNumberLimit() > 0) {
			maxNum = commodity.getCommodityNumberLimit();
		}
		if(commodity.getSalesBoxCapacity() > 0) {
			step = commodity.getSalesBoxCapacity();
		}
		NumberDialog numberDialog = new NumberDialog.Builder(context, new ValueCallback<Double>() {
			@Override
			public void onCallback(Double num) {
				// The value chosen in the dialog is stored as the line's new amount, and then the
				// owner is told through the callback.
				ShoppingCartUtil.updateItemNum(commodity, num, context);
				notifyCallback();
			}
		}).setOldValue(oldNum)
				.setMaxValue(maxNum)
				.setInputType(InputType.TYPE_CLASS_NUMBER)
				.setStep(step)
				.build();
		numberDialog.show();
	}

	/**
	 * Skipped when no callback was given.
	 */
	private void notifyCallback() {
		if (callback != null) {
			callback.onCallback(true);
		}
	}

	/**
	 * 跳转商品详情页
	 * @param commodity 商品信息
	 */
	private void openDetail(Commodity commodity) {
		// A null product opens nothing.
		if(commodity != null) {
			Intent intent = new Intent();
			intent.setClass(context, CommodityActivity.class);
			intent.putExtra(Commodity.KEY, commodity);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Built once per row view and kept as the view's tag. bindCommodity writes to each of its
	 * views, so every one of them must be found in the row layout.
	 */
	public static class CommodityHolder {
		ImageView imageView;
		TextView nameView;
		TextView specView;
        TextView boxCapacityView;
		TextView priceView;
		TextView oldPriceView;
		ImageButton addButton;
		LinearLayout modificationLayout;
		ImageButton minusButton;
		ImageButton plusButton;
		TextView numView;

		LinearLayout frozenLayout;
		ImageView newTag;
		ImageView promotionTag;
	}

}
