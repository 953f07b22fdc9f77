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
     * 判断是否已经设置了地址
     *
     * @return false 未设置地址；true 已经设置地址
     */
    public static boolean isLocationSet() {
        // A location counts as set only when MainActivity's static cartFilterKey is non-empty;
        // null and "" both count as unset.
        String cartFilterKey = MainActivity.cartFilterKey;
        if (TextUtils.isEmpty(cartFilterKey)) {
            return false;
        } else {
            return true;
        }
    }

}
