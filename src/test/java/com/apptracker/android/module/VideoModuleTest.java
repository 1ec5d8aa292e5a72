/*
 * Drives the video ad module end to end under Robolectric. Each test caches and shows the video
 * placement from the stub server, then plays the host's part: it fires the VideoView's prepared
 * and completion listeners, finishes page loads and calls the page's script interface. Assertions
 * check which pages are visible, the ShadowVideoView state and position, the listener lines in
 * calls, and the tracking requests the server saw. serveSample edits the sample video.json by
 * plain text replacement, so a test can switch autoPlay, the starting page, the overlay or the
 * ending page on or off.
 */
package com.apptracker.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoModuleTest extends ModuleTestSupport {
	/**
	 * Set by show(); the module activity under test.
	 */
	ActivityController<AppModuleActivity> module;
	AppVideoView video;
	/**
	 * Handed to onPrepared and onCompletion, so the mute test can read the volume back through its
	 * shadow.
	 */
	MediaPlayer player = new MediaPlayer();

	// serves the sample video ad with its JSON changed
	private void serveSample(String... replacements) throws Exception {
		String answer = new String(Files.readAllBytes(new File("stubs/data/video.json").toPath()), "UTF-8");
		// Arguments come in search/replacement pairs, each applied to the previous result. For
		// example, replacing "endingHtml" with "unused" renames the key, so the ad has no ending
		// page.
		for (int i = 0; i < replacements.length; i += 2) {
			answer = answer.replace(replacements[i], replacements[i + 1]);
		}
		serve("video", answer);
	}

	// caches the video ad, shows it, and has the host prepare its 9 s of media
	private void show() throws Exception {
		loader.loadingModuleToCache(app, "video", null);
		// Showing only after "cached video" makes the shown ad come from the cache rather than a
		// fresh download.
		waitForCall("cached video");
		loader.loadingModule(app, "video", null);
		module = startModuleActivity();
		// The first AppVideoView in the tree; get(0) throws if the module built none.
		video = findViews(module.get().getWindow().getDecorView(), AppVideoView.class).get(0);
		shadowOf(video).setDuration(9000);
		AppWebView overlay = page(module.get(), "Learn more");
		// With autoPlay off, no overlay exists yet, and the test finishes the starting page
		// itself.
		if (overlay != null) {
			finishLoading(overlay);
		}
		shadowOf(video).getOnPreparedListener().onPrepared(player);
	}

	private void finishPlaying() {
		shadowOf(video).getOnCompletionListener().onCompletion(player);
	}

	/**
	 * controlMedia is called from the test thread, so the main looper is idled to run whatever it
	 * posted before any assertion.
	 */
	private void run(AppWebView page, String command) {
		script(page).controlMedia(command);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsTheCachedMediaBetweenItsPagesAndTracksItsProgress() throws Exception {
		show();
		assertTrue(server.requests().contains("/media/sample.mp4"));
		// The player reads the downloaded copy in the cache directory, not the server URL.
		assertTrue(shadowOf(video).getVideoPath().startsWith(AppModuleCache.getCacheDirPath()));
		ViewGroup root = (ViewGroup) video.getParent();
		// Background page at index 0 and video at index 1 of the same parent, so the video draws
		// above it.
		assertEquals(Arrays.asList(0, 1), Arrays.asList(root.indexOfChild(page(module.get(), "background")), root.indexOfChild(video)));
		assertEquals(View.VISIBLE, page(module.get(), "Learn more").getVisibility());
		assertEquals(Arrays.asList("cached video", "loaded video"), calls);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// Of 9000 ms, 2300 is past 25% (2250) and 7000 is past 75% (6750), so these seeks should
		// yield the 25, 50 and 75 tracks.
		video.seekTo(2300);
		// Advances the looper clock so delayed work can run after each seek.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		video.seekTo(7000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		finishPlaying();
		assertEquals(View.VISIBLE, page(module.get(), "Install").getVisibility());
		assertEquals("media finished true", calls.get(calls.size() - 1));
		// Tracking requests reach the server asynchronously, so the test polls instead of checking
		// once.
		waitForRequests("/track/start", "/track/25", "/track/50", "/track/75", "/track/end");
	}

	@Test
	public void withoutAutoPlayTheStartingPageComesFirstAndWithoutAnEndingPageTheLandingPageLast() throws Exception {
		// Inserts autoPlay and startingHtml before the allowSkip key, and renames endingHtml so
		// the landing page is used at the end.
		serveSample("\"allowSkip\"", "\"autoPlay\": false, \"startingHtml\": \"<p>start</p>\", \"allowSkip\"",
				"endingHtml", "unused");
		show();
		AppWebView start = page(module.get(), "<p>start</p>");
		assertNull(page(module.get(), "Learn more"));
		finishLoading(start);
		// Finishing the starting page must not start playback while autoPlay is off; only the
		// page's play command does.
		assertNotEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		run(start, "play");
		assertEquals(View.GONE, start.getVisibility());
		finishLoading(page(module.get(), "Learn more"));
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		finishPlaying();
		// Without an ending page, completion opens the landing URL and reports clicked then closed
		// before media finished.
		assertEquals("https://example.com/app", shadowOf(module.get()).getNextStartedActivity().getDataString());
		assertEquals(Arrays.asList("cached video", "loaded video", "clicked video", "closed video", "media finished true"), calls);
	}

	@Test
	public void withoutAConnectionAtTheEndADialogShowsAndTheModuleCloses() throws Exception {
		show();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline at the moment playback ends.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		finishPlaying();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("closed video", calls.get(calls.size() - 1));
		assertTrue(module.get().isFinishing());
	}

	@Test
	public void thePageCommandsTheVideo() throws Exception {
		show();
		AppWebView overlay = page(module.get(), "Learn more");
		run(overlay, "play"); // no starting or ending page yet
		run(overlay, "mute");
		// Mute sets volume 0 and unmute sets 1 on the player given to onPrepared.
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
		run(overlay, "unmute");
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
		run(overlay, "startSkipCountdown");
		// The countdown reaches the overlay through a loaded URL holding the seconds left: 9 for
		// 9000 ms at position 0.
		assertTrue(shadowOf(overlay).getLastLoadedUrl().contains("9"));

		run(overlay, "skip");
		AppWebView ending = page(module.get(), "Install");
		assertEquals(View.VISIBLE, ending.getVisibility());
		assertEquals(View.GONE, video.getVisibility());
		// A skip sends its own track request.
		waitForRequests("/track/skip");

		// Replay hides the ending page and restarts the video from position 0.
		run(ending, "replay");
		assertEquals(View.GONE, ending.getVisibility());
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(0, video.getCurrentPosition());

		run(overlay, "stop");
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		assertEquals(View.GONE, video.getVisibility());
	}

	@Test
	public void anAdWithoutAnOverlayTakesTheSkipCountdown() throws Exception {
		// Renaming overlayHtml leaves no overlay, so the skip countdown must run on the starting
		// page.
		serveSample("overlayHtml", "unused", "\"allowSkip\"", "\"autoPlay\": false, \"startingHtml\": \"<p>start</p>\", \"allowSkip\"");
		show();
		AppWebView start = page(module.get(), "<p>start</p>");
		finishLoading(start);
		run(start, "startSkipCountdown");
		run(start, "skip");
		assertEquals(View.VISIBLE, page(module.get(), "Install").getVisibility());
	}

	@Test
	public void clicksAreReportedAndTrackedAndTheCloseDeletesTheAdsFiles() throws Exception {
		show();
		AppWebView overlay = page(module.get(), "Learn more");
		shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, "https://example.com/app");
		// An overlay click pauses the video and reports clicked, but requests no click URL.
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		assertEquals("clicked video", calls.get(calls.size() - 1));
		assertEquals(0, requestsTo("/click/video.txt"));

		finishPlaying();
		AppWebView ending = page(module.get(), "Install");
		shadowOf(ending).getWebViewClient().shouldOverrideUrlLoading(ending, "https://example.com/app");
		assertEquals("clicked video", calls.get(calls.size() - 1));
		// Only the ending page's click hits the click URL and the tracking pixel.
		waitForRequests("/click/video.txt", "/track/video-click-pixel");

		script(ending).onCloseClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("closed video", calls.get(calls.size() - 1));
		// Closing deletes every file cached for the ad.
		assertEquals(0, cacheFiles().length);
		waitForRequests("/track/close");
	}

	@Test
	public void pausingKeepsThePositionAndResumingPlaysOnFromIt() throws Exception {
		show();
		video.seekTo(3000);
		loader.pause();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		// Resume must restore the position saved at pause, not trust the view.
		video.seekTo(0); // the host lost the position
		loader.resume();
		assertEquals(3000, video.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// The activity's own lifecycle must pause and resume playback the same way as the loader's
		// calls.
		module.pause();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		module.resume();
		assertEquals(3000, video.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void rotationTurnsTheAdWhenItsShapeDoesNotFit() throws Exception {
		show();
		View content = page(module.get(), "Learn more");
		content = (View) content.getParent();
		// A 640x360 ad on a portrait screen is turned, so its width is the 360 side.
		assertEquals(360, content.getLayoutParams().width); // a 640x360 ad on a portrait screen
		// Makes the resources report landscape before the change is delivered.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = new Configuration(module.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric does not dispatch configuration changes by itself, so the callback is called
		// directly.
		module.get().onConfigurationChanged(landscape);
		assertEquals(640, content.getLayoutParams().width);
		assertEquals(360, content.getLayoutParams().height);
	}

	@Test
	public void aVideoThatFailedToDownloadOrIsNotReadyFails() throws Exception {
		// The changed media path has no file, so the stub answers 404.
		serveSample("media/sample.mp4", "media/missing.mp4");
		loader.loadingModuleToCache(app, "video", null);
		// The failure is reported with toCache true because it happened while caching.
		waitForCall("failed video videoDownloadFailed true");
		assertEquals(0, cacheFiles().length);

		AppModuleControllerBase controller = new AppVideoModuleController(app, loader);
		// Media "x" was never downloaded, so showing it directly fails with toCache false.
		controller.loadingModule(app, "video", AppAd.createWithJsonData(new JSONObject("{\"mediaUrl\": \"x\"}")));
		assertEquals("failed video videoNotReady false", calls.get(calls.size() - 1));
	}
}
