/*
 * Tracks open activities in a static stack whose last element is the top, plus a separately set
 * current activity. BaseActivity feeds it: each onResume sets the current activity and pushes it,
 * which moves an activity already in the stack to the top, while finish and onDestroy pop it. The
 * two finish methods walk from the top down, finishing and removing each entry. All methods are
 * synchronized on the class, so the pop that BaseActivity.finish makes inside those loops takes
 * the same lock again without blocking.
 */
package com.fenredor.core.app;

import android.app.Activity;

import java.util.Stack;

/**
 * @ClassName: ActivityStack
 * @Description: 此类用于管理Activity， 如获得当前显示Activtiy，获得任务栈中activity引用等
 * 
 */
public class ActivityStack {
    private static final Stack<Activity> activityStack = new Stack<Activity>();
    /**
     * Holds whatever was last passed to setCurrentActivity; popping or finishing activities leaves
     * it unchanged.
     */
    private static Activity currentActivity = null;
    
    /**
     * 打开的页面
     */
    public static synchronized void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * 获取打开的页面
     */
    public static synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * stack 完全退出
     */

    public static synchronized void finishAllActivities() {
        while (activityStack.size() >= 1) {
            Activity curActivity = activityStack.lastElement();
            if (curActivity == null) {
                break;
            }
            curActivity.finish();
            // Removing here as well keeps the loop moving for activities whose finish does not pop
            // themselves; a BaseActivity has already popped itself, so this does nothing.
            activityStack.remove(curActivity);
        }
    }

    /**
     * 将活动移至指定页面的上端 stack，相当于退回功能.清除当前页以上的所有页面
     */
    public static synchronized void finishActivitiesUntil(Class<?> element) {
        if (element != null) {
            while (activityStack.size() >= 1) {
                Activity curActivity = activityStack.lastElement();
                if (curActivity == null) {
                    break;
                }
                // Matches the exact runtime class, not subclasses; if no entry matches, every
                // activity in the stack is finished.
                if (curActivity.getClass().equals(element)) {
                    return;
                }
                curActivity.finish();
                activityStack.remove(curActivity);
            }
        }
    }

    /**
     * stack 入栈
     * 
     * @param activity
     */
    public static synchronized void pushActivity(Activity activity) {
        if (activity != null) {
            // An activity pushed again moves to the top, so order follows the most recent push: A
            // then B, then pushing A again, gives B, A.
            if (activityStack.contains(activity)) {
                activityStack.remove(activity);
            }
            activityStack.add(activity);
        }
    }

    /**
     * stack 出栈
     * 
     * @param activity
     */
    public static synchronized void popActivity(Activity activity) {
        if (activityStack.size() < 1) {
            return;
        }
        if (activity == null) {
            return;
        }

        for (Activity ac : activityStack) {
            if (ac.equals(activity)) {
                activityStack.remove(ac);// 移除后立即退出循环，不会抛出异常
                break;
            }
        }
    }
}
