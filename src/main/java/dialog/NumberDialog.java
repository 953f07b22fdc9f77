/*
 * Shows a numeric entry dialog whose minus and plus buttons move the value by step, floored at
 * zero and capped at maxValue, and passes a confirmed, step-rounded value to a ValueCallback.
 * Instances come only from the Builder, whose defaults are a start value of 0, maximum 99999, step
 * 1 and whole-number entry. onCreate sizes the window, binds views, writes the start value and
 * schedules the soft keyboard, and only then attaches the click handlers and the TextWatcher. The
 * watcher rewrites typed text as it changes, while the buttons and confirm parse the field back.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fenredor.core.utils.NumberUtils;
import com.fenredor.core.utils.ValueCallback;
import com.cyvitec.fresh.R;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class NumberDialog extends Dialog implements View.OnClickListener {

	private int screenWidth;
	private int screenHeight;

	private ImageButton minusButton;
	private ImageButton plusButton;
	private Button cancelButton;
	private Button confirmButton;
	private EditText numberEdit;

	private final Context context;
	private final double oldValue;
	private final double maxValue;
	private final double step;
	
	private final ValueCallback<Double> callback;

	/**
	 * 2 allows decimal entry; every other value restricts the field to whole numbers.
	 */
	private final int inputType;

	private NumberDialog(Context context, ValueCallback<Double> cb,
			double oldValue, double maxValue, int inputType, double step) {
		super(context, R.style.dialog);
		this.context = context;
		this.callback = cb;
		this.oldValue = oldValue;
		this.maxValue = maxValue;
		this.step = step;
		this.inputType = inputType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_number);
		setWindowSize();
		bindViews();
		bindListeners();
	}

	private void setWindowSize() {
		Window dialogWindow = getWindow();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		dialogWindow.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;

		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// Takes 80% of screen width and 35% of its height, e.g. a 1080x1920 screen gives 864x672.
		p.height = (int) (screenHeight * 0.35);
		p.width = (int) (screenWidth * 0.8);

		dialogWindow.setAttributes(p);
	}

	private void bindViews() {
		minusButton = (ImageButton) findViewById(R.id.dialog_number_ib_minus);
		plusButton = (ImageButton) findViewById(R.id.dialog_number_ib_plus);
		cancelButton = (Button) findViewById(R.id.dialog_number_bt_cancel);
		confirmButton = (Button) findViewById(R.id.dialog_number_bt_confirm);
		numberEdit = (EditText) findViewById(R.id.dialog_number_et_num);
		switch (inputType) {
		case 2:// 可输入小数的数字
			numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		default:// 只能输入整数
			numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		}

		// Runs before bindListeners adds the TextWatcher, so the start value is written without
		// passing through its filtering.
		setValue(oldValue);
		numberEdit.selectAll();
		showKeyboard();
	}

	private void bindListeners() {
		minusButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		numberEdit.addTextChangedListener(textWatcher);
	}

	/**
	 * Each setText call below replaces the field's content, which fires this watcher again on the
	 * new text, so the rules apply in turn: "." becomes "0.", "1.234" becomes "1.23", "05" becomes
	 * "5" while "0.5" stays, and anything above 99999 becomes "99999" whatever maxValue is.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String s_num = s.toString().trim();
			// 只输入小数点时前面补0
			if(s_num.equals(".")){  
				s_num="0"+s_num;  
				setText(s_num);  
			}  
			// 小数点后最多保留两位
			if(s_num.contains(".")){  
				if(s_num.length()-1-s_num.indexOf(".")>2){  
					s_num = s_num.substring(0,s_num.indexOf(".")+3);  
					
					setText(s_num);  
				}  
			} 
			// 第一位是0且后面不是小数点时去掉0
			if(s_num.startsWith("0")&&s_num.length()>1&&!".".equals(s_num.substring(1, 2))){  
				s_num = s_num.substring(1);
				
				setText(s_num);  
			}  
			if (!TextUtils.isEmpty(s_num)) {
				try {
					if (Double.parseDouble(s_num) > 99999.0) {
						setText("99999");
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			
			
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_number_ib_minus:
			decrement();
			break;
		case R.id.dialog_number_ib_plus:
			increment();
			break;
		case R.id.dialog_number_bt_cancel:
			dismiss();
			break;
		case R.id.dialog_number_bt_confirm:
			confirm();
			break;
		default:
			break;
		}
	}

	/**
	 * Empty text does nothing, and a value of zero or less returns without calling back or
	 * dismissing, so the dialog stays open; otherwise the value is rounded to the step, reported
	 * and the dialog closed.
	 */
	private void confirm() {
		String s_num = numberEdit.getText().toString().trim();
		
		if (!TextUtils.isEmpty(s_num)) {
			double num = Double.parseDouble(s_num);
			
			if (num <= 0) {
				return;
			}
			num = roundToStep(num);
			if (callback != null) {
				callback.onCallback( num);
			}
			dismiss();
		}
	}

	/**
	 * At or above maxValue the result is the largest multiple of step within it. Below that, any
	 * remainder rounds up to the next multiple. For example, with step 0.5 and max 10, 2.3 becomes
	 * 2.5 and 12 becomes 10. A remainder under 0.005 counts as exact. Quotient and remainder are
	 * taken in decimal, so with step 0.1, 1.5 stays 1.5.
	 */
	private double roundToStep(double num) {
		int maxMultiple = BigDecimal.valueOf(maxValue).divideToIntegralValue(BigDecimal.valueOf(step)).intValue();
		double newNum = 0;
		
		// Truncated quotient, e.g. 2.3 / 0.5 gives 4, so the base is 4 * 0.5 = 2.0 before any
		// round-up.
		int multiple = BigDecimal.valueOf(num).divideToIntegralValue(BigDecimal.valueOf(step)).intValue();
		if (num >= maxValue) {
			newNum = NumberUtils.multiply(step, maxMultiple);
		}else{
			double val = BigDecimal.valueOf(num).remainder(BigDecimal.valueOf(step)).doubleValue();
			BigDecimal bd = new BigDecimal(val);
			val = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (val != 0) {
				newNum = NumberUtils.multiply(step,multiple) + step;
			}else{
				newNum = NumberUtils.multiply(step, multiple);
			}
		}
		
		// Whichever branch ran, the result is rounded half up to two decimal places.
		BigDecimal bd = new BigDecimal(newNum);
		newNum = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		return newNum;
	}

	private void decrement() {
		double num = readValue();

		// Never goes below zero: with step 1, a value of 0.5 or 1 drops to 0 rather than to -0.5.
		if (num - step <= 0) {
			num = 0;
		} else {
			num = num - step;
		}
		setValue(num);
	}

	private void increment() {
		double num = readValue();

		double next = num + step;

		// A negative field value resets to 0; otherwise a step that would reach or pass maxValue
		// snaps to the largest multiple of step within it, e.g. step 0.5, max 10, value 9.8 gives
		// 20 * 0.5 = 10.
		if (num < 0) {
			num = 0;
		} else if (next >= maxValue) {
			int multiple = BigDecimal.valueOf(maxValue).divideToIntegralValue(BigDecimal.valueOf(step)).intValue();
			num = multiple * step;
		} else {
			num = num + step;
		}

		setValue(num);
	}

	private void setValue(double value) {
		switch (inputType) {
		case 2:// 可输入小数的数字
			// Decimal mode writes the double's own text, so 2 shows as "2.0", then moves the
			// cursor to the end.
			numberEdit.setText("" + value);
			numberEdit.setSelection(numberEdit.getText().toString().trim()
					.length());
			break;
		default:// 只能输入整数

			// Whole-number mode truncates toward zero, so 2.7 shows as "2".
			int num = (int) value;
			String s = String.valueOf(num);
			setText(s);

			break;
		}

	}

	/**
	 * Keeps the cursor at the end of the new text so further typing appends.
	 */
	private void setText(CharSequence s) {
		numberEdit.setText(s);
		numberEdit.setSelection(numberEdit.getText().toString().trim()
				.length());
	}

	/**
	 * Empty text reads as 0.
	 */
	private double readValue() {
		double num = 0;
		String s_num = numberEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(s_num)) {
			num = Double.parseDouble(s_num);
		}
		return num;
	}

	public void showKeyboard() {
		final Timer timer = new Timer();
		// Runs once, 200 ms later, on the Timer's own thread, which then ends.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(numberEdit, 0);
				timer.cancel();
			}
		}, 200);
	}

	/**
	 * Collects settings and constructs the dialog; unset fields keep the defaults below, and build
	 * does not show it.
	 */
	public static class Builder {
		private final Context context;
		private final ValueCallback<Double> callback;
		private double oldValue;
		private double maxValue = 99999.0;
		private int inputType = 1;
		private double step = 1;

		public Builder(Context context, ValueCallback<Double> callback) {
			this.context = context;
			this.callback = callback;
		}

		public Builder setOldValue(double oldNum) {
			this.oldValue = oldNum;
			return this;
		}

		public Builder setMaxValue(double maxNum) {
			this.maxValue = maxNum;
			return this;
		}

		public Builder setInputType(int inputType) {
			this.inputType = inputType;
			return this;
		}

		public Builder setStep(double step) {
			this.step = step;
			return this;
		}

		public NumberDialog build() {
			return new NumberDialog(context, callback, oldValue, maxValue,
					inputType, step);
		}
	}

}
