/*
 * Checks the server for a newer app build as soon as the service is created, and stops itself when
 * the request finishes. The request carries the installed version code. The JSON reply is parsed
 * into a Version and compared with that code. A newer build opens TransparentActivity with the
 * Version as an extra. Otherwise, and on a request error, LaunchActivity gets a broadcast saying
 * whether the check succeeded. Nothing binds to it: onBind returns null.
 */
package com.cyvitec.fresh.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fenredor.core.bean.Version;
import com.fenredor.core.utils.DeviceUtil;
import com.fenredor.core.utils.ToastUtil;
import com.cyvitec.fresh.R;
import com.cyvitec.fresh.activity.LaunchActivity;
import com.cyvitec.fresh.activity.TransparentActivity;
import com.cyvitec.fresh.utils.ObjectMapperHelper;

import net.HttpListener;
import net.HttpRequest;
import net.HttpSender;
import net.RequestBuilder;

/**
 * 开启app之后，在后台检测更新
 */
public class UpdateService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // 开始检测更新
        checkUpdate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void handleVersion(Version version) {
        // Example: server code 12 against installed 11 opens the update screen. 11 against 11, or
        // a null reply, reports true to the launch page.
        if (version != null && version.getVersionCode() > DeviceUtil.getVersionCode(getApplicationContext())) {
            // 服务器版本更新，则需要打开更新弹框的工作
            openUpdateActivity(version);
        } else {
            // 已是最新版本，通知启动页
            LaunchActivity.sendUpdateBroadcast(getApplicationContext(), true);
        }
    }

    // 打开更新activity
    private void openUpdateActivity(Version version) {
        if (version != null) {
            Intent intent = new Intent();
            // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK because
            // there is no calling activity task to join.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(getApplicationContext(), TransparentActivity.class);
            intent.putExtra("bean_version", version);
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * 检测更新
     */
    private void checkUpdate() {
        HttpRequest request = buildVersionRequest();
        sendRequest(request, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    Version version = ObjectMapperHelper.getMapper().readValue(result, Version.class);
                    handleVersion(version);
                } catch (Exception e) {
                    // When the reply does not parse, the exception is only printed, so neither
                    // handleVersion nor the failure broadcast runs.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // 告诉splash界面，更新返回失败了
                LaunchActivity.sendUpdateBroadcast(getApplicationContext(), false);
            }

            @Override
            public void onFinish() {
                // The service stops itself after every path that reaches onFinish, including the
                // offline path in sendRequest.
                UpdateService.this.stopSelf();
            }
        }, false);
    }

    private HttpRequest buildVersionRequest() {
        HttpRequest hr = RequestBuilder.createPostRequest("http://shop.example/v2/version/update", Request.Method.POST);
        hr.addParameter("appType", "1");
        hr.addParameter("appCode", "10001");
        hr.addParameter("clientVersionNo", "" + DeviceUtil.getVersionCode(getApplicationContext()));
        return hr;
    }

    /**
     * 执行请求，无网络时提示并直接结束
     */
    public void sendRequest(HttpRequest request, HttpListener listener, boolean needAll) {
        // When offline, the listener gets only onFinish, not onError, so the service stops without
        // sending the failure broadcast.
        if (DeviceUtil.isNetworkAvailable(this)) {
            HttpSender httpSender = new HttpSender(this);
            httpSender.sendRequest(request, listener, needAll);
        } else {
            ToastUtil.showToastRes(this, R.string.common_network_break);
            // 网络不给力时，直接退出请求资格
            if (listener != null) {
                listener.onFinish();
            }
        }
    }
}
