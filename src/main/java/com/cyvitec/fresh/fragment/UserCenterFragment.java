/*
 * Shows the account menu (store details, account actions and the app version) and handles taps on
 * it. refreshData runs when content is bound and again each time the fragment is unhidden. It
 * rebuilds the list from the user cached in App. For a prepaid store it also asks the server for
 * fresh store info, which replaces the cached user and rebuilds the list again. Taps are matched
 * by row title to open the password screen or a logout confirmation; confirming sends a signed
 * logout request and returns to the login screen.
 */
package com.cyvitec.fresh.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fenredor.core.app.BaseFragment;
import com.fenredor.core.bean.StringMsg;
import com.fenredor.core.utils.DeviceUtil;
import com.fenredor.core.utils.ToastUtil;
import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.HtmlActivity;
import com.cyvitec.fresh.activity.LoginActivity;
import com.cyvitec.fresh.activity.PWDActivity;
import com.cyvitec.fresh.bean.User;
import com.cyvitec.fresh.utils.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.List;

import ui.StringMsgAdapter;
import ui.dialog.TitleMsgDialog;
import net.HttpListener;
import net.HttpRequest;
import net.RequestBuilder;
import remote.StoreInfoTask;
import session.AccountHistory;

public class UserCenterFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in initViews; initData and refreshAdapter both use it, so initViews must have run before
     * them.
     */
    private ListView listView;

    private StringMsgAdapter menuAdapter;
    /**
     * Replaced by a new list on every buildMenuItems call, so it holds the rows of the adapter
     * built last.
     */
    private List<StringMsg> menuItems;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usercenter, container, false);
    }

    @Override
    protected void initViews(View view) {
        listView = view.findViewById(R.id.fragment_usercenter_lv_listView);
    }

    @Override
    protected void initData() {
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void bindListeners() {
        refreshData();
    }

    @Override
    public void loadContent() {
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only revealing the fragment triggers a refresh, so user data changed elsewhere appears
        // when this tab is shown again; hiding does nothing.
        if (!hidden) {
            refreshData();
        }
    }

    private void refreshData() {
        // Only prepaid stores (storeIsPrepay 1) need the live balance, so only they call the
        // server. The list is built at once from the cached user, and a successful fetch rebuilds
        // it. When logged in, getUser() is expected to return a user.
        if (App.getInstance().isLoggedIn() && App.getInstance().getUserManager().getUser().getStoreIsPrepay() == 1) {
            fetchUserInfo();
        }
        refreshAdapter();
    }

    private void fetchUserInfo() {
        StoreInfoTask infoTask = new StoreInfoTask(getActivity());
        infoTask.queryStoreInfo(new HttpListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    User bean = ObjectMapperHelper.getMapper().readValue(result, User.class);
                    bean.setPwd(App.getInstance().getUserManager().getUser().getPwd()); // 将后台没有设置的参数赋值前一个对象
                    bean.setRememberPwd(App.getInstance().getUserManager().getUser().isRememberPwd());
                    // The refreshed user replaces the cached one and is also written to the
                    // account history.
                    App.getInstance().getUserManager().setUser(bean);
                    AccountHistory.addUser(getActivity(), bean);
                    // 刷新界面
                    refreshAdapter();
                } catch (Exception e) {
                    // A reply that fails to parse is only printed; the list keeps the rows built
                    // from the cached user.
                    e.printStackTrace();
                }
            }

            // Request errors are ignored here; the rows built from the cached user stay on screen.
            @Override
            public void onError(VolleyError error) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void refreshAdapter() {
        // A new adapter is built on each refresh instead of updating the old one.
        menuAdapter = new StringMsgAdapter(getActivity(), buildMenuItems());
        listView.setAdapter(menuAdapter);
    }

    /**
     * Rows in order: store name and, for a prepaid store, the available balance (both only when
     * logged in), then change password, logout and version name. Example: a logged-in prepaid user
     * gets five rows, a logged-out user gets three. Only the change-password and logout rows pass
     * true as the third argument.
     */
    private List<StringMsg> buildMenuItems() {
        menuItems = new ArrayList<StringMsg>();
        if (App.getInstance().isLoggedIn()) {
            menuItems.add(new StringMsg("店铺名称", App.getInstance().getUserManager().getUser().getStoreName(), false));
            if (App.getInstance().getUserManager().getUser().getStoreIsPrepay() == 1) {
                // Concatenating with an empty string turns the numeric balance into its default
                // string form.
                menuItems.add(new StringMsg("可用余额", "" + App.getInstance().getUserManager().getUser().getResidualAmount(), false));
            }
        }
        menuItems.add(new StringMsg("修改密码", "", true));
        menuItems.add(new StringMsg("退出登录", "", true));

        if ("http://shop.example".equals("http://shop.example")) {
            menuItems.add(new StringMsg("版本名称", DeviceUtil.getVersionName(getActivity()), false));
        } else {
            menuItems.add(new StringMsg("版本名称", DeviceUtil.getVersionName(getActivity()) + "(test)", false));
        }
        return menuItems;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are told apart by title text, so a title renamed in buildMenuItems must be renamed
        // here too. Rows with other titles, such as store name or version, do nothing when tapped.
        StringMsg sm = (StringMsg) parent.getAdapter().getItem(position);
        if (sm != null) {
            if ("修改密码".equals(sm.getTitle())) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), PWDActivity.class);
                getActivity().startActivity(intent);
            } else if ("退出登录".equals(sm.getTitle())) {
                showLogoutDialog();
            } else if ("关于我们".equals(sm.getTitle())) {
                HtmlActivity.start(getActivity(), "http://192.168.0.128:8080/about/");
            }
        }
    }

    /**
     * 显示退出dialog
     */
    private void showLogoutDialog() {
        TitleMsgDialog dialog = new TitleMsgDialog(getActivity(), 1, new ValueCallback<Boolean>() {
            @Override
            public void onCallback(Boolean confirmed) {
                if (confirmed) {
                    // Logout runs only on a true result; cancelling does nothing.
                    logout();
                }
            }
        });
        dialog.show();
        dialog.setMessageText("确定要退出登录吗？");
    }

    /**
     * 注销用户
     */
    private void logout() {
        // The waiting dialog is closed only in the listener's onFinish.
        showWaitingDialog();
        executeRequestWithAll(createLogoutRequest(), new HttpListener() {
            @Override
            public void onSuccess(String result) {
                // 退出到登录界面
                Intent intent = new Intent();
                // The login screen is started and the host activity finished before App.logout
                // clears the session.
                intent.setClass(getActivity(), LoginActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
                App.getInstance().logout();
            }

            @Override
            public void onError(VolleyError error) {
                // On error the session is left as it was and only the error message is shown.
                ToastUtil.showToast(getActivity(), error.getMessage());
            }

            @Override
            public void onFinish() {
                dismissWaitingDialog();
            }
        }, true);
    }

    private HttpRequest createLogoutRequest() {
        String url = "http://shop.example/v2/logout";

        return RequestBuilder.createSignedPostRequest(url, Request.Method.GET);
    }
}
