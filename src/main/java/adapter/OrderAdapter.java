/*
 * Lists orders, and each row shows the order code, the order date, the amount with the currency
 * string, and a label built from the order's tag. Rows are inflated once and their text views are
 * kept in a holder stored as the view's tag. bindTag turns the numeric tag into the label text.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenredor.core.utils.DateUtil;
import com.fenredor.core.utils.NumberUtils;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Order;

import java.util.List;

/**
 * 订单列表适配器
 */
public class OrderAdapter extends BaseAdapter {
	
	/**
	 * Must be an Activity, since getView takes its layout inflater through a cast.
	 */
	private Context context;
	
	private List<Order> orders;
	
	public OrderAdapter(Context context, List<Order> orders) {
		this.context = context;
		this.orders = orders;
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderHolder holder = null;
		if(convertView == null) {
			LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
			convertView = mInflater.inflate(R.layout.adapter_order, null);
			holder = new OrderHolder();
			holder.codeView = (TextView) convertView.findViewById(R.id.adapter_order_tv_code);
			holder.dateView = (TextView) convertView.findViewById(R.id.adapter_order_tv_date);
			holder.amountView = (TextView) convertView.findViewById(R.id.adapter_order_tv_amount);
			holder.tagView = (TextView) convertView.findViewById(R.id.adapter_order_tv_tag);
			convertView.setTag(holder);
		} else {
			holder = (OrderHolder) convertView.getTag();
		}
		Order order = orders.get(position);
		// A null order skips all binding, so the row keeps whatever its recycled view last showed.
		if(order != null) {
			holder.codeView.setText(order.getOrderCode());
			String s_date = DateUtil.formatDate(order.getOrderTime(), DateUtil.DateStyle.YYYY_MM_DD, DateUtil.DateStyle.YYYY_MM_DD);
			holder.dateView.setText(s_date);
			// The amount is formatted with a precision argument of 2, then prefixed with the
			// currency string.
			String s_amount = NumberUtils.format(order.getOrderAmount(), 2);
			holder.amountView.setText(context.getResources().getString(R.string.common_rmb) + s_amount);
			bindTag(order, holder.tagView);
		}
		return convertView;
	}
	
	public static class OrderHolder {
		public TextView codeView;
		public TextView dateView;
		public TextView amountView;
		public TextView tagView;
	}

	/**
	 * tag字段解析
	 *
	 *  1、可修改
	 *  2、可复制
	 *  11、可修改 | 可复制
	 */
	private void bindTag(Order order, TextView textView) {
		if(order != null) {
			switch (order.getTag()) {
				case 1:
					textView.setText("可修改");
					break;
				case 2:
					textView.setText("可复制");
					break;
				case 11:
					textView.setText("可修改 | 可复制");
					break;
				// Any other tag clears the label, so a recycled row does not keep an old one.
				default:
					textView.setText("");
					break;
			}
		}
	}
}
