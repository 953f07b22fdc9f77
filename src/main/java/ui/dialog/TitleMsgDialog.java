/*
 * Confirm-style dialog with an optional title, an optional message and one or two buttons,
 * reporting the user's choice through a ValueCallback<Boolean>. Its views exist only after
 * onCreate, which runs on the first show(). That call inflates the layout, hides the title and
 * message areas, sizes the window to 90% of the screen width and sets button visibility from the
 * dialog type. The text setters must therefore be called after show(), and an empty text hides its
 * area again. A click reports false for the left button and true for the right, then dismisses
 * only when dismissMode is 0.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.R;

/**
 * 对话框，适用于只有标题和消息体组成的对话框
 */
public class TitleMsgDialog extends Dialog implements View.OnClickListener {
	/**
	 * 1 shows both buttons and the divider, 2 shows only the right button; any other value keeps
	 * the visibility set in the layout.
	 */
	private int dialogType;// 对话框类型：确认-取消对话框
	/**
	 * 0 dismisses after a button click; any other value leaves dismissal to the caller.
	 */
	private int dismissMode;
	private LinearLayout topLayout;// 容纳标题的上半部分
	private ScrollView middleScroll;// 容纳内容的中部分
	private TextView titleView;
	private TextView msgView;
	private Button leftButton;
	private Button rightButton;
	private ImageView dividerImage;

	private int screenWidth;
	private int screenHeight;

	private ValueCallback<Boolean> resultCallback = null;

	/**
	 * 显示一个确定、取消类型的对话框
	 * 
	 * @param context
	 *            上下文
	 * @param type
	 *            对话框类型
	 * @param resultCallback
	 *            结果回调接口
	 */
	public TitleMsgDialog(Context context, int type,
			ValueCallback<Boolean> resultCallback) {
		super(context, R.style.dialog);
		this.dialogType = type;
		this.resultCallback = resultCallback;
		this.dismissMode = 0;
	}

	/**
	 * 显示一个确定、取消类型的对话框
	 * 
	 * @param context
	 *            上下文
	 * @param type
	 *            对话框类型
	 * @param resultCallback
	 *            结果回调接口
	 * @param dismissMode
	 *            关闭对话框模式，0-自动消失，1-由外界调用移除
	 */
	public TitleMsgDialog(Context context, int type,
			ValueCallback<Boolean> resultCallback, int dismissMode) {
		super(context, R.style.dialog);
		this.dialogType = type;
		this.resultCallback = resultCallback;
		this.dismissMode = dismissMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lonn_dialog_titlemsg);

		findViews();
		setupWindowSize();
		updateButtons();
		bindListeners();
	}

	private void setupWindowSize() {
		Window dialogWindow = this.getWindow();
		DisplayMetrics d = new DisplayMetrics();
		dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(d);

		this.screenHeight = d.heightPixels;
		this.screenWidth = d.widthPixels;

		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// A display 1080 pixels wide gives a dialog width of (int)(1080 × 0.9) = 972.
		p.width = (int) (screenWidth * 0.9);
		dialogWindow.setAttributes(p);
	}

	private void findViews() {
		this.topLayout = (LinearLayout) this
				.findViewById(R.id.lonn_dialog_titlemsg_ll_top);
		// The title and message areas start hidden and are shown only once a non-empty text is
		// set.
		topLayout.setVisibility(View.GONE);

		middleScroll = (ScrollView) findViewById(R.id.lonn_dialog_titlemsg_sv_middle);
		middleScroll.setVisibility(View.GONE);

		this.titleView = (TextView) this
				.findViewById(R.id.lonn_dialog_titlemsg_tv_title);
		this.msgView = (TextView) this
				.findViewById(R.id.lonn_dialog_titlemsg_tv_msg);

		this.leftButton = (Button) this
				.findViewById(R.id.lonn_dialog_titlemsg_bt_left);
		this.rightButton = (Button) this
				.findViewById(R.id.lonn_dialog_titlemsg_bt_right);

		this.dividerImage = (ImageView) this
				.findViewById(R.id.lonn_dialog_titlemsg_iv_line);
	}

	private void updateButtons() {
		switch (dialogType) {
		case 1:// 两个按钮对话框
			this.leftButton.setVisibility(View.VISIBLE);
			this.rightButton.setVisibility(View.VISIBLE);
			this.dividerImage.setVisibility(View.VISIBLE);
			break;
		case 2:// 一个按钮对话框
			this.leftButton.setVisibility(View.GONE);
			this.dividerImage.setVisibility(View.GONE);
			this.rightButton.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void bindListeners() {
		this.leftButton.setOnClickListener(this);
		this.rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lonn_dialog_titlemsg_bt_left:
			// The callback runs before dismissal, so it can still read or change the dialog.
			notifyResult(false);
			if (dismissMode == 0) {
				this.dismiss();
			}
			break;
		case R.id.lonn_dialog_titlemsg_bt_right:
			notifyResult(true);
			if (dismissMode == 0) {
				this.dismiss();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 将结果通知给父窗体
	 */
	private void notifyResult(boolean isOK) {
		if (resultCallback != null) {
			resultCallback.onCallback(isOK);
		}
	}

	/**
	 * 设置题目文字
	 */
	public void setTitleText(String title) {
		// Before onCreate, topLayout is null and this call throws NullPointerException.
		if (TextUtils.isEmpty(title)) {
			topLayout.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
			topLayout.setVisibility(View.VISIBLE);
		}
	}
    /**
     * 设置题目文字
	 * @param resId 文本ID.
     */
	@Override
	public void setTitle(int resId) {
		// Overrides Dialog.setTitle to fill the custom header instead of the window title; an
		// unknown resId throws Resources.NotFoundException.
		String title = getContext().getResources()
				.getString(resId);
		if (TextUtils.isEmpty(title)) {
			topLayout.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
			topLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置消息体文字
	 */
	public void setMessageText(String msg) {
		if (TextUtils.isEmpty(msg)) {
			middleScroll.setVisibility(View.GONE);
		} else {
			msgView.setText(msg);
			middleScroll.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 设置消息体文字
	 * 
	 * @param resId
	 *            该文本对应的资源ID
	 */
	public void setMessageRes(int resId) {
		String msg = getContext().getResources()
				.getString(resId);
		if (TextUtils.isEmpty(msg)) {
			middleScroll.setVisibility(View.GONE);
		} else {
			msgView.setText(msg);
			middleScroll.setVisibility(View.VISIBLE);
		}
	}
	
	public void setRightText(String rightText) {
		// An empty text hides the right button, which leaves a type 2 dialog with no visible
		// button.
		if (TextUtils.isEmpty(rightText)) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setText(rightText);
			rightButton.setVisibility(View.VISIBLE);
		}
	}

}
