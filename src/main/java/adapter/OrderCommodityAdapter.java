/*
 * Lists the products of an order for display only, with no click handling. Each row shows the
 * name, spec, price, ordered amount, a type icon, a frozen mark and the first small picture. Rows
 * are inflated once and their views are kept in a holder stored as the view's tag. Every field is
 * rebound on each call, so recycled rows show the current product.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Commodity;
import image.ImageLoadingListeners;
import image.ImageOptions;

import java.util.List;

/**
 * 订单商品列表
 */
public class OrderCommodityAdapter extends BaseAdapter {

	/**
	 * Must be an Activity, since getView takes its layout inflater through a cast.
	 */
	private Context context;

	private List<Commodity> commodities;
	
	public OrderCommodityAdapter(Context context, List<Commodity> commodities) {
		this.context = context;
		this.commodities = commodities;
	}

	/**
	 * Leaves the context and the list null.
	 */
	public OrderCommodityAdapter() {}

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
		OrderCommodityHolder holder = null;
		if(convertView == null) {
			holder = new OrderCommodityHolder();
			LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
			convertView = mInflater.inflate(R.layout.adapter_order_commodity, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.adapter_order_commodity_iv_image);
			holder.nameView = (TextView) convertView.findViewById(R.id.adapter_order_commodity_tv_name);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.adapter_order_commodity_iv_type);
			holder.specView = (TextView) convertView.findViewById(R.id.adapter_order_commodity_tv_spec);
			holder.priceView = (TextView) convertView.findViewById(R.id.adapter_order_commodity_tv_price);
			holder.numView = (TextView) convertView.findViewById(R.id.adapter_order_commodity_tv_num);
			holder.frozenTag = (TextView) convertView.findViewById(R.id.adapter_order_commodity_tv_frozen);
			convertView.setTag(holder);
		} else {
			holder = (OrderCommodityHolder) convertView.getTag();
		}
		Commodity c = commodities.get(position);
		holder.nameView.setText(c.getCommodityName());
		holder.specView.setText(context.getResources().getString(R.string.common_spec) + c.getCommoditySpec());
		holder.priceView.setText(context.getResources().getString(R.string.common_rmb) + c.getCommodityPrice());
		// The amount comes from the product itself, not from the shopping cart.
		holder.numView.setText("" + c.getCommodityNumber());

		int type = c.getCommodityType();
		// Only types 2 and 3 get an icon; any other type hides it as INVISIBLE, which keeps its
		// space in the row.
		switch (type) {
			case 2://赠品
				holder.typeIcon.setImageResource(R.drawable.ic_tag_zengpin);
				holder.typeIcon.setVisibility(View.VISIBLE);
				break;
			case 3://配货
				holder.typeIcon.setImageResource(R.drawable.ic_tag_peihuo);
				holder.typeIcon.setVisibility(View.VISIBLE);
				break;
			default:
				holder.typeIcon.setVisibility(View.INVISIBLE);
				break;
		}

		// Only FROZEN_YES shows the mark; any other value hides it as GONE, so it takes no space.
		switch (c.getFrozen()) {
			case Commodity.FROZEN_YES: {
				holder.frozenTag.setVisibility(View.VISIBLE);
				break;
			}
			default: {
				holder.frozenTag.setVisibility(View.GONE);
			}
		}

		String imageUrl = null;
		// Only the first small picture is used; when there is none, a null URL goes to the image
		// loader.
		if (c.getCommoditySmallPic() != null && c.getCommoditySmallPic().length > 0) {
			imageUrl = c.getCommoditySmallPic()[0];
		}
		ImageLoader.getInstance().displayImage(imageUrl, holder.imageView, ImageOptions.getDisplayOptions(), ImageLoadingListeners.getListener());
		return convertView;
	}
	
	public class OrderCommodityHolder {
		ImageView imageView;
		TextView nameView;//商品名称
		ImageView typeIcon; //标签图标
		TextView specView; //规格
		TextView priceView; //价格
		TextView numView; //数量
		TextView frozenTag;//冻结标识
	}
}
