/*
 * Process-wide static settings the library reads: the api key and the server address that
 * AppRequest builds module URLs on. It also offers a connectivity check and a way to send tracking
 * URLs at once.
 */
package com.apptracker.android.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.apptracker.android.request.AppRequest;

import java.util.ArrayList;

public class AppTracker {
	private static String apiKey;
	private static String serverUrl;
	private static String sessionStore;

	// the app gives its api key and the ad server's address before it asks for a module
	public static void setApiKey(String key) {
		apiKey = key;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static void setSessionStore(String store) {
		sessionStore = store;
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network gives null and counts as offline, as does a network that is not
		// connected.
		return network != null && network.isConnected();
	}

	public static void storeActions(ArrayList<String> urls, int type) {
		// All the URLs share one AppTrackTask, which fetches them one after another.
		AppRequest.launchTask(new AppRequest.AppTrackTask(), urls.toArray(new String[0]));
	}
}
