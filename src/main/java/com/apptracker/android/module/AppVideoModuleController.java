/*
 * Drives one cached video ad from the readiness check to teardown. loadingModule stores the ad and
 * checks that its video file exists; it then either reports the ad as cached or launches an
 * activity, which builds the view tree in displayModuleInCurrentActivity. That tree has a
 * background web view, the video view, and a content area holding the overlay and starting/ending
 * web views. Web pages steer playback through controlMedia and report loads, clicks and closes
 * through the callback methods. Player events fire progress, skip and end trackers once each. A
 * static map shared by every instance records downloads in progress.
 */
package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.AppMediaDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppVideoModuleController extends AppModuleControllerBase {
	/**
	 * Shared across all controllers; keys are the placement, a fixed separator and the ad
	 * timestamp. loadVideoFile adds an entry when a download starts and its completion callback
	 * removes it.
	 */
	private static  HashMap<String, AppAd> downloadingAds
	    = new HashMap<String, AppAd>();
	/**
	 * Snapshot taken by pause() and sent back to the overlay by resume(); skipRemaining goes
	 * negative once the skip time has passed, which suppresses the skip update.
	 */
	int remainingSeconds, skipRemaining;
	private Context context;
	private RelativeLayout contentLayout;
	private AppWebView overlayWebView, endWebView;
	private AppWebView backgroundWebView;
	private AppVideoView videoView;
	private int height;
	private int width;
	private boolean playing, paused;
	private boolean progress25Tracked, progress50Tracked, progress75Tracked;
	/**
	 * The tracked flags make each tracker fire at most once per load; startRequested remembers a
	 * countdown request that arrived before the player was prepared, and skipStarted keeps the
	 * countdown from being sent twice.
	 */
	private boolean startTracked, skipUrlTracked, endUrlTracked, endTracked,
	    mediaError, prepared, startRequested, skipStarted;
	private boolean activityLaunched;
	/**
	 * Becomes false when the ad has no starting HTML and the formatted default page was shown
	 * instead.
	 */
	boolean hasStartingHtml = true;
	private AppModuleLoaderListener loaderListener;
	/**
	 * Makes destroyModule run its close path once; loadingModule clears it for the next ad.
	 */
	private boolean destroyed = false;
	/**
	 * Created only in displayModuleInCurrentActivity, so setupBackground and createVideoView need
	 * that call first.
	 */
	private RelativeLayout rootLayout;

	/**
	 * The placeholder content layout lets clearViews and updateLayout work before display;
	 * displayModuleInCurrentActivity replaces it with one bound to the activity.
	 */
	public AppVideoModuleController(Context context,
	    AppModuleLoaderListener loaderListener) {
		this.context = context;
		contentLayout = new RelativeLayout(context);
		this.loaderListener = loaderListener;
	}

	@Override
	public void loadingModule(Context context, String placement,
	    final AppAd adObject) {
		failed = false;
		loaded = false;
		closed = false;
		// The placement field is static in the base class, so the last load sets it for every
		// controller.
		AppModuleControllerBase.placement = placement;

		playing = false;
		paused = false;
		activityLaunched = false;
		startTracked = false;
		skipUrlTracked = false;
		endUrlTracked = false;
		endTracked = false;
		progress25Tracked = progress50Tracked = progress75Tracked = false;
		if (destroyed) {
			AppLog.d("", AppFileEncryption.G(""));
		}
		destroyed = false;

		ad = adObject;
		// The ad and placement are already stored when this check returns early, so a null ad
		// stays assigned.
		if (context == null || placement == null || ad == null) {
			AppLog.e("",
			    AppExceptionHandler.G(""));
			return;
		}
		// The ad's own content size; updateLayout uses it to size and center contentLayout.
		height = ad.getHeight();
		width = ad.getWidth();
		if (!checkVideoReady()) {
		}
	}

	/**
	 * Returns whether the video file is on disk; when it is not, "videoNotReady" is reported only
	 * outside cache-only mode.
	 */
	boolean checkVideoReady() {
		if (isVideoDownloaded(ad, placement)) {
			handleVideoReady();
			return true;
		} else {
			if (!cacheRequested) {
				loaderListener.onModuleCompleted("videoNotReady", cacheRequested);
			}
			return false;
		}
	}

	/**
	 * Commands come from the web pages and are matched without regard to case; unknown commands do
	 * nothing.
	 */
	@Override
	public void controlMedia(WebView view, String command) {
		AppLog.i("", AppExceptionHandler.G("") + command);

		// Hides the starting view and attaches the overlay; playback begins later, when the
		// overlay reports itself loaded through onAppModuleLoaded.
		if (command.equalsIgnoreCase("play")) {
			setEndHidden(true);
			showOverlay();
			setOverlayHidden(true);
		} else if (command.equalsIgnoreCase("skip")) {
			onVideoFinished(true);
		} else if (command.equalsIgnoreCase("stop")) {
			stopVideo();
		} else if (command.equalsIgnoreCase("mute")) {
			setMuted(true);
		} else if (command.equalsIgnoreCase("unmute")) {
			setMuted(false);
		} else if (command.equalsIgnoreCase("replay")) {
			replayVideo();
			setEndHidden(true);
		} else if (command.equalsIgnoreCase("startSkipCountdown")) {
			// Before the player is prepared, the request is only recorded and onPrepared sends it.
			// Example: a duration of 15500 ms is truncated to 15 seconds.
			startRequested = true;
			if (!skipStarted && prepared && videoView != null) {
				skipStarted = true;

				int skipTime = videoView.getDuration() / 1000;

				loadSkipUrl(ad.getAllowSkip(), skipTime);
			}
		}
	}

	@Override
	public boolean isModuleLoaded() {
		return loaded;
	}

	/**
	 * In cache-only mode it reports "loaded" and fires onCached; otherwise it opens the display
	 * activity. It does nothing when no local path is set, and it always returns true.
	 */
	boolean handleVideoReady() {
		if (ad.getMediaLocalPath() != null) {
			if (cacheRequested) {
				loaderListener.onModuleCompleted("loaded", cacheRequested);
				onCached(listener, placement);
			} else {
				displayInActivity();
			}
		}
		return true;
	}

	/**
	 * Shared end path for a skip and for natural completion.
	 */
	void onVideoFinished(boolean skipped) {
		stopVideo();
		// Without a connection, only a dialog is shown and the module is torn down; no trackers
		// fire.
		if (!AppTracker.isInternetAvailable(context)) {
			AppWebView.showInternetDialog(this.context); 
			destroyModule();
		} else {

			// If there is no ending HTML, the ad counts as clicked: it is torn down and its
			// landing URL is opened in a new task that is kept off the history.
			if (!loadOverlayHtml(true)) {
				try {
					onClicked(listener, placement, null);
					destroyAd();
					Intent intent = new Intent(AppExceptionHandler.G(""),
					    Uri.parse(ad.getLandingUrl()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					activity.startActivity(intent);
				} catch (Exception e) {
					AppLog.printStackTrace("", e);
				}
			}
			// Skip and end trackers are each guarded by their own flag, so repeated finishes send
			// each URL once.
			if (skipped) {
				boolean trackUrls = ad.isShouldClickTrack();
				String skipUrl = ad.getMediaSkipUrl();

				if (trackUrls && skipUrl != null && skipUrl.length() > 0
				    && !skipUrlTracked) {
					skipUrlTracked = true;
					trackUrl(skipUrl);
				}
			} else {
				if (listener != null) {
				}
				boolean trackUrls = ad.isShouldClickTrack();
				String endUrl = ad.getMediaEndUrl();

				if (trackUrls && endUrl != null && endUrl.length() > 0
				    && !endUrlTracked) {
					endUrlTracked = true;
					trackUrl(endUrl);
				}
			}
			// The media-finished callback fires only when the ad allows it, and only once; the
			// argument is true when the video was not skipped.
			if (!endTracked && ad.getAllowMediaNotifier() == 1) {
				if (listener != null) {
					listener.onMediaFinished(!skipped);
				}
				AppLog.ui(AppFileEncryption.G(""));
			}
			endTracked = true;
			// Setting every progress flag stops the polling runnable from rescheduling itself and
			// from sending late progress trackers.
			progress25Tracked = progress50Tracked = progress75Tracked = true;
		}
	}

	/**
	 * Starts the video and tells the overlay how many seconds are left, measured from the last
	 * paused position.
	 */
	boolean startPlayback() {
		trackMediaStart();
		videoView.start();
		playing = true;
		updateRemaining((videoView.getDuration() - videoView
		    .getLastPausedPosition()) / 1000);
		// Integer division truncates: a skip time of 5 s with a paused position of 4500 ms gives
		// 0, which is still sent, while 12000 ms gives -7, which is not.
		int skipTime = ((videoView.getSkipAllowTime() * 1000) - videoView
		    .getLastPausedPosition()) / 1000;
		if (skipTime >= 0) {
			updateSkipTime(skipTime);
		}
		return true;
	}

	/**
	 * Sends the start tracker once per load, and only when click tracking is on and the URL is
	 * non-empty.
	 */
	private void trackMediaStart() {
		boolean trackUrls = ad.isShouldClickTrack();
		String startUrl = ad.getMediaStartUrl();

		if (trackUrls && startUrl != null && startUrl.length() > 0 && !startTracked) {
			startTracked = true;
			trackUrl(startUrl);
		}
	}

	/**
	 * Rewinds and restarts the video, then reloads the overlay HTML. Once that reload finishes,
	 * onAppModuleLoaded calls startPlayback again.
	 */
	boolean replayVideo() {
		setVideoHidden(false);
		videoView.seekTo(0);
		videoView.start();
		// Clears the countdown state so the skip countdown can be sent again on this playback.
		startRequested = false;
		prepared = false;
		skipStarted = false;
		if (overlayWebView != null) {
			String overlayHtml = ad.getOverlayHtml();
			if (overlayHtml != null && overlayHtml.length() > 0) {
				overlayWebView.setLoadingURL(null);
				loadHtml(overlayWebView, overlayHtml);
			}
		}
		playing = true;
		return true;
	}

	/**
	 * Returns false when the ad has no background HTML. The single background view is reused and
	 * moved into the current root layout.
	 */
	boolean setupBackground() {
		String backgroundHtml = ad.getBackgroundHtml();
		if (backgroundHtml == null || backgroundHtml.length() == 0) {
			return false;
		}
		if (backgroundWebView == null) {
			backgroundWebView = new AppWebView(activity, this);
			backgroundWebView.setVisibilityControl(false);
		}
		// detach it from the parent if there is any
		ViewGroup parent = (ViewGroup) backgroundWebView.getParent();
		if (parent != null) {
			parent.removeView(backgroundWebView);
		}
		// Added to rootLayout before the video view, so the video draws above it.
		LayoutParams bglp = new LayoutParams(LayoutParams.MATCH_PARENT,
		    LayoutParams.MATCH_PARENT);
		bglp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(backgroundWebView, bglp);
		backgroundWebView.setLoadingURL(null);
		loadHtml(backgroundWebView, backgroundHtml);
		return true;
	}

	/**
	 * Builds a URL around allowSkip and duration and loads it into the overlay. A negative value
	 * is logged and returns false; it returns true even when there is no overlay.
	 */
	boolean loadSkipUrl(int allowSkip, int duration) {
		if (allowSkip >= 0 && duration >= 0) {
			String skipUrl = AppFileEncryption.G("")+ allowSkip
			    + AppExceptionHandler.G("") + duration + AppFileEncryption.G("");
			if (overlayWebView != null) {
				overlayWebView.loadUrl(skipUrl);
			}
			return true;
		} else {
			AppLog.e("", AppFileEncryption.G("") + allowSkip
			    + AppExceptionHandler.G("") + duration);
			return false;
		}
	}

	/**
	 * Sends the remaining seconds to the overlay page; does nothing when there is no overlay.
	 */
	void updateRemaining(int remainingSeconds) {
		if (overlayWebView != null) {
			overlayWebView.loadUrl(AppExceptionHandler.G("") + remainingSeconds
			    + AppFileEncryption.G(""));
		}
	}

	/**
	 * Same as updateRemaining, but for the seconds left until skipping is allowed.
	 */
	void updateSkipTime(int remainingSeconds) {
		if (overlayWebView != null) {
			overlayWebView.loadUrl(AppFileEncryption.G("") + remainingSeconds
			    + AppExceptionHandler.G(""));
		}
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden view takes no layout space.
	 */
	void setEndHidden(boolean hidden) {
		int visibility = hidden ? View.GONE : View.VISIBLE;
		if (endWebView != null) {
			endWebView.setVisibility(visibility);
		}
	}

	void setOverlayHidden(boolean hidden) {
		Log.d(AppExceptionHandler.G(""), AppFileEncryption.G("") + hidden);
		int visibility = hidden ? View.GONE : View.VISIBLE;
		if (overlayWebView != null) {
			overlayWebView.setVisibility(visibility);
		}
	}

	/**
	 * The overlay is hidden whether the video is being shown or hidden; videoView must not be null
	 * here.
	 */
	void setVideoHidden(boolean hidden) {
		int visibility = hidden ? View.GONE : View.VISIBLE;
		videoView.setVisibility(visibility);
		setOverlayHidden(true);
	}

	/**
	 * Resetting the paused position makes later remaining-time calculations count from the start.
	 */
	void stopVideo() {
		videoView.setLastPausedPosition(0);
		setVideoHidden(true);
		videoView.stopPlayback();
		playing = false;
	}

	/**
	 * Returns false when the ad has no overlay HTML, and then playback is never started through an
	 * overlay load. The overlay lives in contentLayout, so it follows the size set by
	 * updateLayout, and it stays hidden after loading.
	 */
	boolean showOverlay() {
		String html = ad.getOverlayHtml();
		if (html == null || html.length() == 0) {
			return false;
		}
		if (overlayWebView == null) {
			overlayWebView = new AppWebView(activity, this);
			overlayWebView.setVisibilityControl(false);
			overlayWebView.setBackgroundColor(Color.TRANSPARENT);
		}
		// detach it from the parent if there is any
		ViewGroup parent = (ViewGroup) overlayWebView.getParent();
		if (parent != null) {
			parent.removeView(overlayWebView);
		}

		LayoutParams olp = new LayoutParams(LayoutParams.MATCH_PARENT,
		    LayoutParams.MATCH_PARENT);
		olp.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentLayout.addView(overlayWebView, olp);
		overlayWebView.setLoadingURL(null);
		loadHtml(overlayWebView, html);
		setOverlayHidden(true);
		return true;
	}

	/**
	 * Tells the loader the ad is now on screen before the display activity starts.
	 */
	boolean displayInActivity() {
		loaderListener.onModuleDisplayed(true);
		return launchActivity();
	}

	@Override
	public void showElements(WebView view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideElements(WebView view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void setLoading(WebView webView, boolean loading) {
	}

	/**
	 * Children are detached first; the web views and player are then destroyed on the UI thread
	 * through the activity, so activity must be set.
	 */
	void clearViews() {
		try {
			if (contentLayout != null) {
				contentLayout.removeAllViews();
			}
			if (rootLayout != null) {
				rootLayout.removeAllViews();
			}
		} catch (Exception e) {
			AppLog.e("",
			    AppFileEncryption.G("") + e.getMessage());
		}
		// Nulling videoView here also stops the progress-polling runnable at its null check.
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (endWebView != null) {
						endWebView.destroy();
						endWebView = null;
					}
					if (backgroundWebView != null) {
						backgroundWebView.destroy();
						backgroundWebView = null;
					}
					if (overlayWebView != null) {
						overlayWebView.destroy();
						overlayWebView = null;
					}
					if (videoView != null) {
						videoView.stopPlayback();
						videoView = null;
					}
				}
			});
		} catch (Exception e) {
			AppLog.e("",
			    AppExceptionHandler.G("") + e.getMessage());
		}

	}

	/**
	 * Deletes the files tied to this ad's cache file name; any exception turns into false.
	 */
	boolean deleteCachedVideo() {
		try {
			return AppModuleCache.deleteFilesByTimeStampOfAdFile(AppModuleCache
			    .getAdFileName(placement, ad.getTimeStamp()));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Order of teardown: views, cached files, loader notice, then the activity if this controller
	 * launched it. onClosed fires only if the ad had loaded.
	 */
	public void destroyAd() {
		clearViews();
		deleteCachedVideo();

		loaderListener.onModuleDisplayed(false);
		if (activityLaunched) {
			activity.finish();
		}
		if (loaded) {
			onClosed(listener, placement);
		}
	}

	/**
	 * Marks the activity as launched so destroyAd later finishes it.
	 */
	boolean launchActivity() {
		AppModuleActivity.startActivity(context, this, ad);
		activityLaunched = true;
		return true;
	}

	@Override
	public void destroyAd(WebView view) {
		AppLog.i("", AppFileEncryption.G(""));
		destroyAd();
	}

	/**
	 * The cache file name comes from the placement id and the ad timestamp, the same pair used for
	 * the video file.
	 */
	boolean saveAd(String placementId, AppAd ad) {
		return AppModuleCache.saveAdToFile(
		    AppModuleCache.getAdFileName(placementId, ad.getTimeStamp()), ad);
	}

	/**
	 * Prefix match, so any download for the placement counts, whatever its timestamp.
	 */
	static public boolean isPlacementDownloading(String placement) {
		for (Map.Entry<String, AppAd> adEntry : downloadingAds.entrySet()) {
			if (adEntry.getKey().indexOf(
			    placement + AppExceptionHandler.G("")) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Readiness needs both a file that exists and a file name containing the ad timestamp after
	 * its first character. Example: timestamp 1234 in "v_1234.mp4" is found at index 2, so the
	 * video counts as downloaded.
	 */
	static public boolean isVideoDownloaded(AppAd ad, String placementId) {
		String videoPath = ad.getMediaLocalPath();
		if (videoPath != null) {
			File videoFile = new File(ad.getMediaLocalPath());
			if (videoFile.exists()
			    && videoFile.getName().indexOf("" + ad.getTimeStamp()) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exact key match, unlike isPlacementDownloading.
	 */
	static public boolean isVideoDownloading(String placement, String timeStamp) {
		for (Map.Entry<String, AppAd> adEntry : downloadingAds.entrySet()) {
			if (adEntry.getKey().equals(
			    placement + AppExceptionHandler.G("") + timeStamp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a background download into the cache path for this placement and timestamp, then
	 * records it in downloadingAds; the callback later reports to the loader. It always returns
	 * false.
	 */
	static public boolean loadVideoFile(final AppAd ad,
	    final String placement, final AppModuleLoader loader, final boolean cacheOnly) {
		AppMediaDownloader.AppMediaDownloaderListener downloadListener = new AppMediaDownloader.AppMediaDownloaderListener() {
			@Override
			public void onCompleted(String localPath) {
				if (downloadingAds.get(placement + AppJSInterface.G("") + ad.getTimeStamp()) != null) {
					downloadingAds.remove(placement + AppEncryption.m("")
					    + ad.getTimeStamp());
				}

				// A null path means the download failed and the loader gets "videoDownloadFailed";
				// on success the local path is saved with the ad and "cached" is reported.
				if (localPath == null) {
					// failed
					AppLog.e("", AppJSInterface.G(""));
					if (loader != null) {
						loader.onModuleCompleted("videoDownloadFailed", cacheOnly);
					}
				} else {
					ad.setMediaLocalPath(localPath);
					// we modified the ad above, so save it again.
					AppModuleCache.saveAdToFile(
					    AppModuleCache.getAdFileName(placement, ad.getTimeStamp()),
					    ad);

					// video downloaded
					if (loader != null) {
						loader.onModuleCompleted("cached", cacheOnly);
					}
				}
			}
		};

		// With a timestamp of 0, nothing is downloaded and the loader is never called.
		if (ad.getTimeStamp() != 0) {
			File videoFile = AppModuleCache.getVideoFileName(placement,
			    ad.getTimeStamp());
			AppMediaDownloader.getInstance().downloadFileInBackground(ad.getMediaUrl(), videoFile.getParent(),
			    videoFile.getName(), downloadListener);
			downloadingAds.put(placement + AppExceptionHandler.G("")
			    + ad.getTimeStamp(), ad);
		}

		return false;
	}

	/**
	 * Needs activity and rootLayout from displayModuleInCurrentActivity; setting the path at the
	 * end starts preparation, which leads to onPrepared.
	 */
	@SuppressLint("NewApi")
	void createVideoView() {
		videoView = new AppVideoView(activity, ad);
		// Keeps the failing player so setMuted can still reach it, and records the error.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppLog.w("",
				    AppAd.G("") + what
				        + AppDeviceParamaters.G("") + extra);
				videoView.setMediaPlayer(mp);
				mediaError = true;
				return false;
			}
		});
		// Stores the player, sends any pending countdown request, pushes the remaining and skip
		// times, then starts polling progress.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				AppLog.d("", AppJSInterface.G(""));
				videoView.setMediaPlayer(mp);
				mediaError = false;
				prepared = true;
				if (startRequested && !skipStarted) {
					skipStarted = true;
					int allowSkip = ad.getAllowSkip();
					int skipTime = (videoView.getDuration() / 1000);
					loadSkipUrl(allowSkip, skipTime);
				}
				// Example: a duration of 30000 ms with a paused position of 0 sends 30 seconds.
				int remaining = (videoView.getDuration() - videoView
				    .getLastPausedPosition()) / 1000;
				updateRemaining(remaining);
				int skipRemaining = ((videoView.getSkipAllowTime() * 1000) - videoView
				    .getLastPausedPosition()) / 1000;
				if (skipRemaining >= 0) {
					updateSkipTime(skipRemaining);
				}
				// Polls every 500 ms. Example: a position of 10000 ms in a 40000 ms video gives
				// 0.25, so the 25% tracker fires.
				videoView.post(new Runnable() {
					@Override
					public void run() {
						if (videoView == null) {
							// destroyed already
							return;
						}
						if (!progress25Tracked
						    && ((float) videoView.getCurrentPosition() / videoView
						        .getDuration()) >= 0.25) {
							progress25Tracked = true;
							trackUrl(ad.getMediaProgress25Url());
						}
						if (!progress50Tracked
						    && ((float) videoView.getCurrentPosition() / videoView
						        .getDuration()) >= 0.5) {
							progress50Tracked = true;
							trackUrl(ad.getMediaProgress50Url());
						}
						if (!progress75Tracked
						    && ((float) videoView.getCurrentPosition() / videoView
						        .getDuration()) >= 0.75) {
							progress75Tracked = true;
							trackUrl(ad.getMediaProgress75Url());
						}
						// Stops rescheduling once all three trackers have fired. With a zero
						// duration the float ratio is NaN at position 0, so no tracker fires and
						// polling continues.
						if (!progress25Tracked || !progress50Tracked || !progress75Tracked) {
							videoView.postDelayed(this, 500);
						}
					}
				});
			}
		});
		// VideoView gained setOnInfoListener in API 17, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					AppLog.w("",
					    AppAd.G("")
					        + what + AppFileEncryption.G("") + extra);
					return false;
				}
			});
		}
		// Natural completion marks the skip tracker as sent so it cannot fire afterwards.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				AppLog.d("", AppFileEncryption.G(""));
				skipUrlTracked = true; // no need to track skip after video
				                       // finished.
				onVideoFinished(false);
			}
		});
		LayoutParams vlp = new LayoutParams(LayoutParams.MATCH_PARENT,
		    LayoutParams.MATCH_PARENT);
		// Both branches fill the parent; without aspect ratio the view is pinned to all four
		// edges.
		if (ad.isKeepAspectRatio()) {
			vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			vlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			vlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		rootLayout.addView(videoView, vlp);
		videoView.setVideoPath(ad.getMediaLocalPath());
	}

	/**
	 * Returns false until a player is known, which happens only after prepare or an error.
	 */
	boolean setMuted(boolean muted) {
		if (videoView != null) {
			MediaPlayer mp = videoView.getMediaPlayer();
			if (mp != null) {
				// Full volume or silence on both channels; no level in between.
				float left = !muted ? 1 : 0;
				float right = !muted ? 1 : 0;
				try {
					mp.setVolume(left, right);
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.printStackTrace("", e);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Sizes contentLayout to the ad and centers it with left and top margins.
	 */
	public void updateLayout(int orientation) {
		try {
			int screenHeight = 0, screenWidth = 0;
			int[] screenWidthHeight = AppDeviceParamaters.getScreenWidthHeight(activity);
			screenWidth = screenWidthHeight[0];
			screenHeight = screenWidthHeight[1];

			LayoutParams cllp = null;
			// Width and height are swapped when the screen orientation does not match the ad's
			// shape. Example: a 1280x720 ad on a 1080x1920 portrait screen becomes 720x1280 with
			// margins 180 and 320.
			if (orientation == Configuration.ORIENTATION_PORTRAIT && width > height
			    || orientation == Configuration.ORIENTATION_LANDSCAPE && width < height) {
				// rotated.
				MarginLayoutParams cmlp = new MarginLayoutParams(height, width);
				cmlp.setMargins((screenWidth - height) / 2,
				    (screenHeight - width) / 2, 0, 0);
				cllp = new LayoutParams(cmlp);
				// Only updates a layout that is already a child of rootLayout; margins turn
				// negative when the ad is larger than the screen.
				if (contentLayout.getParent() == rootLayout) {
					rootLayout.updateViewLayout(contentLayout, cllp);
				}
			} else {
				MarginLayoutParams cmlp = new MarginLayoutParams(width, height);
				cmlp.setMargins((screenWidth - width) / 2,
				    (screenHeight - height) / 2, 0, 0);
				cllp = new LayoutParams(cmlp);
				if (contentLayout.getParent() == rootLayout) {
					rootLayout.updateViewLayout(contentLayout, cllp);
				}
			}
		} catch (Exception e) {
			AppLog.printStackTrace("", e);
		}
	}

	/**
	 * A non-null activity replaces the stored one. Views are added in drawing order: background,
	 * video, then contentLayout holding the overlay and start/end pages.
	 */
	public boolean displayModuleInCurrentActivity(Activity newActivity) {
		if (newActivity != null) {
			activity = newActivity;
		}
		handler = new Handler();
		// contentLayout is replaced with a fresh one bound to this activity, so views left from an
		// earlier display are not carried over.
		rootLayout = new RelativeLayout(activity);
		// create a new content layout to avoid view issues
		contentLayout = new RelativeLayout(activity);
		rootLayout.setBackgroundColor(Color.BLACK);
		// The mask fraction becomes a 0–255 alpha; 0.5 gives 127 because the cast truncates 127.5.
		int maskAlphaValue = (int) (ad.getMaskAlpha() * 255);
		rootLayout.getBackground().setAlpha(maskAlphaValue);
		setupBackground();
		// Autoplay attaches the overlay at once, so playback starts when it loads; otherwise the
		// starting page waits for a "play" command.
		if (ad.isAutoPlay()) {
			createVideoView();
			showOverlay();
			setOverlayHidden(true);
		} else {
			createVideoView();
			hasStartingHtml = loadOverlayHtml(false);
		}

		// Added after the video view, so overlay and start/end pages draw above the video.
		rootLayout.addView(contentLayout);
		Configuration config = activity.getResources().getConfiguration();

		updateLayout(config.orientation);

		LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT,
		    LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		activity.addContentView(rootLayout, rlp);
		return true;
	}

	/**
	 * Returns true only when the ad supplies the HTML. A missing ending page leaves no view at
	 * all; a missing starting page is replaced by a formatted default built from height and width.
	 */
	boolean loadOverlayHtml(boolean isEnd) {
		// Any previous start or end page is destroyed, so each call builds a fresh view.
		if (endWebView != null) {
			contentLayout.removeView(endWebView);
			endWebView.destroy();
			endWebView = null;
		}
		boolean hasHtml = false;
		String overlayHtml;
		if (isEnd) {
			overlayHtml = ad.getEndingHtml();
			if (overlayHtml == null || "".equals(overlayHtml)) {
				return hasHtml;
			} else {
				hasHtml = true;
			}
		} else {
			overlayHtml = ad.getStartingHtml();
			if (overlayHtml == null || "".equals(overlayHtml)) {
				overlayHtml = String.format(AppFileEncryption.G(""), height, width);
				hasHtml = false;
			} else {
				hasHtml = true;
			}
		}
		if (endWebView == null) {
			endWebView = new AppWebView(activity, this);
			endWebView.setBackgroundColor(Color.TRANSPARENT);
			endWebView.setVisibilityControl(false);
			LayoutParams owlp = new LayoutParams(LayoutParams.MATCH_PARENT,
			    LayoutParams.MATCH_PARENT);
			owlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			// detach it from the parent if there is any
			ViewGroup parent = (ViewGroup) endWebView.getParent();
			if (parent != null) {
				parent.removeView(endWebView);
			}
			contentLayout.addView(endWebView, owlp);
			// Focus lets the view receive the back key handled below.
			endWebView.requestFocus();
		}
		setEndHidden(false);
		endWebView.setLoadingURL(null);
		loadHtml(endWebView, overlayHtml);
		// On the ending page, back tears the ad down and the overlay content is cleared.
		if (isEnd) {
			endWebView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						destroyAd();
						return true;
					}
					return false;
				}
			});

			if (overlayWebView != null) {
				overlayWebView.clearView();
			}
		}
		return hasHtml;
	}

	/**
	 * The first load reported by any web view marks the module loaded and notifies both listeners
	 * once.
	 */
	@Override
	public void onAppModuleLoaded(WebView view) {
		if (!loaded) {
			loaded = true;
			loaderListener.onModuleCompleted("loaded",
			    cacheRequested);
			onLoaded(listener, placement);
		}
		// Each overlay load, including the reload in replayVideo, starts playback.
		if (view == overlayWebView) {
			AppLog.d("", AppFileEncryption.G(""));
			startPlayback();
		}
	}

	@Override
	public void onLinkClick(WebView view, String url) {
		AppLog.d("",
		    AppFileEncryption.G("") + url);
		// A click on the overlay pauses the video and reports the click, without click tracking.
		if (view == overlayWebView) {
			pause();
			if (listener != null) {
				onClicked(listener, placement, url);
			}
		} else {
			if (view == endWebView) {
				if (listener != null) {
					onClicked(listener, placement, url);
				}
			}
			// Clicks from the other views are tracked when tracking is on: a per-URL entry is
			// tried first, then a second lookup with a fixed key.
			boolean trackUrls = ad.isShouldClickTrack();
			boolean realTime = ad.isRealTimeClickTracking();
			HashMap<String, String> clickUrlMap = ad.getClickTrackUrls();
			if (trackUrls && clickUrlMap != null) {
				AppLog.d("", AppExceptionHandler.G(""));
				String clickUrl = clickUrlMap.get(url);
				if (clickUrl == null) {
					clickUrl = clickUrlMap.get("");
					if (clickUrl != null) {
						AppLog.d("",
						    AppFileEncryption.G(""));
						trackClick(context, clickUrl, realTime);
					}
				} else {
					AppLog.d("",
					    AppExceptionHandler.G("") + url);
					trackClick(context, clickUrl, realTime);
				}
			} else {
				AppLog.d("", AppFileEncryption.G(""));
			}
		}
	}

	/**
	 * Sends the close tracker when tracking is on and the URL is non-empty, then tears down in
	 * every case.
	 */
	@Override
	public void onCloseClick(WebView view) {
		AppLog.d("", AppExceptionHandler.G(""));

		boolean trackUrls = ad.isShouldClickTrack();
		boolean realTime = ad.isRealTimeCloseTracking();
		String closeUrl = ad.getCloseTrackingUrl();
		if (!trackUrls) {
			AppLog.d("", AppExceptionHandler.G(""));
		} else if (closeUrl != null && closeUrl.length() > 0) {
			AppLog.d("", AppFileEncryption.G("") + closeUrl);
			trackClick(context, closeUrl, realTime);
		}

		destroyAd();
	}

	/**
	 * Acts only while playing; rounds to whole seconds. Example: duration 30000, position 12400
	 * gives 18 remaining, and a 5 s skip time gives -7.
	 */
	@Override
	public void pause() {
		if (videoView != null && playing) {
			paused = true;
			videoView.onPause();
			remainingSeconds = Math.round((videoView.getDuration() - videoView
			    .getCurrentPosition()) / 1000f);
			skipRemaining = Math
			    .round(((videoView.getSkipAllowTime() * 1000) - videoView
			        .getCurrentPosition()) / 1000f);
			AppLog.d("", AppExceptionHandler.G("")
			    + remainingSeconds);
		}
	}

	/**
	 * The saved times are pushed even when nothing was paused, so before any pause they are 0.
	 */
	@Override
	public void resume() {
		if (videoView != null && paused) {
			paused = false;
			videoView.onResume();
		}
		updateRemaining(remainingSeconds);
		if (skipRemaining >= 0) {
			updateSkipTime(skipRemaining);
		}
	}

	/**
	 * Runs the close path once, including its close tracking.
	 */
	@Override
	public void destroyModule() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		onCloseClick(endWebView);
	}

	@Override
	public void setListener(AppModuleListener listener) {
		this.listener = listener;
	}

	/**
	 * Needs an ad to be loaded.
	 */
	@Override
	public boolean isDisplayOnComplete() {
		return ad.isDisplayOnComplete();
	}

	/**
	 * Loads inline HTML with no base URL; the MIME type and encoding come from helper strings.
	 */
	void loadHtml(WebView webView, String html) {
		webView.loadDataWithBaseURL(null, html, AppExceptionHandler.G(""), AppFileEncryption.G(""), null);
	}

}
