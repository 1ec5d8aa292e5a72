/*
 * What an app hears about a placement's ad; in onModuleFailed, toCache is true when a cache load
 * failed.
 */
package com.apptracker.android.listener;

public interface AppModuleListener {
	void onModuleLoaded(String placement);

	void onModuleCached(String placement);

	void onModuleClicked(String placement);

	void onModuleClosed(String placement);

	void onModuleFailed(String placement, String error, boolean toCache);

	void onMediaFinished(boolean finished);
}
