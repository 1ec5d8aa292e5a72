// The code's strings are kept as written: decode and m hand their argument back as it is.
package com.apptracker.android.util;

public class AppEncryption {
	public static String decode(String s) { return s; }

	public static String m(String s) { return s; }
}
