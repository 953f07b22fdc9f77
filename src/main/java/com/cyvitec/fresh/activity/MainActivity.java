/*
 * Hosts four tab fragments keyed by "sort", "shoppingcart", "order" and "usercenter". Each
 * fragment is created on first use under a tag made from this class's canonical name plus the key,
 * and later switches hide and show it. Tab switches come from the bottom menu or from a broadcast
 * receiver that loadContent registers and onDestroy unregisters; the same receiver refreshes the
 * cart badge. The static editOrderId is shared with other screens: while it is set, the cart tab's
 * title shows a cancel button that clears it and the cart. The back key must be pressed twice
 * within two seconds to finish.
 */
package com.cyvitec.fresh.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenredor.core.app.BaseActivity;
import com.fenredor.core.app.BaseFragment;
import com.fenredor.core.utils.ToastUtil;
import com.fenredor.core.view.TitleView;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.fragment.CategoryFragment;
import com.cyvitec.fresh.fragment.OrderFragment;
import com.cyvitec.fresh.fragment.ShoppingCartFragment;
import com.cyvitec.fresh.fragment.UserCenterFragment;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	
	private TitleView titleView;
	private RelativeLayout homeTab;
	private ImageView homeIcon;
	private TextView homeLabel;
	private RelativeLayout cartTab;
	private ImageView cartIcon;
	private TextView cartLabel;
	private RelativeLayout orderTab;
	private ImageView orderIcon;
	private TextView orderLabel;
	private RelativeLayout myTab;
	private ImageView myIcon;
	private TextView myLabel;
	private TextView totalBadge;
	private Fragment currentFragment;
	/**
	 * Null until the first switchTab call; used to skip re-selecting the current tab and to decide
	 * what the title's right button does.
	 */
	private String currentKey;
	/**
	 * Prefix for fragment tags, so each key maps to exactly one fragment that findFragmentByTag
	 * can retrieve.
	 */
	private final String fragmentTagPrefix = getClass().getCanonicalName();
	private BroadcastReceiver tabReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals("MainActivity.ACTION.TAB")) {
				// Switch requests that arrive while the activity is finishing are ignored, so no
				// fragment transaction runs on a closing screen.
				if (MainActivity.this.isFinishing()) {
					return;
				}
				String key = intent.getStringExtra("key");
				switchTab(key);
			} else if(action.equals("MainActivity.ACTION.TOTAL")) {
				updateCartBadge();
			}
		}
		
	};
	/**
	 * Static and shared across screens: a non-empty value turns the cart tab's right title button
	 * into a cancel button.
	 */
	public static String editOrderId = null;

	@Override
	protected void readExtras(Bundle data) {
		
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void initViews() {
		titleView = (TitleView) findViewById(R.id.common_titleView);
		titleView.setTitleTextColor(getResources().getColor(R.color.white));
		titleView.setTitle("示例商城");
		
		homeTab = (RelativeLayout)findViewById(R.id.include_menu_rl_home);
		homeIcon = (ImageView)findViewById(R.id.include_menu_iv_home);
		homeLabel = (TextView)findViewById(R.id.include_menu_tv_home);
		cartTab = (RelativeLayout)findViewById(R.id.include_menu_rl_shoppingcart);
		cartIcon = (ImageView)findViewById(R.id.include_menu_iv_shoppingcart);
		cartLabel = (TextView)findViewById(R.id.include_menu_tv_shoppingcart);
		orderTab = (RelativeLayout)findViewById(R.id.include_menu_rl_order);
		orderIcon = (ImageView)findViewById(R.id.include_menu_iv_order);
		orderLabel = (TextView)findViewById(R.id.include_menu_tv_order);
		myTab = (RelativeLayout)findViewById(R.id.include_menu_rl_my);
		myIcon = (ImageView)findViewById(R.id.include_menu_iv_my);
		myLabel = (TextView)findViewById(R.id.include_menu_tv_my);
		
		totalBadge = (TextView)findViewById(R.id.include_menu_tv_total);
	}
	
	@Override
	protected void bindListeners() {
		titleView.setButtonsClickListener(this);

		homeTab.setOnClickListener(this);
		cartTab.setOnClickListener(this);
		orderTab.setOnClickListener(this);
		myTab.setOnClickListener(this);
	}
	
	@Override
	protected void loadContent() {
		// Opens the "sort" tab first, then starts listening for tab and badge broadcasts.
		switchTab("sort");
		registerTabReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with registerTabReceiver, which loadContent calls.
		unregisterReceiver(tabReceiver);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lonn_titleView_right_first_id:
			// The right title button's action depends on which tab is showing.
			handleRightAction(currentKey);
			break;
		case R.id.include_menu_rl_home:
			switchTab("sort");
			break;
		case R.id.include_menu_rl_shoppingcart:
			switchTab("shoppingcart");
			break;
		case R.id.include_menu_rl_order:
			switchTab("order");
			break;
		case R.id.include_menu_rl_my:
			switchTab("usercenter");
			break;
		default:
			break;
		}
	}
	
	private void updateTitle(String key) {
		if(key.equals("shoppingcart")) {
			titleView.setTitle("购物车");
			// A null or empty editOrderId hides the button.
			if (TextUtils.isEmpty(editOrderId)) {
				titleView.setRightHidden(true);
			} else {
				titleView.setRightFirstBackgroundResource(R.drawable.ic_cancel);
				titleView.setRightHidden(false);
			}
			
		} else if(key.equals("order")) {
			titleView.setTitle("订单");
			// The order tab sets a search icon but keeps the button hidden.
			titleView.setRightFirstBackgroundResource(R.drawable.ic_search_white);
			titleView.setRightHidden(true);
		} else if(key.equals("usercenter")) {
			titleView.setTitle("个人中心");
			titleView.setRightHidden(true);
		} else {
			titleView.setTitle("示例商城");
			// When logged in, the store name replaces the default title.
			if(App.getInstance().isLoggedIn()) {
				titleView.setTitle(App.getInstance().getUserManager().getUser().getStoreName());
			}
			titleView.setRightFirstBackgroundResource(R.drawable.ic_search_white);
			titleView.setRightHidden(false);
		}
	}
	
	private void switchTab(String key) {
		
		// Tapping the current tab does nothing; key is expected to be one of the four tab keys.
		if(key.equals(currentKey)) return;
		
		updateTitle(key);
		
		currentKey = key;
		
		highlightTab(key);
		
		// 隐藏已加载的页面
		hideAllFragments();
		
		// hideAllFragments has already committed a hide for every fragment; this transaction then
		// adds the new fragment or shows the existing one.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTagPrefix+key);
		if(fragment == null) {
			fragment = createFragment(key);
			ft.add(R.id.activity_main_fl_content, fragment, fragmentTagPrefix+key);
			ft.commitAllowingStateLoss();
		} else {
			ft.show(fragment);
			ft.commitAllowingStateLoss();
			// show() does not drive lifecycle callbacks here, so the shown fragment gets onResume
			// and the previous one gets onPause by hand.
			fragment.onResume();
		}
		
		// 暂停上一个页面并记录当前页面
		if(currentFragment != null) currentFragment.onPause();
		currentFragment = fragment;
	}
	
	private void refreshTab(String key) {
		updateTitle(key);
		// Re-runs loadContent on the existing fragment without switching tabs, and updates the
		// title to match.
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTagPrefix+key);
		if(fragment != null) {
			fragment.loadContent();
		}
	}
	
	private void highlightTab(String key) {
		// Every tab is reset to gray before one is highlighted; an unknown key leaves all four
		// gray.
		resetTabIcons();
		
		if("sort".equals(key)) {
			homeIcon.setImageResource(R.drawable.ic_menu_home_c);
			homeLabel.setTextColor(getResources().getColor(R.color.blue_light));
		} else if("shoppingcart".equals(key)) {
			cartIcon.setImageResource(R.drawable.ic_menu_shoppingcart_c);
			cartLabel.setTextColor(getResources().getColor(R.color.blue_light));
		} else if("order".equals(key)) {
			orderIcon.setImageResource(R.drawable.ic_menu_order_c);
			orderLabel.setTextColor(getResources().getColor(R.color.blue_light));
		} else if("usercenter".equals(key)) {
			myIcon.setImageResource(R.drawable.ic_menu_my_c);
			myLabel.setTextColor(getResources().getColor(R.color.blue_light));
		}
	}
	
	private void resetTabIcons() {
		homeIcon.setImageResource(R.drawable.ic_menu_home);
		homeLabel.setTextColor(getResources().getColor(R.color.gray));
		cartIcon.setImageResource(R.drawable.ic_menu_shoppingcart);
		cartLabel.setTextColor(getResources().getColor(R.color.gray));
		orderIcon.setImageResource(R.drawable.ic_menu_order);
		orderLabel.setTextColor(getResources().getColor(R.color.gray));
		myIcon.setImageResource(R.drawable.ic_menu_my);
		myLabel.setTextColor(getResources().getColor(R.color.gray));
	}
	
	private void hideAllFragments() {
		
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// getFragments can be null or empty before any fragment is added.
		if(fragments == null || fragments.isEmpty()) return;
		
		for(Fragment f : fragments) {
			if(f != null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(f);
				ft.commitAllowingStateLoss();
			}
		}
		
	}
	
	private Fragment createFragment(String key) {
		// Maps each key to a new fragment instance; any other key yields null.
		return key.equals("sort")?new CategoryFragment()
				:(key.equals("shoppingcart")?new ShoppingCartFragment()
				:(key.equals("order")?new OrderFragment()
				:(key.equals("usercenter")?new UserCenterFragment()
				:null)));

	}
	
	private void handleRightAction(String key) {
		if(key.equals("sort")) {
			Intent intent = new Intent();
			intent.setClass(this, CommoditySearchActivity.class);
			startActivity(intent);
		} else if(key.equals("order")) {
			ToastUtil.showToast(this, "订单搜索");
		} else if(key.equals("shoppingcart")) {
			// Cancelling an edit clears editOrderId and the cart, then refreshTab hides the button
			// (editOrderId is now null) and reloads the cart fragment.
			editOrderId = null;
			ShoppingCartUtil.clearCart(this);
			refreshTab("shoppingcart");
		}
	}
	
	public void registerTabReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("MainActivity.ACTION.TAB");
		myIntentFilter.addAction("MainActivity.ACTION.TOTAL");
		// 注册广播
		this.registerReceiver(tabReceiver, myIntentFilter);
	}
	
	/**
	 * Lets any activity request a tab through the broadcast, optionally finishing itself; for
	 * example, sendTabSwitch(this, "shoppingcart", true) shows the cart and closes the caller.
	 */
	public static void sendTabSwitch(Activity activity, String key, boolean finish) {
		Intent mIntent = new Intent("MainActivity.ACTION.TAB");
		mIntent.putExtra("key", key);
		activity.sendBroadcast(mIntent);
		
		if (finish) {
			activity.finish();
		}
	}
	
	private void updateCartBadge() {
		if (totalBadge == null) {
			return;
		}
		
		int total = ShoppingCartUtil.getCartSize();
		// 1 to 99 shows the number, above 99 shows "99+" (150 shows "99+"), and 0 or less hides
		// the badge.
		if (total > 0 && total <= 99) {
			totalBadge.setVisibility(View.VISIBLE);
			totalBadge.setText(total+"");
		} else if (total > 99) {
			totalBadge.setVisibility(View.VISIBLE);
			totalBadge.setText("99+");
		} else {
			totalBadge.setVisibility(View.GONE);
			totalBadge.setText("");
		}
	}

	/**
	 * Set by the first back press and cleared by a timer 2000 ms later; a second press inside that
	 * window finishes the activity.
	 */
	private boolean exitPending = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (exitPending) {
				finish();
			} else {
				exitPending = true;
				ToastUtil.showToast(getApplicationContext(), "再按一次退出示例商城");
				// Each first press starts a new Timer, whose task resets the flag on the timer's
				// own thread.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
			}
		}
		return false;
	}
	
}
