/*
 * In-app web page screen: start places the target URL in the launching intent, readExtras reads it
 * back under the same "url" key, and loadPage loads it into a WebView with JavaScript enabled.
 * Every link followed inside the page opens in the same WebView. A progress bar tracks loading,
 * and the title bar shows the page's own title once it arrives.
 */
package com.cyvitec.fresh.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenredor.core.app.BaseActivity;
import com.fenredor.core.view.TitleView;
import com.cyvitec.fresh.R;

public class HtmlActivity extends BaseActivity implements View.OnClickListener {
	private TitleView titleView = null;
	private String url = null;
	private WebView webView = null;
	private ProgressBar progressBar = null;
	private WebSettings webSettings = null;

	/**
	 * The "url" key here must match the key read in readExtras.
	 */
	public static void start(Activity activity, String url) {
		Intent intent = new Intent(activity, HtmlActivity.class);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	@Override
	protected void readExtras(Bundle bundle) {
		url = bundle.getString("url");
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_html);
	}

	@Override
	protected void initViews() {
		titleView = (TitleView) findViewById(R.id.common_titleView);
		titleView.setTitleTextColor(getResources().getColor(R.color.white));
		// Placeholder title; onReceivedTitle replaces it with the page title once the page reports
		// one.
		titleView.setTitle("关于示例商城");
		webView = (WebView) findViewById(R.id.activity_html_wv_webView);
		progressBar = (ProgressBar) findViewById(R.id.activity_html_pb_progressBar);
	}

	@Override
	protected void bindListeners() {
		titleView.setButtonsClickListener(this);
	}

	@Override
	protected void loadContent() {
		loadPage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lonn_titleView_left_id:
			finish();
			break;
		}
	}

	/**
	 * 初始化网页控件并加载页面
	 */
	private void loadPage() {
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// rather than handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Example: progress 40 shows the bar at 40; progress 100 hides it until the next
				// load starts.
				if (newProgress >= 100) {
					progressBar.setVisibility(View.GONE);
				}

				else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}

				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleView.setTitle(title);
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
			}
		});
		webView.loadUrl(url);
	}
}
