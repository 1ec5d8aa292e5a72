// The code's strings are kept as written: decode hands its argument back as it is.
package com.apptracker.android.re;

public class AppWakeLock {
	public static String decode(String s) { return s; }
}
