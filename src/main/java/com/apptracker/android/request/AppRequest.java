/*
 * Sends requests to the ad server on background threads. A module request builds a URL under the
 * server address set in AppTracker. It first flushes any kept tracking actions, then hands the
 * whole answer body to the listener. Tracking actions get the api key added and are queued. They
 * are sent at once or with the next module request, and their answers are split into trimmed
 * lines. The queue is one static list shared by all callers.
 */
package com.apptracker.android.request;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.track.AppTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class AppRequest {
	public enum TYPE {
		MODULE
	}

	// actions that are not sent in real time wait for the next request to the server
	private static final ArrayList<Pair<String, AppListener>> keptActions = new ArrayList<Pair<String, AppListener>>();

	public static void requestModule(Context context, TYPE type, Object extra, String apiKey, String placementId,
			boolean toCache, String request, AppListener listener) {
		Uri.Builder uri = Uri.parse(AppTracker.getServerUrl()).buildUpon().appendPath("module")
				.appendQueryParameter("apikey", apiKey)
				.appendQueryParameter("placement", placementId)
				.appendQueryParameter("cache", toCache ? "1" : "0");
		if (request != null) {
			uri.appendQueryParameter("request", request);
		}
		// Kept actions go out before the module request, so tracking that is not real time is sent
		// no later than the next module request, as the late-tracking test checks.
		sendKeptActions();
		launchTask(new AppServerTask(listener, false), new String[] {uri.build().toString()});
	}

	public static void requestBatchAction(Context context, String url, Object extra, String apiKey,
			boolean sendActionsRealTime, AppListener listener) {
		String action = Uri.parse(url).buildUpon().appendQueryParameter("apikey", apiKey).build().toString();
		// Every action is queued first; sending in real time just flushes the whole queue,
		// including actions kept earlier.
		keptActions.add(new Pair<String, AppListener>(action, listener));
		if (sendActionsRealTime) {
			sendKeptActions();
		}
	}

	private static void sendKeptActions() {
		// Each kept action gets its own task with line splitting on, and the list is cleared once
		// all of them are launched.
		for (Pair<String, AppListener> action : keptActions) {
			launchTask(new AppServerTask(action.second, true), new String[] {action.first});
		}
		keptActions.clear();
	}

	public static void launchTask(AsyncTask<String, ?, ?> task, String[] params) {
		// THREAD_POOL_EXECUTOR runs tasks in parallel instead of on AsyncTask's default serial
		// executor, so one slow request does not hold up the others.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	// copies the answer's body to out; false where the server can't be reached or answers an error
	public static boolean download(String url, OutputStream out) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode performs the request; any status other than 200, such as 204 or 404,
			// gives false with nothing written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream; the loop also stops on 0, which a blocking
			// read into a non-empty buffer does not return.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			// out is left open; the caller closes it.
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	static String fetch(String url) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Decodes as UTF-8. Null means the download failed, so callers can tell a failure from an
		// empty body, which gives "".
		return download(url, body) ? new String(body.toByteArray(), StandardCharsets.UTF_8) : null;
	}

	// hands the listener the answer whole, or its lines
	static class AppServerTask extends AsyncTask<String, Void, ArrayList<String>> {
		private final AppListener listener;
		private final boolean lines;

		AppServerTask(AppListener listener, boolean lines) {
			this.listener = listener;
			this.lines = lines;
		}

		@Override
		protected ArrayList<String> doInBackground(String... urls) {
			// Only the first URL is fetched; a failed fetch returns null, which onPostExecute
			// hands to the listener as the answer.
			String body = fetch(urls[0]);
			if (body == null) {
				return null;
			}
			ArrayList<String> response = new ArrayList<String>();
			if (!lines) {
				response.add(body);
			} else {
				// Example: the body "a\n\n b \r\n" gives ["a", "b"]; blank lines are dropped, and
				// trim also strips the \r left by CRLF endings.
				for (String line : body.split("\n")) {
					if (line.trim().length() > 0) {
						response.add(line.trim());
					}
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(ArrayList<String> response) {
			// onPostExecute runs on the main thread; with a null listener the answer is simply
			// dropped.
			if (listener != null) {
				listener.onServerSync(response);
			}
		}
	}

	// requests each URL that it is given: tracking pixels
	public static class AppTrackTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... urls) {
			for (String url : urls) {
				fetch(url);
			}
			return null;
		}
	}
}
