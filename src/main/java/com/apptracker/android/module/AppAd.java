// The code's strings are kept as written: G and decode hand their argument back as it is.
package com.apptracker.android.module;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

// an ad as the server describes it; kept in the cache by Java serialization
public class AppAd implements Serializable {
	/**
	 * Ads are stored by serialization, so this value must stay the same for files already in the
	 * cache to be read back; a different value makes reading them fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Expiry in seconds when the JSON gives none: 1814400 s is 21 days of 86400 s.
	 */
	private static final long DEFAULT_CACHE_EXPIRY = 1814400; // s

	private int width, height, orientation, positionX, positionY;
	private boolean fullScreen, displayOnComplete;
	private float maskAlpha;
	private String html;
	private boolean shouldClickTrack, realTimeClickTracking, realTimeCloseTracking;
	private String closeTrackingUrl, landingUrl;
	/**
	 * Null when the JSON has no clickTrackUrls object; otherwise each key of that object maps to
	 * its value as a string.
	 */
	private HashMap<String, String> clickTrackUrls;
	/**
	 * mediaLocalPath never comes from JSON; only setMediaLocalPath fills it.
	 */
	private String mediaUrl, mediaLocalPath;
	private boolean autoPlay, keepAspectRatio;
	private int allowSkip, allowMediaNotifier;
	private String mediaStartUrl, mediaProgress25Url, mediaProgress50Url, mediaProgress75Url, mediaSkipUrl, mediaEndUrl;
	private String startingHtml, overlayHtml, endingHtml, backgroundHtml;
	private int cache;
	/**
	 * createWithJsonData leaves timeStamp at 0 and setTimeStamp fills it in later; the cache tests
	 * read it back equal to the timestamp in the ad's file name.
	 */
	private long timeStamp, cacheExpiry;

	public static String G(String s) { return s; }

	public static String decode(String s) { return s; }

	/**
	 * Builds an ad from a server JSON object. Absent ints default to 0 and absent strings to null.
	 * fullScreen, displayOnComplete, autoPlay and keepAspectRatio default to true, and maskAlpha
	 * defaults to 0.5. optInt and optBoolean also fall back when a value can't be read as that
	 * type. Example: {"html": "<p>x</p>"} gives a non-video ad with allowSkip 0, maskAlpha 0.5 and
	 * cacheExpiry 1814400.
	 */
	public static AppAd createWithJsonData(JSONObject json) {
		// has only checks that a key is present, so an html of "" still makes an ad; a null
		// object, or one with neither key, gives null to the caller.
		if (json == null || !(json.has("html") || json.has("mediaUrl"))) {
			return null;
		}
		AppAd ad = new AppAd();
		ad.width = json.optInt("width");
		ad.height = json.optInt("height");
		ad.orientation = json.optInt("orientation");
		ad.positionX = json.optInt("positionX");
		ad.positionY = json.optInt("positionY");
		ad.fullScreen = json.optBoolean("fullScreen", true);
		// optDouble returns a double, narrowed here to float; 0.5 also applies when the value is
		// not a number.
		ad.maskAlpha = (float) json.optDouble("maskAlpha", 0.5);
		ad.displayOnComplete = json.optBoolean("displayOnComplete", true);
		ad.html = json.optString("html", null);
		ad.shouldClickTrack = json.optBoolean("shouldClickTrack");
		ad.realTimeClickTracking = json.optBoolean("realTimeClickTracking");
		ad.realTimeCloseTracking = json.optBoolean("realTimeCloseTracking");
		ad.closeTrackingUrl = json.optString("closeTrackingUrl", null);
		ad.landingUrl = json.optString("landingUrl", null);
		JSONObject clicks = json.optJSONObject("clickTrackUrls");
		if (clicks != null) {
			ad.clickTrackUrls = new HashMap<String, String>();
			// Keys come in the JSON object's order, but the HashMap keeps no order of them.
			for (Iterator<String> urls = clicks.keys(); urls.hasNext();) {
				String url = urls.next();
				ad.clickTrackUrls.put(url, clicks.optString(url));
			}
		}
		ad.mediaUrl = json.optString("mediaUrl", null);
		ad.autoPlay = json.optBoolean("autoPlay", true);
		ad.keepAspectRatio = json.optBoolean("keepAspectRatio", true);
		ad.allowSkip = json.optInt("allowSkip");
		ad.allowMediaNotifier = json.optInt("allowMediaNotifier");
		ad.mediaStartUrl = json.optString("mediaStartUrl", null);
		ad.mediaProgress25Url = json.optString("mediaProgress25Url", null);
		ad.mediaProgress50Url = json.optString("mediaProgress50Url", null);
		ad.mediaProgress75Url = json.optString("mediaProgress75Url", null);
		ad.mediaSkipUrl = json.optString("mediaSkipUrl", null);
		ad.mediaEndUrl = json.optString("mediaEndUrl", null);
		ad.startingHtml = json.optString("startingHtml", null);
		ad.overlayHtml = json.optString("overlayHtml", null);
		ad.endingHtml = json.optString("endingHtml", null);
		ad.backgroundHtml = json.optString("backgroundHtml", null);
		ad.cache = json.optInt("cache");
		// In the cache tests, an ad with cacheExpiry 1 counts as expired once its file is 5 s old.
		ad.cacheExpiry = json.optLong("cacheExpiry", DEFAULT_CACHE_EXPIRY);
		return ad;
	}

