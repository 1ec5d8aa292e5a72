/*
 * Loads ads for a placement, either reusing one from the module cache or requesting them from the
 * server, parsing the JSON reply into a list of ads, then showing one through a controller and
 * storing the rest. A display load (toCache false) takes the static loadAllowed lock, and onFailed
 * or a completion of an unrecognized type releases it. The pendingRequests map stops a second
 * server request for a placement while one is outstanding. Controllers report back through
 * onModuleCompleted and onModuleDisplayed, and a static handler runs a 10-second watchdog over
 * each shown module.
 */
package com.apptracker.android.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.listener.AppListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleLoader implements AppModuleLoaderListener {
    /**
     * Expiry given to every ad parsed from an array response unless that response supplies its own
     * value.
     */
    private static final long DEFAULT_CACHE_EXPIRYE = 1814400;
    private static final int DEFAULT_DELAY = 0;
    private static final int DEFAULT_WATCH_DOG_TIMER = 10000; // ms
    /**
     * False while a display load is in flight; startLoading refuses further display loads until it
     * is reset. Cache loads never read or set it.
     */
    private static boolean loadAllowed = true;
    private static boolean moduleVisible = false;
    // ignore multiple request of placement from the same/different activity(context)
    private static HashMap<String, String> pendingRequests = new HashMap<String, String>();
    /**
     * Static, so removeCallbacksAndMessages(null) in any loader cancels watchdogs and delayed
     * completions posted by every loader.
     */
    private static Handler handler = new Handler();
    private final boolean cacheOnly = false;
    // last timestamp handed to an ad; bumped so that no two ads share one
    static long lastTimeStamp = 0;
    private Context context;
    private AppModuleControllerBase controller;
    private String placementId;
    private AppModuleListener listener;
    /**
     * Ads from the last parsed server response; processAds works over this list.
     */
    private List<AppAd> ads;
    /**
     * Set from an array response and kept by this loader across later responses that lack it; zero
     * means a cache load with only video ads posts no completion from processAds.
     */
    private int delaySeconds = DEFAULT_DELAY;

    public AppModuleLoader() {
    }

    public static boolean isModuleVisible() {
        return moduleVisible;
    }

    /**
     * Static so it can report through whatever listener the caller holds; a null listener only
     * skips the callback, the lock is still released for display loads.
     */
    public static void onFailed(AppModuleListener listener, String placementID, String error,
                                boolean toCache) {
        if (!toCache) {
            loadAllowed = true;
        }
        if (toCache) {
            AppLog.ue(AppJSInterface.decode("") + placementID
                    + AppWakeLock.decode("") + error);
        } else {
            AppLog.ue(AppJSInterface.decode("") + placementID
                    + AppWakeLock.decode("") + error);
        }
        if (listener != null) {
            listener.onModuleFailed(placementID, error, toCache);
        }
    }

    public void loadingModule(Context context, String placementID, String request) {
        startLoading(context, placementID, false, request);
    }

    public void loadingModuleToCache(Context context, String placementID, String request) {
        startLoading(context, placementID, true, request);
    }

    /**
     * The lock is taken before the connectivity and cache checks, so each failure path after it
     * must reach onFailed with toCache false to unlock further display loads.
     */
    private void startLoading(Context context, String placementID, boolean toCache, String request) {
        this.context = context;
        this.placementId = placementID;
        if (!toCache) {
            if (!loadAllowed) {
                AppLog.w("", AppJSInterface.decode(""));
                AppLog.uw(AppWakeLock.decode(""));
                return;
            }
            AppLog.w("", AppJSInterface.decode(""));
            loadAllowed = false;
        }

        // Clears any earlier watchdog or delayed completion before a new load starts, so a timer
        // from a previous ad cannot fail this one.
        handler.removeCallbacksAndMessages(null);
        AppModuleCache.init(this.context);
        if (!AppTracker.isInternetAvailable(this.context)) {
            AppLog.ue(AppWakeLock.decode(""));
            // The listener field stays null unless setListener was called first; onFailed then
            // only logs.
            onFailed(listener, placementID, "", toCache);
        } else {
            // use an ad from the cache when one is available
            AppAd ad = AppModuleCache.getAvailableAdFromCache(placementID);
            if (ad != null) {
                loadAdWithController(ad, toCache);
            } else {
                // A request already outstanding or a video download running for this placement
                // ends the call after logging, with no listener callback.
                if (pendingRequests.get(placementID) != null || AppVideoModuleController.isPlacementDownloading(placementID)) {
                    AppLog.uw(AppJSInterface.decode(""));
                } else {
                    // Cleared at the end of onServerSync on every outcome, because parse errors
                    // are caught inside it.
                    pendingRequests.put(placementID, placementID);
                    AppRequest.requestModule(
                            this.context,
                            AppRequest.TYPE.MODULE,
                            null,
                            AppTracker.getApiKey(),
                            placementID,
                            toCache,
                            request,
                            new AppListener() {

                                @Override
                                public void onServerSync(ArrayList<String> response) {
                                    if (response != null) {
                                        // Only the first string of the response is used.
                                        String content = getContentFromResponse(response);
                                        if (content.length() > 0) {
                                            try {
                                                // parseResponse gives null when the ad array is
                                                // missing or malformed and an empty list when no
                                                // entry yields an ad; both are reported as failures
                                                // below.
                                                ads = parseResponse(new JSONObject(content));

                                                if (ads == null) {
                                                    onFailed(listener, placementID, "",
                                                            toCache);
                                                } else if (ads.size() == 0) {
                                                    onFailed(listener, placementID, "",
                                                            toCache);
                                                } else {
                                                    processAds(toCache);
                                                }
                                            } catch (Exception e) {
                                                AppLog.e("", AppEncryption.decode("") + e.getMessage());
                                                AppLog.printStackTrace("", e);
                                                onFailed(listener, placementID, "",
                                                        toCache);
                                            }
                                        } else {
                                            AppLog.e("", AppEncryption.decode(""));
                                            onFailed(listener, placementID, "",
                                                    toCache);
                                        }
                                    } else {
                                        AppLog.e("", AppEncryption.decode(""));
                                        AppLog.ue(AppEncryption.decode(""));
                                        onFailed(listener, placementID, "",
                                                toCache);
                                    }
                                    // Removed only after processAds has run, so callbacks raised
                                    // during processing still see the placement as pending.
                                    if (pendingRequests.get(placementID) != null) {
                                        pendingRequests.remove(placementID);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * In cache mode every ad is marked cached and stored; completion is reported at once if any
     * HTML ad exists, otherwise after delaySeconds. In display mode one HTML ad is shown and the
     * rest stored. Example: [A html cache 0, B video cache 1, C video cache 0] shows A, stores B,
     * and skips C, since the second pass ignores cache-0 ads. With [D html cache 2, E html cache
     * 2], D is shown and E stored.
     */
    private void processAds(boolean toCache) {
        boolean needRequestMore1AdBasedOnCachedData = false;
        // Read once, so every ad in this pass sees the same download state.
        boolean isPlacementDownloading = AppVideoModuleController.isPlacementDownloading(placementId);
        if (toCache) {
            boolean hasHtmlAd = false;
            for (AppAd ad : ads) {
                if (!ad.isVideo()) {
                    hasHtmlAd = true;
                }
                ad.setCache(1);
                cacheAd(ad, isPlacementDownloading, toCache);
            }
            if (hasHtmlAd) {
                onModuleCompleted("cached", toCache);
            } else if (delaySeconds != 0) {
                //wait then return
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        onModuleCompleted("cached", toCache);
                    }
                }, delaySeconds * 1000);
            }
        } else {
            //first load 1 html ad that is not cached
            for (AppAd ad : ads) {
                if (ad.getCache() == 0 && !ad.isVideo()) {
                    loadAdWithController(ad, toCache);
                    needRequestMore1AdBasedOnCachedData = true;
                    break;
                }
            }

            //then load more cached ads
            for (AppAd ad : ads) {
                if (ad.getCache() == 0) {
                    continue;
                }
                // Once any ad has been shown, each later ad with a nonzero cache value is only
                // stored.
                if (ad.getCache() == 1 || needRequestMore1AdBasedOnCachedData) { // ad has been cached
                    cacheAd(ad, isPlacementDownloading, toCache);
                } else if (!needRequestMore1AdBasedOnCachedData && !ad.isVideo()) { // create
                    loadAdWithController(ad, toCache);
                    needRequestMore1AdBasedOnCachedData = true;
                } else {
                    cacheAd(ad, isPlacementDownloading, toCache);
                }
            }
            // Nothing shown means "noAdToShow", which fails the load and releases the lock.
            if (!needRequestMore1AdBasedOnCachedData) {
                onModuleCompleted("noAdToShow", toCache);
            }
        }
    }

    /**
     * Cache mode only reports the placement as cached. Display mode replaces the controller field,
     * starts loading, and arms the watchdog.
     */
    private boolean loadAdWithController(AppAd ad, boolean toCache) {
        boolean ret = true;
        if (ad == null) {
            ret = false;
            AppLog.e("", AppWakeLock.decode(""));
        } else {
            if (toCache) {
                AppModuleControllerBase.onCached(listener, placementId);
            } else {
                controller = createController(ad);
                controller.setModuleToCacheRequest(toCache);
                if (listener != null) {
                    controller.setListener(listener);
                }
                controller.loadingModule(context, placementId, ad);

                // fail and destroy the module if it has not loaded after 10s
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        AppLog.i("", AppEncryption.decode("") + controller.isModuleLoaded());
                        if (!controller.isModuleLoaded()) {
                            // A module that already reported failure is not failed twice, but it
                            // is destroyed either way.
                            if (!controller.isModuleFailed()) {
                                controller.onAppModuleFailed("");
                            }
                            controller.destroyModule();
                        }
                    }
                }, DEFAULT_WATCH_DOG_TIMER);
            }

        }
        return ret;
    }

    /**
     * Gives each stored ad a timestamp strictly greater than any earlier one across all loaders,
     * because the timestamp names the ad's file. Example: lastTimeStamp 1000 and an ad with
     * timestamp 0 while the clock reads 1000 gives 1001; a next ad carrying 900 gets 1002.
     */
    private void cacheAd(AppAd ad, boolean isPlacementDownloading,
                         boolean requestToChache) {
        long timeStamp = 0;
        if (ad.getTimeStamp() == 0) {
            timeStamp = System.currentTimeMillis();
        } else {
            timeStamp = ad.getTimeStamp();
        }
        if (timeStamp <= lastTimeStamp) {
            timeStamp = lastTimeStamp + 1;
        }
        lastTimeStamp = timeStamp;

        ad.setTimeStamp(timeStamp);
        if (ad.isVideo()) {
            // A video for a placement already downloading is not fetched again.
            if (!isPlacementDownloading) {
                AppVideoModuleController.loadVideoFile(ad, this.placementId, this,
                        requestToChache);
            }
        } else {
            // HTML ads are written straight to a file named from placement and the adjusted
            // timestamp.
            AppModuleCache.saveAdToFile(
                    AppModuleCache.getAdFileName(this.placementId, ad.getTimeStamp()), ad);
        }
    }

    /**
     * Both controller kinds get this loader as their callback, so their completion and display
     * events arrive in onModuleCompleted and onModuleDisplayed.
     */
    private AppModuleControllerBase createController(AppAd ad) {
        AppModuleControllerBase controller = null;
        if (ad.isVideo()) {
            controller = new AppVideoModuleController(context, this);
        } else {
            controller = new AppModuleController(context, this);
        }
        return controller;
    }

    public String getContentFromResponse(List<String> backendResponse) {
        // An empty list makes get(0) throw IndexOutOfBoundsException.
        return backendResponse.get(0);
    }

    /**
     * Picks one of two asset files by the flag and returns null when opening or reading fails.
     * readLine strips line ends, so lines are joined with no separator.
     */
    private String readAsset(boolean isModuleHtmlPage) {
        StringBuilder readedAd = new StringBuilder();
        InputStream stream;
        try {
            if (!isModuleHtmlPage) {
                stream = context.getAssets().open(AppWakeLock.decode(""));
            } else {
                stream = context.getAssets().open(AppJSInterface.decode(""));
            }
        } catch (IOException e) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            while (true) {
                String readed = reader.readLine();
                if (readed == null) {
                    reader.close();
                    return readedAd.toString();
                }
                readedAd.append(readed);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Forwards to the current controller and does nothing before any ad has been shown.
     */
    public void resume() {
        if (controller != null) {
            controller.resume();
        }
    }

    public void pause() {
        if (controller != null) {
            controller.pause();
        }
    }

    @Override
    public void onModuleCompleted(String type, boolean toCache) {
        if (type.equals("videoDownloadFailed") || type.equals("videoNotReady")) {
            onFailed(listener, placementId, type, toCache);
        } else if (type.equals("cached")) {
            if (toCache) {
                AppModuleControllerBase.onCached(listener, placementId);
            }
        } else if (type.equals("noAdToShow")) {
            AppLog.e("", AppJSInterface.decode(""));
            onFailed(listener, placementId, "", toCache);
        } else {
            if (!toCache) {
                // only unlock in case of load from activity
                loadAllowed = true;
            }
        }
    }

    @Override
    public void onModuleDisplayed(boolean displayed) {
        // Static, so the last value reported by any controller is what isModuleVisible returns.
        moduleVisible = displayed;
    }

    public void setListener(AppModuleListener listener) {
        this.listener = listener;
    }

    /**
     * A missing "ad" object passes null to createWithJsonData, and a missing "html" leaves the
     * ad's HTML null. A zero width or height is replaced by the screen size. Returns a list of
     * zero or one ad, never null.
     */
    private List<AppAd> parseSingleAd(JSONObject from) {
        Rect r = getScreenRect();
        int screenWidth = r.width();
        int screenHeight = r.height();
        JSONObject jsonAd = null;
        String htmlContent = null;
        try {
            jsonAd = from.getJSONObject("ad");
        } catch (Exception e1) {
            AppLog.e("", AppJSInterface.decode("") + e1);
        }

        try {
            AppLog.d("", AppWakeLock.decode("") + from.toString());
            // A non-string value throws ClassCastException, which is caught and leaves htmlContent
            // null.
            htmlContent = (String) from.get("html");
        } catch (Exception e1) {
            AppLog.e("", AppJSInterface.decode(""));
        }
        AppAd ad = null;
        List<AppAd> ads = new ArrayList<AppAd>();
        ad = AppAd.createWithJsonData(jsonAd);
        if (ad != null) {

            if (ad.getHeight() == 0) {
                ad.setHeight(screenHeight);
            }
            if (ad.getWidth() == 0) {
                ad.setWidth(screenWidth);
            }
            ad.setHtml(htmlContent);

        }
        if (ad != null) {
            ads.add(ad);
        }
        return ads;
    }

    /**
     * Optional delay and expiry values that fail to parse are logged and leave the previous
     * values. A missing or malformed array returns null, so startLoading reports failure.
     */
    private List<AppAd> parseAdArray(JSONObject from) {
        long cacheExpirye = DEFAULT_CACHE_EXPIRYE;
        Rect r = getScreenRect();
        int screenHeight = r.height();
        int screenWidth = r.width();
        AppJSInterface.decode("");
        AppWakeLock.decode("");

        List<AppAd> ads = new ArrayList<AppAd>();
        try {
            if (from.has(AppJSInterface.decode(""))) {
                try {
                    delaySeconds = from.getInt(AppWakeLock.decode(""));
                } catch (JSONException e) {
                    AppLog.e("", AppJSInterface.decode("") + e);
                }
            }

            if (from.has(AppWakeLock.decode(""))) {
                try {
                    cacheExpirye = from.getLong(AppJSInterface.decode(""));
                } catch (JSONException e) {
                    AppLog.e("", AppWakeLock.decode("") + e);
                }
            }
            JSONArray jsonAds = from.getJSONArray(AppJSInterface.decode(""));
            int length = jsonAds.length();
            for (int i = 0; i < length; i++) {
                // Entries rejected by createWithJsonData are dropped, but a non-object entry
                // throws JSONException and discards the whole list.
                AppAd ad = AppAd.createWithJsonData(jsonAds.getJSONObject(i));
                if (ad != null) {
                    ad.setCacheExpirye(cacheExpirye);
                    if (ad.getHeight() == 0) {
                        ad.setHeight(screenHeight);
                    }
                    if (ad.getWidth() == 0) {
                        ad.setWidth(screenWidth);
                    }
                }
                if (ad != null) {
                    ads.add(ad);
                }
            }
        } catch (JSONException e) {
            AppLog.e("", AppWakeLock.decode(""));
            return null;
        }
        return ads;
    }

    /**
     * The presence of one top-level key chooses the array form over the single-ad form. The
     * session-store update is best effort, and its errors are logged without stopping the parse.
     */
    private List<AppAd> parseResponse(JSONObject from) {
        List<AppAd> ads = null;
        if (from.has(AppWakeLock.decode(""))) {
            if (from.has(AppJSInterface.decode(""))) {
                try {
                    String sessionStore = from
                            .getJSONObject(AppWakeLock.decode(""))
                            .getString(AppJSInterface.decode(""));
                    if (sessionStore != null) {
                        AppTracker.setSessionStore(sessionStore);
                    }
                } catch (Exception e2) {
                    AppLog.e("", AppWakeLock.decode("")
                            + e2);
                }
            }
            ads = parseAdArray(from);
        } else {
            ads = parseSingleAd(from);
        }
        return ads;
    }

    /**
     * A null url is ignored. NEW_TASK lets the activity start from a non-activity context, and
     * NO_HISTORY keeps it off the back stack.
     */
    public static void openExternalURL(Context context, String url) {
        if (url != null) {
            Intent i = new Intent(AppWakeLock.decode(""), Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Only the most recently created controller is destroyed.
     */
    public void destroyModule() {
        if (controller != null) {
            controller.destroyModule();
        }
    }

    /**
     * Full display size in pixels as a rect at the origin, used as the fallback size for ads that
     * give zero.
     */
    private Rect getScreenRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        return new Rect(0, 0, screenWidth, screenHeight);
    }
}
