/*
 * Feeds a list view with StringMsg rows, each showing a title, a message and an optional arrow.
 * Row views are recycled through a ViewHolder stored as the view's tag, so getView inflates and
 * looks up child views only for new rows and otherwise refills the reused views. The list is held
 * by reference, so changes to it show only after the caller notifies the adapter.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenredor.core.bean.StringMsg;
import com.cyvitec.fresh.R;

import java.util.List;

public class StringMsgAdapter extends BaseAdapter {

    private Context context;
    private List<StringMsg> items;

    public StringMsgAdapter(Context context, List<StringMsg> list) {
        this.context = context;
        this.items = list;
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
        // The position serves as the id, so ids don't stay attached to an item when the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Casts the stored Context, so the adapter must be built with an Activity; any other
            // Context throws ClassCastException here.
            LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
            convertView = mInflater.inflate(R.layout.lonn_adapter_stringmsg, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.lonn_adapter_stringmsg_tv_title);
            holder.messageView = (TextView) convertView
                    .findViewById(R.id.lonn_adapter_stringmsg_tv_msg);
            holder.arrowView = (ImageView) convertView
                    .findViewById(R.id.lonn_adapter_stringmsg_iv_arrow);
            // Stored so a recycled convertView can skip the findViewById calls on later passes.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StringMsg sm = items.get(position);
        // Every field is set on both branches because a recycled view still shows the previous
        // row's text and arrow; a null entry renders as a blank row.
        if (sm != null) {
            holder.titleView.setText(sm.getTitle());
            holder.messageView.setText(sm.getMsg());
            if (sm.isHasArrow()) {
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the arrow's space, so titles and messages line
                // up whether or not the arrow is shown.
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.titleView.setText("");
            holder.messageView.setText("");
            holder.arrowView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView messageView;
        public ImageView arrowView;
    }
}
