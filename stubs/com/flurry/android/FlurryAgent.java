/*
 * Stand-in for the analytics service's agent (its SDK is not served): it records each session
 * start, session end and event it is given in the log under the tag "FlurryAgent", and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session " + apiKey + " in " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session in " + context.getClass().getName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
