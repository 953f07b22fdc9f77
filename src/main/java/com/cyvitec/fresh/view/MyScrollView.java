/*
 * Scrolls its content inside a height capped at half the screen height. The host activity is found
 * once, when the view is built, by unwrapping the context. onMeasure then reads the screen height
 * from that activity's window and replaces the height limit passed in. With no activity, or if
 * reading the metrics fails, the view measures as a plain ScrollView.
 */
package com.cyvitec.fresh.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ScrollView;

/**
 * ScrollView whose height is limited to half of the screen height
 */
public class MyScrollView extends ScrollView {

    private Context context;

    private Activity activity;

    public MyScrollView(Context context) {
        super(context);
        init(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        activity = findActivity(this.context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (activity != null) {
            try {
                Window dialogWindow = activity.getWindow();
                DisplayMetrics dm = new DisplayMetrics();
                dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int scrollHeight = dm.heightPixels;
                // AT_MOST lets shorter content stay short. On a screen 1920 pixels high, the view
                // is at most 960 pixels tall, whatever height its parent offered.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(scrollHeight / 2, MeasureSpec.AT_MOST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Walks the chain of wrapped contexts, such as a theme wrapper around an activity, until it
     * reaches an Activity. It returns null on a null context or on one that is not a wrapper.
     */
    private Activity findActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }
}
