/*
 * Builds MainActivity on its home tab and exposes the category and commodity lists. Its helpers
 * click, find and scroll rows, and every helper that starts a load ends with settle. The
 * constructor waits first for the category adapter and then settles the commodity list. The static
 * helpers take the list as an argument, so they work on any PullToRefreshListView.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * Test plumbing: MainActivity started on its home tab (log in first), with its category list and its
 * commodity list loaded.
 */
public final class Home {

	public final MainActivity activity;
	public final ExpandableListView categories;
	public final PullToRefreshListView commodities;

	public Home() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		categories = (ExpandableListView) activity.findViewById(R.id.fragment_category_elv_listView);
		commodities = (PullToRefreshListView) activity.findViewById(R.id.fragment_category_plv_listView);
		// The adapter is set only once the categories answer has been handled on the main looper.
		Backend.waitUntil(() -> categories.getExpandableListAdapter() != null);
		settle(commodities);
	}

	/** Clicks the category row at that position, and waits for its commodities. */
	public void pick(int flatPosition) {
		// The flat position counts group and child rows as they are shown; no row view is passed.
		categories.performItemClick(null, flatPosition, flatPosition);
		settle(commodities);
	}

	/** The named commodity's shown row. */
	public View row(String name) {
		ListView list = commodities.getRefreshableView();
		// Only laid-out children are searched, so a row scrolled out of view fails with "not
		// shown".
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.adapter_commodity_tv_name);
			// contentEquals compares against any CharSequence, so styled text matches as well as a
			// String.
			if (nameView != null && name.contentEquals(nameView.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/** Runs delayed tasks, then waits until the list has its answer. */
	public static void settle(PullToRefreshListView list) {
		// Advances the looper clock 2000 ms so that delayed tasks, such as a posted refresh, run
		// before the wait starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Backend.waitUntil(() -> !list.isRefreshing());
	}

	/** Scrolls to the last row (before the loading footer) and settles. */
	public static void scrollToEnd(PullToRefreshListView list) {
		// getCount includes the header and footer. With 10 data rows the count is 12, and position
		// 10 is the last data row.
		list.getRefreshableView().smoothScrollToPosition(list.getRefreshableView().getCount() - 2);
		settle(list);
	}

	/** The rows of the list, less the loading header and footer. */
	public static int rows(PullToRefreshListView list) {
		// With 10 data rows the adapter counts 12, giving 10.
		return list.getRefreshableView().getAdapter().getCount() - 2;
	}
}