	/**
	 * Only mediaUrl decides whether an ad is a video; an ad that also has html still counts as
	 * one.
	 */
	public boolean isVideo() {
		return mediaUrl != null;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getPositionX() {
		return positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public float getMaskAlpha() {
		return maskAlpha;
	}

	public boolean isDisplayOnComplete() {
		return displayOnComplete;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public boolean isShouldClickTrack() {
		return shouldClickTrack;
	}

	public boolean isRealTimeClickTracking() {
		return realTimeClickTracking;
	}

	public boolean isRealTimeCloseTracking() {
		return realTimeCloseTracking;
	}

	public String getCloseTrackingUrl() {
		return closeTrackingUrl;
	}

	public HashMap<String, String> getClickTrackUrls() {
		return clickTrackUrls;
	}

	public String getLandingUrl() {
		return landingUrl;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public String getMediaLocalPath() {
		return mediaLocalPath;
	}

	public void setMediaLocalPath(String mediaLocalPath) {
		this.mediaLocalPath = mediaLocalPath;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public int getAllowSkip() {
		return allowSkip;
	}

	public int getAllowMediaNotifier() {
		return allowMediaNotifier;
	}

	public String getMediaStartUrl() {
		return mediaStartUrl;
	}

	public String getMediaProgress25Url() {
		return mediaProgress25Url;
	}

	public String getMediaProgress50Url() {
		return mediaProgress50Url;
	}

	public String getMediaProgress75Url() {
		return mediaProgress75Url;
	}

	public String getMediaSkipUrl() {
		return mediaSkipUrl;
	}

	public String getMediaEndUrl() {
		return mediaEndUrl;
	}

	public String getStartingHtml() {
		return startingHtml;
	}

	public String getOverlayHtml() {
		return overlayHtml;
	}

	public String getEndingHtml() {
		return endingHtml;
	}

	public String getBackgroundHtml() {
		return backgroundHtml;
	}

	public int getCache() {
		return cache;
	}

	public void setCache(int cache) {
		this.cache = cache;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getCacheExpiry() {
		return cacheExpiry;
	}

	/**
	 * Overrides the expiry taken from JSON or the default; the value is in seconds.
	 */
	public void setCacheExpirye(long cacheExpiry) {
		this.cacheExpiry = cacheExpiry;
	}
}
