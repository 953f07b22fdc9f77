/*
 * Shows a dialog with a title, a text field and up to two buttons, and hands the trimmed text to a
 * ValueCallback when the right button is pressed. onCreate sizes the window, binds the views, sets
 * button visibility from the constructor's type and then attaches click handling, in that order,
 * since each later step uses views bound earlier. The title setters also touch a bound view, so
 * they work only once onCreate has run, for example after show().
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.R;

public class InputAlertDialog extends Dialog implements View.OnClickListener {
	private int type;
	private int screenWidth;
	private int screenHeight;


	private Button leftButton;
	private Button rightButton;
	private ImageView dividerLine;
	private TextView titleView;
	private EditText messageEdit;

	/**
	 * Null is allowed; then the right button only closes the dialog.
	 */
	private ValueCallback<String> callback = null;

	public InputAlertDialog(Context context, int type, ValueCallback<String> cb) {
		super(context, R.style.dialog);
		this.type = type;
		callback = cb;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_input_alert);
		setWindowSize();
		bindViews();
		updateButtons();
		bindListeners();
	}

	private void setWindowSize() {
		Window dialogWindow = getWindow();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		dialogWindow.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;

		// Sizes the window to 90% of screen width and 35% of its height, e.g. a 1080x1920 screen
		// gives 972x672.
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.height = (int) (screenHeight * 0.35);
		p.width = (int) (screenWidth * 0.9);

		dialogWindow.setAttributes(p);
	}

	private void bindViews() {
		titleView = (TextView) findViewById(R.id.dialog_input_alert_tv_title);
		messageEdit = (EditText) findViewById(R.id.dialog_input_alert_et_msg);
		leftButton = (Button) findViewById(R.id.dialog_input_alert_bt_left);
		rightButton = (Button) findViewById(R.id.dialog_input_alert_bt_right);
		dividerLine = (ImageView) findViewById(R.id.dialog_input_alert_iv_line);

	}

	private void updateButtons() {
		// Type 1 shows both buttons and the divider between them; type 2 hides the left button and
		// the divider so only the right one remains; any other value keeps the visibility set in
		// the layout.
		switch (type) {
		case 1:
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			dividerLine.setVisibility(View.VISIBLE);
			break;
		case 2:
			leftButton.setVisibility(View.GONE);
			dividerLine.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void bindListeners() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left button closes without calling back; the right one reports the text, which may
		// be empty, before closing.
		case R.id.dialog_input_alert_bt_left:
			dismiss();
			break;
		case R.id.dialog_input_alert_bt_right:
			notifyResult(messageEdit.getText().toString().trim());
			dismiss();
			break;
		default:
			break;
		}

	}

	private void notifyResult( String result) {
		if (callback != null) {
			callback.onCallback( result);
		}
	}
	
	/**
	 * Empty or null text hides the title view rather than showing a blank line.
	 */
	public void setTitleText(String s_title){
		if (TextUtils.isEmpty(s_title)) {
			titleView.setVisibility(View.GONE);
		}else{
			titleView.setText(s_title);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces Dialog's own title handling: the resource string goes into the layout's title view,
	 * and an empty string hides that view.
	 */
	@Override
	public void setTitle(int resid) {
		String s = getContext().getResources().getString(resid);
		if (TextUtils.isEmpty(s)) {
			titleView.setVisibility(View.GONE);
		}else{
			titleView.setText(s);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	
	
}
