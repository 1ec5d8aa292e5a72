/*
 * Base for module controllers: it keeps per-instance activity, handler, ad and state flags, plus a
 * static listener and placement shared by every controller, and turns module events into
 * AppModuleListener callbacks. A click schedules a delayed fallback that destroys the module and
 * opens the URL externally unless the module closed first, and onClosed cancels it by clearing the
 * handler. trackClick and trackUrl send tracking requests through AppRequest.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;

import java.util.ArrayList;

public abstract class AppModuleControllerBase implements AppModuleControllerListener {
	protected Activity activity = null;
	protected Handler handler;
	protected boolean cacheRequested = false, loaded = false, closed = false, failed = false;
	protected AppAd ad;
	/**
	 * Static, so the last controller to set them decides where callbacks go.
	 */
	protected static AppModuleListener listener = null;
	protected static String placement;

	abstract public void loadingModule(Context context, String placement, AppAd ad);
	abstract public void setListener(AppModuleListener appModuleListener);
	abstract public void destroyModule();
	abstract public boolean displayModuleInCurrentActivity(Activity activity);
	abstract public void updateLayout(int orientation);

	public void pause() {
	}
	
	public void resume() {
	}

	/**
	 * Produces size plus left and top margins only; right and bottom margins are always zero.
	 */
	public ViewGroup.LayoutParams createLayoutParams(int width, int height, int marginLeft, int marginTop) {
		final ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(width, height);
		marginParams.setMargins(marginLeft, marginTop, 0, 0);
		return new ViewGroup.MarginLayoutParams(marginParams);
	}
	
	public void setModuleToCacheRequest(boolean b) {
		cacheRequested = b;
	}
	
	/**
	 * The listener is told right away; the fallback is scheduled only when activity, handler and
	 * url are all non-null.
	 */
	public void onClicked(final AppModuleListener listener, String placement, final String url) {
		AppLog.ui(AppEncryption.decode("") + placement + AppAd.decode(""));
		if(activity != null && handler != null && url != null) {
			handler.postDelayed(new Runnable() { //fail safe
				@Override
				public void run() {
					AppLog.i("", AppDeviceParamaters.decode("") + closed);
					// If onClosed ran within the 15000 ms the callbacks were removed already; this
					// check covers a close that arrives while the runnable is starting.
					if(!closed) {
						destroyModule();
						AppModuleLoader.openExternalURL(activity, url);
					}
				}
			}, 15000L);
		}
		if(listener != null)
			listener.onModuleClicked(placement);
	}

	public static void onLoaded(AppModuleListener listener, String placement) {
		AppLog.ui(AppEncryption.decode("") + placement + AppAd.decode(""));
		if(listener != null)
			listener.onModuleLoaded(placement);
	}
	
	public static void onCached(AppModuleListener listener, String placement) {
		AppLog.ui(AppEncryption.decode("") + placement + AppAd.decode(""));
		if(listener != null)
			listener.onModuleCached(placement);
	}

	public void onClosed(AppModuleListener listener, String placement) {
		closed = true;
		// Clearing every pending message on the handler cancels the click fallback from onClicked.
		if(activity != null && handler != null)
			handler.removeCallbacksAndMessages(null);//needed for onClicked
		AppLog.ui(AppEncryption.decode("") + placement + AppAd.decode(""));
		if(listener != null)
			listener.onModuleClosed(placement);
	}

	@Override
	public void onAppModuleFailed(String message) {
		failed = true;
		// Reports through the static listener and placement, so it follows whichever controller
		// set them last.
		AppModuleLoader.onFailed(listener, placement, message, false);
	}

	@Override
	public boolean isModuleFailed() {
		return failed;
	}
	
	public static void trackClick(Context context, String url, boolean sendActionsRealTime) {
		AppRequest.requestBatchAction(context, url, null, AppTracker.getApiKey(), sendActionsRealTime, new AppListener() {
			@Override
			public void onServerSync(ArrayList<String> imageURLs) {
				// Actions returned by the server are stored only when the list is non-empty.
				if(imageURLs != null && imageURLs.size() > 0)
					AppTracker.storeActions(imageURLs, 0);
			}
		});
	}
	
	public static void trackUrl(String url) {
		AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[] {url});
	}
}
