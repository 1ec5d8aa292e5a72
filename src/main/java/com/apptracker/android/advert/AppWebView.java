/*
 * A WebView with script enabled that sends its page events to one controller listener. Page start
 * marks loading and may hide elements. Page finish marks it loaded, shows the elements and reports
 * the module loaded. Any navigation other than the URL set by setLoadingURL goes to the listener
 * as a link click. The page's script reaches the same listener through the bridge object added
 * under BRIDGE_NAME.
 */
package com.apptracker.android.advert;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apptracker.android.listener.AppModuleControllerListener;

public class AppWebView extends WebView {
	// the name under which a page's script reaches AppJSInterface
	private static final String BRIDGE_NAME = "appModule";
	private final AppModuleControllerListener listener;
	private String loadingURL;
	private boolean visibilityControl = true;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public AppWebView(Context context, AppModuleControllerListener controllerListener) {
		super(context);
		listener = controllerListener;
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new AppJSInterface(this, listener), BRIDGE_NAME);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.setLoading(AppWebView.this, true);
				// Elements are hidden at start only while visibility control is on, which is the
				// default, and the listener wants display on complete; showElements in
				// onPageFinished runs either way.
				if (visibilityControl && listener.isDisplayOnComplete()) {
					listener.hideElements(AppWebView.this);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.setLoading(AppWebView.this, false);
				listener.showElements(AppWebView.this);
				listener.onAppModuleLoaded(AppWebView.this);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the expected URL itself. While loadingURL
				// is null, equals is false, so every navigation counts as a click.
				if (url.equals(loadingURL)) {
					return false;
				}
				listener.onLinkClick(AppWebView.this, url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Only the description reaches the listener; the error code and the failing URL
				// are dropped.
				listener.onAppModuleFailed(description);
			}
		});
	}

	public void setLoadingURL(String url) {
		loadingURL = url;
	}

	public void setVisibilityControl(boolean control) {
		visibilityControl = control;
	}

	public static void showInternetDialog(Context context) {
		new AlertDialog.Builder(context)
				.setMessage("No internet connection.")
				.setPositiveButton("OK", null)
				.show();
	}
}
