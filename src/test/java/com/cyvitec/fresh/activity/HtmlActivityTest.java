/*
 * Checks that HtmlActivity.start gives an intent whose screen loads the given address with
 * JavaScript on. The progress bar must follow the page's progress and hide at 100, and the
 * received page title must become the title bar's text. The left title button must finish the
 * screen. The test calls the installed WebChromeClient callbacks by hand in place of a page load.
 */
package com.cyvitec.fresh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvitec.fresh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

	@Test
	public void showsPageWithProgressAndTitleAndBackCloses() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric's WebView loads nothing: the page's callbacks are played below
		HtmlActivity.start(caller, "http://shop.example/about/");
		Intent intent = shadowOf(caller).getNextStartedActivity();
		HtmlActivity activity = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();

		WebView webView = (WebView) activity.findViewById(R.id.activity_html_wv_webView);
		assertEquals("http://shop.example/about/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.activity_html_pb_progressBar);
		// At 40 the bar is shown and holds that value.
		chrome.onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		assertEquals(40, progressBar.getProgress());
		chrome.onReceivedTitle(webView, "关于我们");
		// Reaching 100 hides the bar, and the title received just before stays in the title bar.
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, progressBar.getVisibility());
		assertEquals("关于我们", ((TextView) activity.findViewById(R.id.lonn_view_title_tv_title)).getText().toString());

		activity.findViewById(R.id.lonn_titleView_left_id).performClick();
		assertTrue(activity.isFinishing());
	}
}
