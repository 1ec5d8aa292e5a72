// The code's strings are kept as written: G hands its argument back as it is.
package com.apptracker.android.util;

public class AppExceptionHandler {
	public static String G(String s) { return s; }
}
