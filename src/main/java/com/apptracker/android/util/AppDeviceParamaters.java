// The code's strings are kept as written: decode and G hand their argument back as it is.
package com.apptracker.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class AppDeviceParamaters {
	public static String decode(String s) { return s; }

	public static String G(String s) { return s; }

	public static int[] getScreenWidthHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}
}
