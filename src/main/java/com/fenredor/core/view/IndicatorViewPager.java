/*
 * Extends AutoScrollViewPager so that it draws its own dot indicator on top of the pages after
 * they are drawn. The dot images, the 6dp spacing and a transparent strip paint are set up once in
 * the constructor, and setDotsBackgroundColor can later change the strip colour. The number of
 * dots follows the adapter's count on every draw.
 */
package com.fenredor.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.cyvitec.fresh.R;

/**
 * 带圆点指示器的自动轮播ViewPager<br>
 * The pager draws the dots itself, over the bottom of its pages: one dot per page, the current
 * page's dot highlighted, on a strip filled with the dots background colour (transparent until
 * set). So a layout holds just this one view.
 */
public class IndicatorViewPager extends AutoScrollViewPager {

	private Drawable currentDot;
	/**
	 * Both dots are sized by dotSize, which is taken from currentDot.
	 */
	private Drawable normalDot;
	private Paint dotsBackgroundPaint;
	private int dotSize;
	private int dotSpace;

	public IndicatorViewPager(Context context) {
		super(context);
		this.initIndicator();
	}

	public IndicatorViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initIndicator();
	}

	private void initIndicator() {
		currentDot = getResources().getDrawable(R.drawable.lonn_dot_gray_current);
		normalDot = getResources().getDrawable(R.drawable.lonn_dot_gray_normal);
		float density = getResources().getDisplayMetrics().density;
		// The dot image's own size, or 8dp when it has none.
		dotSize = currentDot.getIntrinsicWidth() > 0 ? currentDot.getIntrinsicWidth() : (int) (8 * density);
		// The gap between dots, also used as the strip's padding above and below them.
		dotSpace = (int) (6 * density);
		dotsBackgroundPaint = new Paint();
		dotsBackgroundPaint.setColor(Color.TRANSPARENT);
	}

	/**
	 * 开始自动轮播
	 * 
	 * @param interval 轮播间隔(毫秒)
	 */
	public void startAutoScroll(long interval) {
		// Only forwards the interval to the parent class's setInterval.
		setInterval(interval);
	}

	/**
	 * 设置圆点背景条颜色
	 * 
	 * @param color 颜色值，如 #554C4C4C
	 */
	public void setDotsBackgroundColor(String color) {
		// Color.parseColor throws IllegalArgumentException for text it does not know; invalidate
		// redraws the strip right away.
		dotsBackgroundPaint.setColor(Color.parseColor(color));
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Pages are drawn first so the strip and dots lie on top of them.
		super.dispatchDraw(canvas);
		// With no adapter or no pages nothing is drawn.
		int count = getAdapter() == null ? 0 : getAdapter().getCount();
		if (count <= 0) {
			return;
		}
		// The canvas scrolls with the pages; starting at getScrollX keeps the dots in place.
		int left = getScrollX();
		int bottom = getHeight();
		// The strip is dotSize plus 2 dotSpace tall, across the full width at the bottom.
		canvas.drawRect(left, bottom - dotSize - 2 * dotSpace, left + getWidth(), bottom, dotsBackgroundPaint);
		// Centres the row: width 1080, 3 dots of 24 and gaps of 18 take 108, so the first dot
		// starts at 486 past left.
		int x = left + (getWidth() - count * dotSize - (count - 1) * dotSpace) / 2;
		// Leaves one dotSpace between the dots and the bottom edge.
		int y = bottom - dotSpace - dotSize;
		for (int i = 0; i < count; i++) {
			Drawable dot = i == getCurrentItem() ? currentDot : normalDot;
			dot.setBounds(x, y, x + dotSize, y + dotSize);
			dot.draw(canvas);
			x += dotSize + dotSpace;
		}
	}
}
