package com.fenredor.core.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyvitec.fresh.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Pager that advances one page every interval and wraps from the last page back to the first.
 * Touching it pauses the scrolling and lifting the finger resumes it, unless it was stopped.
 */
public class AutoScrollViewPager extends ViewPager {
	
	public AutoScrollViewPager(Context context) {
		super(context);
		this.initialize();
	}
	
	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize();
	}
	
	private boolean running;
	private Timer timer;
	/**
	 * Static, so a new interval applies to every instance the next time it schedules.
	 */
	private static long interval = 3000;
	private void initialize() {
		this.running = false;
	}
	
	public void setInterval(long interval) {
		AutoScrollViewPager.interval = interval;
		this.startAutoScroll();
	}
	
	public void startAutoScroll() {
		// An empty adapter shows a placeholder background and starts no timer.
		if(this.getAdapter().getCount() <= 0) {
			this.setBackgroundResource(R.drawable.pic_default);
		} else {
			// A timer already running is stopped first, so there is only ever one page turn task.
			this.stopAutoScroll();
			this.running = true;
			timer = new Timer();
			// Both the first delay and the period are interval, so the first page turn happens one
			// interval after starting.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer thread must not touch views, so the task only posts a message and
					// the handler moves the page.
					handler.sendEmptyMessage(0);
				}
			}, interval, interval);
		}
	}
	
	public void stopAutoScroll() {
		this.running = false;
		if(timer != null) {
			timer.cancel();
			timer.purge();
			// A cancelled Timer cannot schedule again, so it is dropped and the next start creates
			// a new one.
			timer = null;
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int count = getAdapter().getCount();
			int currentItem = getCurrentItem();
			// Wraps around: with count 5, item 4 goes to 0.
			int nextItem = currentItem + 1 >= count ? 0 : currentItem + 1;
			setCurrentItem(nextItem);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Pausing and resuming only happen while auto scroll is started and not stopped.
		if(running) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					stopAutoScroll();
					// A touch only pauses: lifting the finger resumes.
					this.running = true;
					break;
				case MotionEvent.ACTION_UP:
					startAutoScroll();
					break;
				default:
					break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
