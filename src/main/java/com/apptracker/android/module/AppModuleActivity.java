/*
 * An activity that gives its whole life to one controller. startActivity stores the controller in
 * a static field and launches the activity. The activity then hands itself, orientation changes,
 * pauses and resumes to that controller.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

// the activity in which a controller shows its ad
public class AppModuleActivity extends Activity {
	/**
	 * Static, so startActivity must set it before onCreate runs, and each call replaces the
	 * controller set before.
	 */
	private static AppModuleControllerBase controller;

	public static void startActivity(Context context, AppModuleControllerBase moduleController, AppAd ad) {
		controller = moduleController;
		Intent intent = new Intent(context, AppModuleActivity.class);
		// From an activity, the ad starts for a result under the controller's request code; any
		// other context, such as an application, needs FLAG_ACTIVITY_NEW_TASK to start an
		// activity.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, AppModuleController.moduleRequestCode);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller.displayModuleInCurrentActivity(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		controller.updateLayout(newConfig.orientation);
	}

	@Override
	protected void onPause() {
		super.onPause();
		controller.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.resume();
	}
}
