/*
 * Builds a title bar with a centred title, a left slot and two right slots, all set up from the
 * XML attributes read in the two-argument constructor. Inflation binds the layouts, creates a view
 * for each slot from its type code, then applies the visibility mode. The other constructors skip
 * the attributes, so every code stays 0: each slot gets an ImageView and both side layouts are
 * hidden. Setters then change the title and the slot views, and one listener can serve all three
 * slots, told apart by the ids the getters return.
 */
package com.fenredor.core.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitec.fresh.R;

/**
 * 通用标题栏
 */
@SuppressLint("NewApi")
public class TitleView extends LinearLayout {
	
	private LinearLayout leftLayout;
	private LinearLayout rightLayout;
	private TextView titleText;
	private LinearLayout middleLayout;
	
	private View leftView;
	private View rightFirstView;
	private View rightSecondView;
	
	private int visibilityMode;
	private int leftViewType;
	private int rightFirstViewType;
	private int rightSecondViewType;
	private int leftBackgroundResId;
	private int rightFirstBackgroundResId;
	private int rightSecondBackgroundResId;
	
	public TitleView(Context context) {
		super(context);
		inflateLayout();
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes must be read before inflateLayout, because the buttons and the visibility are
		// built from them.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TitleView);
		visibilityMode = array.getInt(R.styleable.TitleView_lonnTVTheme, 0);
		leftViewType = array.getInt(R.styleable.TitleView_lonnTVLeftType, 0);
		rightFirstViewType = array.getInt(R.styleable.TitleView_lonnTVRightType, 0);
		rightSecondViewType = array.getInt(R.styleable.TitleView_lonnTVRightType2, 0);
		leftBackgroundResId = array.getResourceId(R.styleable.TitleView_lonnTVLeftBackground, 0);
		rightFirstBackgroundResId = array.getResourceId(R.styleable.TitleView_lonnTVRightBackground, 0);
		rightSecondBackgroundResId = array.getResourceId(R.styleable.TitleView_lonnTVRightBackground2, 0);
		array.recycle();
		inflateLayout();
	}
	
	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout();
	}
	
	/**
	 * Runs from every constructor, so the slot fields must already hold their attribute values
	 * when it is called.
	 */
	private void inflateLayout() {
		inflate(getContext(), R.layout.lonn_view_title, this);
		// Before the view is attached, walking up the parents ends at this view, so the lookups
		// search the children just inflated into it.
		bindViews(getRootView());
	}
	
	private void bindViews(View view) {
		leftLayout = (LinearLayout) view.findViewById(R.id.lonn_view_title_layout_left);
		middleLayout = (LinearLayout) view.findViewById(R.id.lonn_view_title_layout_middle);
		rightLayout = (LinearLayout) view.findViewById(R.id.lonn_view_title_layout_right);
		titleText = (TextView) view.findViewById(R.id.lonn_view_title_tv_title);
		// Buttons are created before visibility is applied, since both only touch the side layouts
		// bound just above.
		createButtons();
		applyVisibility(this.visibilityMode);
	}
	
	/**
	 * INVISIBLE keeps the space of a hidden side, so the title stays where it is. Mode 0 hides
	 * both sides, 1 shows only the left, and 2 and 3 show both. Any other value leaves the layouts
	 * as inflated.
	 */
	private void applyVisibility(final int flag) {
		switch (flag) {
			case 0:
				leftLayout.setVisibility(View.INVISIBLE);
				rightLayout.setVisibility(View.INVISIBLE);
				break;
			case 1:
				leftLayout.setVisibility(View.VISIBLE);
				rightLayout.setVisibility(View.INVISIBLE);
				break;	
			case 2:
				leftLayout.setVisibility(View.VISIBLE);
				rightLayout.setVisibility(View.VISIBLE);
				break;
			case 3:
				leftLayout.setVisibility(View.VISIBLE);
				rightLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * A slot whose type gives no view is skipped entirely, so it gets no id, no background and no
	 * listener. A background id of 0 means the attribute was absent and the view keeps its
	 * default.
	 */
	private void createButtons() {
		leftView = createView(leftViewType, getContext());
		rightFirstView = createView(rightFirstViewType, getContext());
		rightSecondView = createView(rightSecondViewType, getContext());
		if(leftView != null) {
			leftView.setId(R.id.lonn_titleView_left_id);
			leftLayout.addView(leftView);
			if(leftBackgroundResId != 0) {
				leftView.setBackgroundResource(leftBackgroundResId);
			}
		}
		// The second right view is added before the first, so within the right layout it comes
		// first. The 10-pixel right margin spaces it from the first view.
		if(rightSecondView != null) {
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.rightMargin = 10;
			rightSecondView.setId(R.id.lonn_titleView_right_second_id);
			rightLayout.addView(rightSecondView, lp);
			if(rightSecondBackgroundResId != 0) {
				rightSecondView.setBackgroundResource(rightSecondBackgroundResId);
			}
		}
		if(rightFirstView != null) {
			rightFirstView.setId(R.id.lonn_titleView_right_first_id);
			rightLayout.addView(rightFirstView);
			if(rightFirstBackgroundResId != 0) {
				rightFirstView.setBackgroundResource(rightFirstBackgroundResId);
			}
		}
	}
	
	/**
	 * Codes 0, 1 and 2 give an ImageView, a Button and a TextView styled at 14 size, black and
	 * centred. Any other code returns null. Button extends TextView, so the text setters below
	 * work for codes 1 and 2.
	 */
	private View createView(int type, Context context) {
		View result = null;
		switch (type) {
			case 0:
				result = new ImageView(context);
				break;
			case 1:
				result = new Button(context);
				break;
			case 2:
				result = new TextView(context);
				((TextView)result).setTextSize(14);
				((TextView)result).setTextColor(Color.BLACK);
				((TextView)result).setGravity(Gravity.CENTER);
				break;
			default:
				break;
		}
		return result;
	}
	
	public void setTitle(String title) {
		this.titleText.setText(title);
	}
	
	public void setTitle(int resid) {
		this.titleText.setText(resid);
	}
	
	public void setTitleTextSize(float textSize) {
		this.titleText.setTextSize(textSize);
	}
	
	public void setTitleTextColor(int textColor) {
		this.titleText.setTextColor(textColor);
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
	}
	
	public void setLeftHidden(boolean flag) {
		if(flag) {
			this.leftLayout.setVisibility(View.INVISIBLE);
		} else {
			this.leftLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void setRightHidden(boolean flag) {
		if(flag) {
			this.rightLayout.setVisibility(View.INVISIBLE);
		} else {
			this.rightLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * ImageView slots have no text, so the call is ignored for them.
	 */
	public void setLeftText(CharSequence text) {
		if(!(leftView instanceof ImageView)) {
			((TextView) leftView).setText(text);
		}
	}
	
	public void setLeftBackgroundResource(int resId) {
		leftView.setBackgroundResource(resId);
	}
	
	public void setRightFirstButtonText(CharSequence text) {
		if(!(rightFirstView instanceof ImageView)) {
			((TextView) rightFirstView).setText(text);
		}
	}
	
	public void setRightFirstBackgroundResource(int resId) {
		rightFirstView.setBackgroundResource(resId);
	}
	
	public void setRightFirstTextSize(float textSize) {
		if(!(rightFirstView instanceof ImageView)) {
			((TextView) rightFirstView).setTextSize(textSize);
		}
	}
	
	public void setRightFirstTextColor(int textColor) {
		if(!(rightFirstView instanceof ImageView)) {
			((TextView) rightFirstView).setTextColor(textColor);
		}
	}
	
	public void setRightSecondButtonText(CharSequence text) {
		if(!(rightSecondView instanceof ImageView)) {
			((TextView) rightSecondView).setText(text);
		}
	}
	
	public void setRightSecondBackgroundResource(int resId) {
		rightSecondView.setBackgroundResource(resId);
	}
	
	public void setRightSecondTextSize(float textSize) {
		if(!(rightSecondView instanceof ImageView)) {
			((TextView) rightSecondView).setTextSize(textSize);
		}
	}
	
	public void setRightSecondTextColor(int textColor) {
		if(!(rightSecondView instanceof ImageView)) {
			((TextView) rightSecondView).setTextColor(textColor);
		}
	}

	/**
	 * Returns 0 when the left slot has no view, for example when its type code was 3.
	 */
	public int getLeftId() {
		int id = 0;
		if(leftView != null) {
			id = leftView.getId();
		}
		return id;
	}
	
	public int getRightFirstId() {
		int id = 0;
		if(rightFirstView != null) {
			id = rightFirstView.getId();
		}
		return id;
	}
	
	public int getRightSecondId() {
		int id = 0;
		if(rightSecondView != null) {
			id = rightSecondView.getId();
		}
		return id;
	}

	/**
	 * The same listener goes to every slot that has a view; compare the clicked view's id with
	 * getLeftId, getRightFirstId or getRightSecondId to tell which one fired.
	 */
	public void setButtonsClickListener(OnClickListener listener) {
		if(this.leftView != null) {
			leftView.setOnClickListener(listener);
		}
		if(this.rightFirstView != null) {
			rightFirstView.setOnClickListener(listener);
		}
		if(this.rightSecondView != null) {
			rightSecondView.setOnClickListener(listener);
		}
	}
}
