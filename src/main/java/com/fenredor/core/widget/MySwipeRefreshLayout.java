/*
 * Swipe-to-refresh layout that stops intercepting a gesture once the finger has moved sideways
 * past a 20-pixel slop, leaving it to the children.
 */
package com.fenredor.core.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {
	float downX = 0, downY = 0, moveX = 0, moveY = 0;
	private int touchSlop = 20;

	public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			this.downX =event.getX();
			this.downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			moveX = event.getX();
			moveY = event.getY();
			// Only horizontal distance counts: down at x=100, then a move to x=125 gives 25 > 20,
			// so false is returned before the base class sees the move.
			if(Math.abs(downX - moveX) > touchSlop){//预判为横向滑动
				return false;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

}
