/*
 * Shows an HTML ad module inside an Activity and tears it down again. loadingModule either reports
 * a cached ad to the listeners or launches AppModuleActivity, after which
 * displayModuleInCurrentActivity copies the ad's size, position, tracking and mask settings into
 * static fields, loads the HTML into an AppWebView and attaches a dimmed background plus the web
 * view to a shared RelativeLayout through addContentView. Closing by back key, close click or
 * destroyModule sends close tracking when enabled, then destroyAd stops and removes the web view
 * on the UI thread, deletes the cached ad file and finishes the activity if one was started. Most
 * view and ad state is static, so every instance shares it.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppLog;

import java.io.File;
import java.util.HashMap;

public class AppModuleController extends AppModuleControllerBase{
	/**
	 * Screen sizes come from DisplayMetrics in pixels; the ad's width, height and positions are
	 * used unchanged as layout sizes and margins.
	 */
	private static int screenHeight, screenWidth, adHeight, adWidth, orientation, positionX, positionY;
	protected static Context context;
	/**
	 * destroying makes destroyModule run once per load; activityStarted is true only when
	 * loadingModule launched AppModuleActivity without an exception, and destroyAd finishes the
	 * activity only then.
	 */
	private boolean destroying = false, activityStarted;
	private static String closeTrackingUrl, html = "";
	private static ViewGroup parentView;
	private static View backgroundView = null;
	/**
	 * Copied from the ad on each display; adLoaded and onAdLoaded are cleared in stopWebView and
	 * only read back through the getters.
	 */
	private static boolean shouldClickTrack = false, realTimeClickTracking = false, realTimeCloseTracking = false, fullScreen = true, adLoaded = false, adDestroyed = false, onAdLoaded = false;
	private static float maskAlpha = .5f;
	static final int moduleRequestCode = 10001;
	/**
	 * Created once by the first constructor that finds it null and then reused by later
	 * controllers, so it may still be attached to an earlier activity.
	 */
	private static RelativeLayout layout;
	private static AppWebView webView;
	private static HashMap<String, String> clickTrackUrls;
	private AppModuleLoaderListener loaderListener;

	/**
	 * Needs ad from loadingModule and context from the constructor; a null argument keeps the
	 * previously stored activity, and the method always returns true.
	 */
	public boolean displayModuleInCurrentActivity(Activity displayActivity) {
		if(displayActivity != null)
			activity = displayActivity;
		
		handler = new Handler();
		webView = new AppWebView(activity, this);

		// Only the back key is consumed; other keys return false so default handling continues,
		// and because down and up events both arrive, the destroying flag stops the second
		// destroyModule call.
		webView.setOnKeyListener(new View.OnKeyListener() { //for back button
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean eventHandled = false;
				if(keyCode == KeyEvent.KEYCODE_BACK){
					eventHandled = true;
					destroyModule();
				}
				return eventHandled;
			}
		});
		
		// Screen size is read from the static context, not from the activity being drawn into.
		final DisplayMetrics displayMetrics = AppModuleController.context.getResources().getDisplayMetrics();
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		adHeight = ad.getHeight();
		adWidth = ad.getWidth();
		orientation = ad.getOrientation();
		positionX = ad.getPositionX();
		positionY = ad.getPositionY();
		shouldClickTrack = ad.isShouldClickTrack();
		realTimeCloseTracking = ad.isRealTimeCloseTracking();
		realTimeClickTracking = ad.isRealTimeClickTracking();
		closeTrackingUrl = ad.getCloseTrackingUrl();
		fullScreen = ad.isFullScreen();
		maskAlpha = ad.getMaskAlpha();
		clickTrackUrls = ad.getClickTrackUrls();
		html = ad.getHtml();

		// Called last so every static field is set before addViewsToActivity lays out the views.
		loadHtml(html);
		return true;
	}
	
	/**
	 * Overwrites the static context that all instances share.
	 */
	public AppModuleController(Context context, AppModuleLoaderListener loaderListener) {
		AppModuleController.context = context;
		this.loaderListener = loaderListener;
		if(layout == null) {
			layout = new RelativeLayout(context);
		}
	}

	@Override
	public void loadingModule(Context context, String adPlacement,	AppAd ad) {
		// Per-load state is reset so results of a previous load don't leak into this one.
		failed = false;
		loaded = false;
		closed = false;
		if(destroying)
			AppLog.d("", AppDeviceParamaters.decode(""));
		destroying = false;
		this.ad = ad;
		// A cache request opens no activity: the loader is told the module completed, then the
		// listener gets onCached.
		if(cacheRequested) {
			loaderListener.onModuleCompleted("loaded", cacheRequested);
			onCached(listener, adPlacement);
		} else {
			activityStarted = false;
			AppModuleController.context = context;
			AppModuleController.placement = adPlacement;
			try {
				AppModuleActivity.startActivity(context, this, ad);
				activityStarted = true;
			} catch (ActivityNotFoundException e) {
				// A missing activity is only logged; activityStarted stays false and no failure
				// callback is sent.
				AppLog.ue(AppWakeLock.decode(""));
			}
		}
	}
	
	private void loadHtml(String html) {
		// A null html is only logged, so nothing is shown and the loader gets no displayed
		// notification.
		if(html == null) {
			AppLog.d("", AppWakeLock.decode(""));
		} else {
			// Paired with onModuleDisplayed(false) in destroyAd.
			loaderListener.onModuleDisplayed(true);
			AppLog.d("", AppDeviceParamaters.decode("") + html);
			webView.setLoadingURL(null);
			webView.loadDataWithBaseURL(null, html, AppWakeLock.decode(""), AppDeviceParamaters.decode(""), null);
			addViewsToActivity();
		}
	}

	public void setLayout(RelativeLayout newLayout) {
		layout = newLayout;
	}
	
	@Override
	public void setListener(AppModuleListener appModuleListener) {
		listener = appModuleListener;
	}
	
	@Override
	public void destroyModule() {
		// Later calls return at once until loadingModule clears the flag for the next load.
		if(!destroying)
			destroying = true;
		else
			return;
		onCloseClick(webView);
	}

	@Override
	public void onLinkClick(WebView v, String url) {
		AppLog.d("", AppDeviceParamaters.decode("") + url);
		if(v == webView && listener != null)
			onClicked(listener, placement, url);
		if(shouldClickTrack && clickTrackUrls != null) {
			AppLog.d("", AppWakeLock.decode(""));
			String targetClickTrackUrl = clickTrackUrls.get(url);
			if(targetClickTrackUrl == null) {
				targetClickTrackUrl = clickTrackUrls.get("");
				if(targetClickTrackUrl != null) {
					AppLog.d("", AppDeviceParamaters.decode(""));
					trackClick(context, targetClickTrackUrl, realTimeClickTracking);
				}
			} else {
				AppLog.d("", AppWakeLock.decode("") + url);
				trackClick(context, targetClickTrackUrl, realTimeClickTracking);
			}
		} else {
			AppLog.d("", AppDeviceParamaters.decode(""));
		}
	}

	private void addViewsToActivity() {
		AppLog.d("", AppWakeLock.decode(""));
		
		if(AppModuleController.layout == null) {
			AppLog.d("", AppDeviceParamaters.decode(""));
		}
		AppLog.d("", AppWakeLock.decode("") + screenWidth + AppDeviceParamaters.decode("") + screenHeight);
		try {
			// The mask is added before the web view, so RelativeLayout draws it underneath the ad.
			if(fullScreen) {
				AppLog.d("", AppWakeLock.decode(""));
				backgroundView = new View(activity);
				backgroundView.setMinimumHeight(ViewGroup.LayoutParams.FILL_PARENT);
				backgroundView.setMinimumWidth(ViewGroup.LayoutParams.FILL_PARENT);
				backgroundView.setBackgroundColor(Color.BLACK);
				// A maskAlpha of 0.5 gives 255 * 0.5 = 127.5, truncated to 127.
				int maskAlphaInt = (int) (255.0f * maskAlpha);
				backgroundView.getBackground().setAlpha(maskAlphaInt);
				// Kept hidden until showElements makes it visible.
				backgroundView.setVisibility(View.INVISIBLE);
				// swallows taps so they don't reach the views behind the mask
				backgroundView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {}
				});
				final ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(screenWidth, screenHeight);
				margin.setMargins(0, 0, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
				layout.addView(backgroundView, layoutParams);
				AppLog.d("", AppDeviceParamaters.decode(""));
			}
		} catch (Exception e) {
			AppLog.e("", e.getMessage());
		}
		
		if(webView != null) {
			AppLog.d("", AppWakeLock.decode(""));
			// A view can have only one parent, so the web view is detached first or addView would
			// throw.
			parentView = (ViewGroup) webView.getParent();
			if(parentView == null)
				AppLog.d("", AppDeviceParamaters.decode(""));
			else
				parentView.removeView(webView);
			
			// This first placement uses the ad's own offsets; updateLayout below re-centres it at
			// once.
			final ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(adWidth, adHeight);
			margin.setMargins(positionX, positionY, 0, 0);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
			layout.addView(webView, layoutParams);
			AppLog.d("", AppWakeLock.decode(""));
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.requestFocus();
		}
		
		int orientation = activity.getResources().getConfiguration().orientation;
		updateLayout(orientation);
		
		RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		layoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);
		try {
			// Fails when the static layout is still attached elsewhere; it is then detached and
			// added again, and a second failure is not caught.
			activity.addContentView(layout, layoutParameters);
		} catch (Exception e) {
			AppLog.d("", AppDeviceParamaters.decode(""));
			try {
				((ViewGroup)layout.getParent()).removeView(layout);
			} catch (Exception ex) {
				AppLog.printStackTrace("", ex);
				AppLog.e("", AppWakeLock.decode("") + ex.getMessage());
			}
			activity.addContentView(layout, layoutParameters);
		}
		
		AppLog.d("", AppDeviceParamaters.decode(""));
	}
	
	@Override
	public void onCloseClick(WebView v) {
		AppLog.d("", AppDeviceParamaters.decode(""));
		if(shouldClickTrack) {
			if(closeTrackingUrl != null && closeTrackingUrl.length() > 0) {
				AppLog.d("", AppWakeLock.decode("") + closeTrackingUrl);
				trackClick(context, closeTrackingUrl, realTimeCloseTracking);
			}
		} else {
			AppLog.d("", AppDeviceParamaters.decode(""));
		}
		destroyAd(webView);
	}

	@Override
	public void destroyAd(WebView v) {
		AppLog.i("", AppWakeLock.decode(""));
		adDestroyed = true;
		stopWebView();
		deleteCachedAdFile();
		loaderListener.onModuleDisplayed(false);
		if(activityStarted)
			activity.finish();
		if(loaded) {
			onClosed(AppModuleController.listener, AppModuleController.placement);
		}
	}

	/**
	 * Centres the web view on the full screen size, swapping width and height when the stored
	 * orientation is 0, the device is portrait and the ad is wider than tall, or when the device
	 * is landscape and the ad is taller than wide. Example: a 1080x1920 portrait screen with a
	 * 1280x720 ad gets a 720x1280 view at margins (1080-720)/2 = 180 and (1920-1280)/2 = 320.
	 */
	public void updateLayout(int orientation) {
		AppLog.d("", AppWakeLock.decode(""));
		
		int[] screenWidthHeight = AppDeviceParamaters.getScreenWidthHeight(activity);
		final int fullWidth = screenWidthHeight[0];
		final int fullHeight = screenWidthHeight[1];
		
		if(webView != null) {
			if((AppModuleController.orientation == 0 && orientation == Configuration.ORIENTATION_PORTRAIT && adWidth > adHeight) || 
					(orientation == Configuration.ORIENTATION_LANDSCAPE && adWidth < adHeight)) {
				final ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(adHeight, adWidth);
				margin.setMargins((fullWidth - adHeight) / 2, (fullHeight - adWidth) / 2, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
				layout.updateViewLayout(webView, layoutParams);
			} else {
				final ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(adWidth, adHeight);
				margin.setMargins((fullWidth - adWidth) / 2, (fullHeight - adHeight) / 2, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
				layout.updateViewLayout(webView, layoutParams);
			}
		}

		// Resizes the mask to match the current screen after a rotation.
		if(fullScreen) {
			final ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(fullWidth, fullHeight);
			margin.setMargins(0, 0, 0, 0);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
			layout.updateViewLayout(backgroundView, layoutParams);
		}
	}
	
	boolean cacheAd(String placement, AppAd ad) {
		// The file name comes from placement and the ad timestamp; deleteCachedAdFile derives the
		// same name to remove it.
		return AppModuleCache.saveAdToFile(AppModuleCache.getAdFileName(placement, ad.getTimeStamp()) , ad);
	}
	
	/**
	 * Any exception is logged and the result stays false.
	 */
	boolean deleteCachedAdFile() {
		boolean success = false;
		try {
			AppLog.v("", AppWakeLock.decode("") + placement);
			final File adFile = AppModuleCache.getAdFileName(placement, ad.getTimeStamp());
			AppLog.v("", AppDeviceParamaters.decode("") + adFile.getAbsolutePath());
			success = AppModuleCache.deleteFilesByTimeStampOfAdFile(adFile);
		} catch (Exception e) {
			AppLog.printStackTrace("", e);
		}
		return success;
	}

	@Override
	public void hideElements(WebView v) {
		// Errors are ignored, for example when webView is already null after destroyWebView.
		try {
			webView.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
		} catch (Exception e) {
			
		}
	}

	private void stopWebView() {
		try {
			webView.setLoadingURL(null);
			webView.stopLoading();
		} catch (Exception e) {
			
		}
		// The flags change immediately while the view removal below runs on the UI thread, at once
		// if already there and otherwise later.
		AppLog.i("", AppWakeLock.decode(""));
		adDestroyed = true;
		adLoaded = false;
		onAdLoaded = false;
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (webView != null)
						destroyWebView(webView);
				}
			});
		} catch (Exception e) {
			AppLog.e("", AppDeviceParamaters.decode("") + e.getMessage());
		}
	}
	
	public void setAdDestroyed(boolean b) {
		adDestroyed = b;
	}
	public void setAdLoaded(boolean b) {
		adLoaded = b;
	}
	public boolean getAdDestroyed() {
		return adDestroyed;
	}
	
	private static void removeBackgroundView() {
		AppLog.d("", AppWakeLock.decode(""));
		try {
			layout.removeView(backgroundView);
		} catch (Exception e) {
			AppLog.e("", AppDeviceParamaters.decode("") + e.getMessage());
		}
	}
	
	@Override
	public boolean isDisplayOnComplete() {
		return ad.isDisplayOnComplete();
	}
	
	/**
	 * Removes and destroys the web view, clears the static reference, drops the mask and detaches
	 * the layout from its parent so the next addContentView succeeds; the layout itself is kept
	 * for reuse.
	 */
	private static void destroyWebView(View v) {
		v.setVisibility(View.GONE);
		layout.removeView(webView);
		webView.destroy();
		webView = null;
		removeBackgroundView();
		
		try {
			((ViewGroup)layout.getParent()).removeView(layout);
		} catch (Exception e) {
			AppLog.e("", AppDeviceParamaters.decode("") + e.getMessage());
		}
	}
	
	@Override
	public void showElements(WebView v) {
		try {
			// The mask exists only in full-screen mode, so it is shown only then.
			if(fullScreen && backgroundView != null)
				backgroundView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.VISIBLE);
			webView.requestFocus();
			layout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onAppModuleLoaded(WebView v) {
		// Setting loaded is what later lets destroyAd send the close callback.
		loaded = true;
		loaderListener.onModuleCompleted("loaded", cacheRequested);
		onLoaded(listener, placement);
	}
	public boolean getAdLoaded() {return adLoaded;}
	public boolean getOnAdLoaded() {return onAdLoaded;}
	
	@Override
	public boolean isModuleLoaded() {
		return loaded;
	}

	public void onDestroy(){
		
	}
	
	@Override
	public void controlMedia(WebView v, String method) {
		
	}

	@Override
	public void setLoading(WebView v, boolean loading) {
		
	}
}
