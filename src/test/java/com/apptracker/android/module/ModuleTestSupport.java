/*
 * Base for the Robolectric module tests. Before each test it points AppTracker at a fresh
 * AdServerStub over stubs/data, builds a plain Activity as the app, initialises AppModuleCache
 * with it, and gives the shared loader a listener that appends one text line per callback to
 * calls. Tests then assert on calls, on the stub's recorded requests and on the cache directory
 * listing. Some work reaches the server from other threads, and main-looper work runs only when
 * the looper is idled, so the waitFor helpers poll a condition, idle the looper between checks,
 * and fail after five seconds.
 */
package com.apptracker.android.module;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.stubs.AdServerStub;
import com.apptracker.android.track.AppTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

// the app's part and the host's part in the tests: an app activity, the ad server stand-in, a listener that records
public abstract class ModuleTestSupport {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Replaced by serve(File), which stops the previous server first, and stopped after each test.
	 */
	protected AdServerStub server;
	protected Activity app;
	protected AppModuleLoader loader = new AppModuleLoader();
	/**
	 * Lines such as "failed video videoDownloadFailed true" let tests compare whole callback
	 * sequences with equals.
	 */
	protected final List<String> calls = new ArrayList<String>();

	@Before
	public void startApp() throws Exception {
		serve(new File("stubs/data"));
		AppTracker.setApiKey("test-key");
		app = Robolectric.buildActivity(Activity.class).setup().get();
		AppModuleCache.init(app);
		loader.setListener(new AppModuleListener() {
			public void onModuleLoaded(String placement) { calls.add("loaded " + placement); }
			public void onModuleCached(String placement) { calls.add("cached " + placement); }
			public void onModuleClicked(String placement) { calls.add("clicked " + placement); }
			public void onModuleClosed(String placement) { calls.add("closed " + placement); }
			public void onModuleFailed(String placement, String error, boolean toCache) {
				calls.add("failed " + placement + " " + error + " " + toCache);
			}
			public void onMediaFinished(boolean finished) { calls.add("media finished " + finished); }
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Starts each new stub on a fresh port, so AppTracker must be repointed every time or later
	 * requests would go to the stopped server.
	 */
	protected void serve(File data) throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new AdServerStub(data);
		AppTracker.setServerUrl(server.url());
	}

	// serves one placement's answer of one's own, beside the sample media
	protected void serve(String placement, String answer) throws Exception {
		File data = folder.newFolder();
		// Named <placement>.json because the stub answers /module?placement=P with the file
		// P.json.
		Files.write(new File(data, placement + ".json").toPath(), answer.getBytes("UTF-8"));
		new File(data, "media").mkdir();
		// Copying the sample media keeps media URLs in a custom answer resolvable on the new
		// server.
		Files.copy(new File("stubs/data/media/sample.mp4").toPath(), new File(data, "media/sample.mp4").toPath());
		serve(data);
	}

	// runs the main thread until the condition holds, while background tasks reach the stand-in
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			// Checked only after the condition has failed, so a condition that already holds
			// returns at once without sleeping or idling.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void waitForCall(final String call) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return calls.contains(call);
			}
		});
	}

	protected void waitForRequests(final String... paths) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> requested = new ArrayList<String>();
				for (String request : server.requests()) {
					// Drops the query, so /track/start matches a request sent as /track/start?x=1.
					// Extra requests and duplicates don't matter.
					requested.add(request.split("\\?")[0]);
				}
				return requested.containsAll(Arrays.asList(paths));
			}
		});
	}

	protected int requestsTo(String path) {
		int count = 0;
		for (String request : server.requests()) {
			// Prefix match on the whole request, query included, so any longer path with the same
			// start is counted too.
			count += request.startsWith(path) ? 1 : 0;
		}
		return count;
	}

	protected String[] cacheFiles() {
		String[] names = new File(AppModuleCache.getCacheDirPath()).list();
		// Sorted so comparisons don't depend on the file system's listing order.
		Arrays.sort(names);
		return names;
	}

	// the host starts the activity that AppModuleActivity.startActivity asked for
	protected ActivityController<AppModuleActivity> startModuleActivity() {
		// getNextStartedActivityForResult pops the recorded start, so each call needs its own
		// preceding startActivity.
		return Robolectric.buildActivity(AppModuleActivity.class,
				shadowOf(app).getNextStartedActivityForResult().intent).setup();
	}

	// the newest page whose HTML holds the text
	protected static AppWebView page(Activity activity, String text) {
		AppWebView found = null;
		for (AppWebView page : findViews(activity.getWindow().getDecorView(), AppWebView.class)) {
			// Later matches overwrite earlier ones in depth-first view order. The result is null
			// when no page matches.
			if (shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text)) {
				found = page;
			}
		}
		return found;
	}

	protected static void finishLoading(AppWebView page) {
		// Robolectric WebViews load nothing, so the client's onPageFinished is called by hand to
		// run the page-ready logic.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
	}

	protected static AppJSInterface script(AppWebView page) {
		// Must match the name under which the module registers its JavaScript interface.
		return (AppJSInterface) shadowOf(page).getJavascriptInterface("appModule");
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> List<T> findViews(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add((T) root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(findViews(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
