/*
 * Callbacks for a module type's completion, flagged with toCache, and for whether a module is
 * displayed.
 */
package com.apptracker.android.listener;

public interface AppModuleLoaderListener {
	void onModuleCompleted(String type, boolean toCache);

	void onModuleDisplayed(boolean displayed);
}
