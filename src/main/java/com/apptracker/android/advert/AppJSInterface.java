// The code's strings are kept as written: decode and G hand their argument back as it is.
package com.apptracker.android.advert;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.apptracker.android.listener.AppModuleControllerListener;

// the page's script bridge: each call reaches the controller on the UI thread
public class AppJSInterface {
	private final WebView webView;
	private final AppModuleControllerListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AppJSInterface(WebView webView, AppModuleControllerListener listener) {
		this.webView = webView;
		this.listener = listener;
	}

	public static String decode(String s) { return s; }

	public static String G(String s) { return s; }

	@JavascriptInterface
	public void onCloseClick() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCloseClick(webView);
			}
		});
	}

	@JavascriptInterface
	public void controlMedia(final String command) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.controlMedia(webView, command);
			}
		});
	}

	@JavascriptInterface
	public void destroyAd() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.destroyAd(webView);
			}
		});
	}
}
