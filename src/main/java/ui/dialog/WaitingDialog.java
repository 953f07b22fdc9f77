/*
 * Non-cancelable progress dialog that replaces ProgressDialog's content with its own layout.
 * onCreate inflates the layout, applies any message kept from before show() and starts the
 * spinner's frame animation.
 */
package ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitec.fresh.R;

/**
 * 等待对话框<br>
 */
public class WaitingDialog extends ProgressDialog {

	private TextView messageView;
	private ImageView spinnerView;
	private CharSequence message;

	public WaitingDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lonn_dialog_waiting);
		bindViews();
		setupDialog();
	}

	private void bindViews() {
		this.messageView = (TextView) findViewById(R.id.lonn_dialog_waiting_tv_loading);
		this.spinnerView = (ImageView) this
				.findViewById(R.id.lonn_dialog_waiting_iv_loading);
		if (message != null) {
			this.messageView.setText(message);
		}
	}

	private void setupDialog() {
		startAnimation();
		// With cancelling disabled, the back key does not close the dialog; only dismiss() does.
		this.setCancelable(false);
	}

	private void startAnimation() {
		// The spinner's background must be an AnimationDrawable, otherwise this cast throws
		// ClassCastException.
		AnimationDrawable animationDrawable = (AnimationDrawable) this.spinnerView
				.getBackground();
		animationDrawable.start();
	}

	@Override
	public void setMessage(CharSequence msg) {
		// messageView is bound in onCreate: a message set before show() is kept until then. The
		// message held by ProgressDialog itself is never set.
		this.message = msg;
		if (this.messageView != null) {
			this.messageView.setText(msg);
		}
	}

}
