/*
 * Shows product categories as groups whose children come from each category's child list, and
 * marks one group and one child as selected. select stores the two indices and refreshes the list.
 * getGroupView and getChildView compare each row's indices against the stored ones to pick
 * colours. Both indices start at zero, so the first group and its first child look selected until
 * select is called. The count methods return zero for a null list or group, while the other
 * methods expect only the indices the counts allow.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.bean.Category;

import java.util.List;

/**
 * 商品分类下拉列表
 */
public class CategoryAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	
	private List<Category> groups;
	
	private int selectedGroup;
	
	private int selectedChild;
	
	public CategoryAdapter(Context context, List<Category> list) {
		this.context = context;
		this.groups = list;
	}
	
	/**
	 * For example, select(1, 2) turns group 1's title blue and gives child 2 of group 1 the light
	 * background and green text; child 2 of any other group stays plain, since both indices must
	 * match.
	 */
	public void select(int group, int child) {
		this.selectedGroup = group;
		this.selectedChild = child;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		int count = 0;
		if(groups != null) {
			count = groups.size();
		}
		return count;
	}

	@Override
	public int getChildrenCount(int groupIndex) {
		int count = 0;
		// An index past the end, a null category or a null child list each count as zero children.
		if(groups != null && groups.size() > groupIndex) {
			if(groups.get(groupIndex) != null && groups.get(groupIndex).getChildCategory() != null) {
				count = groups.get(groupIndex).getChildCategory().size();
			}
		}
		return count;
	}

	@Override
	public Object getGroup(int groupIndex) {
		return groups.get(groupIndex);
	}

	@Override
	public Object getChild(int groupIndex, int childIndex) {
		return groups.get(groupIndex).getChildCategory().get(childIndex);
	}

	@Override
	public long getGroupId(int groupIndex) {
		return groupIndex;
	}

	@Override
	public long getChildId(int groupIndex, int childIndex) {
		// Child ids repeat across groups, so they are unique only together with their group.
		return childIndex;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupIndex, int childIndex) {
		return true;
	}

	@Override
	public View getGroupView(int groupIndex, boolean isExpanded,
			View convertView, ViewGroup parent) {
		CategoryGroupHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_category_group, null);
			holder = new CategoryGroupHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.adapter_category_group_tv_title);
			holder.background = (RelativeLayout) convertView.findViewById(R.id.adapter_category_group_rl_bg);
			convertView.setTag(holder);
		} else {
			holder = (CategoryGroupHolder) convertView.getTag();
		}
		// Every group title is coloured on each bind, so a recycled view never keeps the selected
		// colour.
		if(groupIndex == selectedGroup) {
			holder.titleView.setTextColor(context.getResources().getColor(R.color.blue));
		} else {
			holder.titleView.setTextColor(context.getResources().getColor(R.color.gray_dark));
		}
		holder.titleView.setText(groups.get(groupIndex).getCategoryName());
		return convertView;
	}

	@Override
	public View getChildView(int groupIndex, int childIndex,
			boolean isLastChild, View convertView, ViewGroup parent) {
		CategoryChildHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_category_child, null);
			holder = new CategoryChildHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.adapter_category_child_tv_title);
			holder.background = (RelativeLayout) convertView.findViewById(R.id.adapter_category_child_rl_bg);
			convertView.setTag(holder);
		} else {
			holder = (CategoryChildHolder) convertView.getTag();
		}
		holder.titleView.setText(groups.get(groupIndex).getChildCategory().get(childIndex).getCategoryName());
		if(selectedGroup == groupIndex && selectedChild == childIndex) {
			holder.background.setBackgroundColor(context.getResources().getColor(R.color.bg_gray_light));
			holder.titleView.setTextColor(context.getResources().getColor(R.color.green));
		} else {
			holder.background.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.titleView.setTextColor(context.getResources().getColor(R.color.gray_light));
		}
		return convertView;
	}
	
	class CategoryGroupHolder {
		public TextView titleView;
		private RelativeLayout background;
	}
	
	class CategoryChildHolder {
		public TextView titleView;
		private RelativeLayout background;
	}

}
