// Stand-in for the Crashlytics crash reporting service, which can't be had here: it keeps the
// app running and reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void setUserIdentifier(String identifier) {
	}

	public static void start(Context context) {
	}
}
