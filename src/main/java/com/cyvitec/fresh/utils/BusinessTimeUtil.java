package com.cyvitec.fresh.utils;

import android.text.TextUtils;

import com.fenredor.core.utils.DateUtil;
import com.cyvitec.fresh.App;
import com.cyvitec.fresh.activity.MainActivity;
import com.cyvitec.fresh.bean.User;

/**
 * 营业时间判断
 */
public class BusinessTimeUtil {

    /**
     * Returns false when no user is cached. Otherwise it checks the user's beginTime and endTime,
     * in HH:mm form, with DateUtil.isInTimeRange.
     */
    public static boolean isBusinessTime() {
        boolean isBusiness = false;
        User mUser = App.getInstance().getUserManager().getUser();
        if (mUser != null) {
            isBusiness = DateUtil.isInTimeRange(mUser.getBeginTime(), mUser.getEndTime(), DateUtil.DateStyle.HH_MM);
        }
        return isBusiness;
    }

    /**
     * 判断是否正在修改已有订单
     *
     * @return false 新下单；true 正在修改订单
     */
    public static boolean isEditingOrder() {
        // An order counts as being edited only when MainActivity's static editOrderId is
        // non-empty; null and "" both count as a new order.
        if (TextUtils.isEmpty(MainActivity.editOrderId)) {
            return false;
        } else {
            return true;
        }
    }

}
