package com.apptracker.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.track.AppTracker;

// An app that shows an ad: it gives its api key and the ad server's address, caches an ad for a placement,
// shows it once it is cached, and prints each call that it hears.
public class ExampleActivity extends Activity implements AppModuleListener {
	public static final String SERVER = "server";
	private static final String PLACEMENT = "html";
	private final AppModuleLoader loader = new AppModuleLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppTracker.setApiKey("example-key");
		AppTracker.setServerUrl(getIntent().getStringExtra(SERVER));
		loader.setListener(this);
		loader.loadingModuleToCache(this, PLACEMENT, null);
	}

	@Override
	public void onModuleCached(String placement) {
		System.out.println("onModuleCached " + placement);
		loader.loadingModule(this, placement, null);
	}

	@Override
	public void onModuleLoaded(String placement) {
		System.out.println("onModuleLoaded " + placement + ", visible: " + AppModuleLoader.isModuleVisible());
	}

	@Override
	public void onModuleClicked(String placement) {
		System.out.println("onModuleClicked " + placement);
	}

	@Override
	public void onModuleClosed(String placement) {
		System.out.println("onModuleClosed " + placement + ", visible: " + AppModuleLoader.isModuleVisible());
	}

	@Override
	public void onModuleFailed(String placement, String error, boolean toCache) {
		System.out.println("onModuleFailed " + placement + " " + error + " " + toCache);
	}

	@Override
	public void onMediaFinished(boolean finished) {
		System.out.println("onMediaFinished " + finished);
	}
}
