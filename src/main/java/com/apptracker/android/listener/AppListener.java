/*
 * Receives a server answer as strings; AppRequest passes null when the fetch fails.
 */
package com.apptracker.android.listener;

import java.util.ArrayList;

public interface AppListener {
	void onServerSync(ArrayList<String> response);
}
