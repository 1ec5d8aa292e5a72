/*
 * The controller's side of a shown ad: AppWebView reports page loading, errors and link clicks to
 * it, and AppJSInterface forwards the page script's close, destroy and media calls.
 */
package com.apptracker.android.listener;

import android.webkit.WebView;

public interface AppModuleControllerListener {
	void onAppModuleLoaded(WebView view);

	void onAppModuleFailed(String message);

	boolean isModuleLoaded();

	boolean isModuleFailed();

	boolean isDisplayOnComplete();

	void setLoading(WebView view, boolean loading);

	void hideElements(WebView view);

	void showElements(WebView view);

	void onLinkClick(WebView view, String url);

	void onCloseClick(WebView view);

	void destroyAd(WebView view);

	void controlMedia(WebView view, String command);
}
