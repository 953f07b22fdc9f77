/*
 * Feeds a list with one row per account item, each showing the item's title and a delete icon.
 * getView inflates a row layout only when no recycled view is given, and keeps the row's subviews
 * in a holder stored as the view's tag. Tapping the icon reads the item stored on it, takes that
 * item's payload as a User and hands it to the callback given at construction. setItems must be
 * called before the list asks for its size or rows, because it sets both the item list and the
 * inflater.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenredor.core.bean.SelectItem;
import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.User;

import java.util.List;

/**
 * 用户账号列表适配器
 */
public class AccountAdapter extends BaseAdapter {
	
	private Context context;
	
	private List<SelectItem> items;
	
	private LayoutInflater inflater;
	
	private ValueCallback<User> delCallback;
	
	public AccountAdapter(Context context, ValueCallback<User> callback) {
		this.context = context;
		this.delCallback = callback;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccountHolder holder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_account, null);
			holder = new AccountHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.adapter_account_tv_title);
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.adapter_account_iv_delete);
			convertView.setTag(holder);
		} else {
			holder = (AccountHolder) convertView.getTag();
		}
		SelectItem item = items.get(position);
		if(item != null) {
			holder.titleView.setText(item.getTitle());
		} else {
			holder.titleView.setText("");
		}
		// The item is stored on the icon at each bind, so a tap on a recycled row reports the item
		// that row currently shows.
		holder.deleteButton.setTag(item);
		holder.deleteButton.setOnClickListener(clickListener);
		return convertView;
	}
	
	/**
	 * 设置数据
	 * @param list 数据
	 */
	public void setItems(List<SelectItem> list) {
		this.items = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SelectItem item = (SelectItem) v.getTag();
			// Nothing is reported when the item or its payload is null, or when no callback was
			// given.
			User u = item != null ? (User) item.getObject() : null;
			if(u != null && delCallback != null) {
				delCallback.onCallback(u);
			}
		}
		
	};
	
	/**
	 * 列表Holder
	 */
	public static class AccountHolder {
		public TextView titleView;
		public ImageView deleteButton;
	}

}
