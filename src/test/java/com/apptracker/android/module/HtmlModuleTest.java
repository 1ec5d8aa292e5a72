/*
 * Robolectric tests of the whole path an ad takes through the loader. It is fetched from the test
 * server and cached, the module activity opens, and the page loads in AppWebView. Clicks, closes,
 * the back key, timeouts and failures then produce listener calls, tracking requests and cache
 * files. Each test drives loader with app, reads the listener calls as strings in calls and checks
 * the server's request log. Steps must run in the real order: cache or load, start the module
 * activity the app was asked to start, then finish the page load.
 */
package com.apptracker.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.track.AppTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HtmlModuleTest extends ModuleTestSupport {
	/**
	 * Text that the html placement's first page contains; the tests pass it to page to get the
	 * module's AppWebView.
	 */
	static final String FIRST_PAGE = "Get the offer";

	/**
	 * Shared start for the click and close tests: it caches html ads, asks to show one, starts the
	 * requested module activity and finishes the page load, leaving the ad visible.
	 */
	private ActivityController<AppModuleActivity> cacheAndShow() throws Exception {
		loader.loadingModuleToCache(app, "html", null);
		waitForCall("cached html");
		loader.loadingModule(app, "html", null);
		ActivityController<AppModuleActivity> module = startModuleActivity();
		finishLoading(page(module.get(), FIRST_PAGE));
		return module;
	}

	@Test
	public void cachesEachAdEncryptedAndAnswersACachedPlacementAtOnce() throws Exception {
		loader.loadingModuleToCache(app, "html", null);
		// The second cache request adds neither a server request nor a second cached call, as the
		// two assertions at the end show.
		loader.loadingModuleToCache(app, "html", null); // pending: ignored
		waitForCall("cached html");
		String[] files = cacheFiles();
		// The html answer holds two ads, each saved to its own file.
		assertEquals(2, files.length);
		byte[] saved = Files.readAllBytes(new File(AppModuleCache.getCacheDirPath(), files[0]).toPath());
		// One char per byte, so any plain copy of the page text would show up.
		assertFalse(new String(saved, "ISO-8859-1").contains(FIRST_PAGE));

		// With ads already cached, this request gets its cached call at once, with no further
		// /module request.
		loader.loadingModuleToCache(app, "html", null);
		assertEquals(Arrays.asList("cached html", "cached html"), calls);
		assertEquals(1, requestsTo("/module"));
	}

	@Test
	public void showsTheOldestCachedAdBehindItsMaskOnceLoaded() throws Exception {
		loader.loadingModuleToCache(app, "html", null);
		waitForCall("cached html");
		loader.loadingModule(app, "html", null);
		// The second display request starts no second module activity, as the null next started
		// activity below shows.
		loader.loadingModule(app, "html", null); // one display load at a time
		ActivityController<AppModuleActivity> module = startModuleActivity();
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		AppWebView page = page(module.get(), FIRST_PAGE);
		ViewGroup layout = (ViewGroup) page.getParent();
		View mask = layout.getChildAt(layout.indexOfChild(page) - 1);
		// The mask is the view just before the page in its layout; it stays invisible until the
		// page finishes loading.
		assertEquals(View.INVISIBLE, mask.getVisibility());

		finishLoading(page);
		assertEquals(Arrays.asList("cached html", "loaded html"), calls);
		assertTrue(AppModuleLoader.isModuleVisible());
		assertEquals(View.VISIBLE, mask.getVisibility());
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	@Test
	public void aDisplayLoadWithNothingCachedShowsTheFirstUncachedAdAndCachesTheRest() throws Exception {
		// With nothing cached, the display load fetches from the server itself, so the test waits
		// for the module activity request instead of a cached call.
		loader.loadingModule(app, "html", null);
		waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		finishLoading(page(startModuleActivity().get(), FIRST_PAGE));
		assertEquals(Arrays.asList("loaded html"), calls);
		// One ad is shown and one cache file is left, for the other ad of the answer.
		assertEquals(1, cacheFiles().length);
	}

	@Test
	public void aClickIsReportedTrackedAndOpenedIfTheAdIsNotClosedWithin15s() throws Exception {
		ActivityController<AppModuleActivity> module = cacheAndShow();
		AppWebView page = page(module.get(), FIRST_PAGE);
		// A link other than the page's own URL is taken over, so shouldOverrideUrlLoading returns
		// true and the click reaches the listener at once.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/offer"));
		assertTrue(calls.contains("clicked html"));
		// Waits until both click-tracking URLs reach the server.
		waitForRequests("/click/html.txt", "/track/click-pixel");

		// Moving the main looper 15 s on without a close makes the ad close itself, finish the
		// activity and open the clicked link in an intent whose data is that URL.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(calls.contains("closed html"));
		assertTrue(module.get().isFinishing());
		assertEquals("https://example.com/offer", shadowOf(module.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void thePageClosesTheAd() throws Exception {
		ActivityController<AppModuleActivity> module = cacheAndShow();
		// The bridge posts to the main looper, so idle must run before the close can be seen.
		script(page(module.get(), FIRST_PAGE)).onCloseClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("closed html", calls.get(calls.size() - 1));
		assertTrue(module.get().isFinishing());
		assertFalse(AppModuleLoader.isModuleVisible());
		// Showing and closing one of the two cached ads leaves one cache file.
		assertEquals(1, cacheFiles().length);
		waitForRequests("/track/close");
		// The close tracking URL carries the api key, which requestBatchAction adds.
		assertTrue(server.requests().contains("/track/close?apikey=test-key"));
	}

	@Test
	public void theBackKeyAndDestroyModuleCloseTheAd() throws Exception {
		AppWebView page = page(cacheAndShow().get(), FIRST_PAGE);
		// the host's WebView hands the back key to the view's key listener
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
		keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("closed html", calls.get(calls.size() - 1));

		// The other cached ad, whose page contains More, is shown next; destroyModule then closes
		// it from the app's side, and the cache ends empty.
		loader.loadingModule(app, "html", null);
		finishLoading(page(startModuleActivity().get(), "More"));
		loader.destroyModule();
		assertEquals("closed html", calls.get(calls.size() - 1));
		assertEquals(0, cacheFiles().length);
	}

	@Test
	public void aControllerClosesEachAdThatItShows() throws Exception {
		// A controller built directly and handed an AppAd makes no server request; the loop checks
		// that destroyModule finishes the activity on the second show as well as the first.
		AppModuleController controller = new AppModuleController(app, loader);
		for (int shown = 0; shown < 2; shown++) {
			controller.loadingModule(app, "html", AppAd.createWithJsonData(new JSONObject("{\"html\": \"<p>again</p>\"}")));
			ActivityController<AppModuleActivity> module = startModuleActivity();
			finishLoading(page(module.get(), "<p>again</p>"));
			controller.destroyModule();
			assertTrue(module.get().isFinishing());
		}
	}

	@Test
	public void trackingThatIsNotRealTimeWaitsForTheNextRequest() throws Exception {
		// The ads sit under an empty key; realTimeCloseTracking is absent, so AppAd makes it false
		// and the close URL is kept rather than sent.
		serve("late", "{\"\": [{\"html\": \"<p>late</p>\", \"shouldClickTrack\": true, \"closeTrackingUrl\": \"${server}/track/close\"}]}");
		loader.loadingModule(app, "late", null);
		waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		AppWebView page = page(startModuleActivity().get(), "<p>late</p>");
		finishLoading(page);
		script(page).onCloseClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("closed late", calls.get(calls.size() - 1));
		// No close request has gone out yet, because the close action waits in the queue.
		assertEquals(0, requestsTo("/track/close"));

		loader.loadingModuleToCache(app, "late", null);
		// The next module request, here a cache load, flushes the kept close first.
		waitForRequests("/track/close");
	}

	@Test
	public void failuresReachTheListener() throws Exception {
		// Each expected call reads placement, error and toCache; the double space shows an empty
		// error, and toCache is true only for the two cache loads.
		loader.loadingModule(app, "video", null); // nothing to show
		waitForCall("failed video  false");

		loader.loadingModuleToCache(app, "none", null); // the server answers an error
		waitForCall("failed none  true");

		// Port 1 on the loopback address is expected to refuse the connection, so download gives
		// false.
		AppTracker.setServerUrl("http://127.0.0.1:1"); // the server can't be reached
		loader.loadingModuleToCache(app, "html", null);
		waitForCall("failed html  true");

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the display load fails before returning, as the assertion made
		// without any wait shows.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		loader.loadingModule(app, "html", null);
		assertEquals("failed html  false", calls.get(calls.size() - 1));
	}

	@Test
	public void aModuleNotLoadedAfter10sFailsAndIsDestroyed() throws Exception {
		loader.loadingModuleToCache(app, "html", null);
		waitForCall("cached html");
		loader.loadingModule(app, "html", null);
		ActivityController<AppModuleActivity> module = startModuleActivity();
		// There is no finishLoading here, so after 10 s of main-looper time the load fails with
		// toCache false, the activity finishes and the module is not visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Arrays.asList("cached html", "failed html  false"), calls);
		assertTrue(module.get().isFinishing());
		assertFalse(AppModuleLoader.isModuleVisible());
	}

	@Test
	public void aSingleAdAnswerIsShown() throws Exception {
		// The answer is one object rather than a list, and the page shows its top-level html, not
		// the nested ad's empty html.
		serve("single", "{\"ad\": {\"html\": \"\", \"width\": 300, \"height\": 250}, \"html\": \"<p>single</p>\"}");
		loader.loadingModule(app, "single", null);
		waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		finishLoading(page(startModuleActivity().get(), "<p>single</p>"));
		assertEquals(Arrays.asList("loaded single"), calls);
	}

	@Test
	public void eachCachedAdGetsATimeStampPastTheLastOne() throws Exception {
		long last = System.currentTimeMillis() + 60000; // ads cached before within the same ms, or a clock set back
		// lastTimeStamp is a static of AppModuleLoader; setting it ahead of the clock makes each
		// new timestamp come after it rather than from currentTimeMillis.
		AppModuleLoader.lastTimeStamp = last;
		loader.loadingModuleToCache(app, "html", null);
		waitForCall("cached html");
		String[] files = cacheFiles();
		assertEquals(2, files.length);
		for (String name : files) {
			// Both file names carry timestamps above last, so new ads never come before earlier
			// ones in the oldest-first read.
			assertTrue(AppModuleCache.getTimeStampFromAdFile(new File(name)) > last);
		}
	}
}
