/* Stand-in for the SmartBeat crash-reporting service, which is not served: each call logs what it received. */
package com.smrtbeat;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public class SmartBeat {
	private static void log(String call) {
		Log.i("SmartBeat", call);
	}

	/**
	 * Ignores the application and starts no session, unlike SmartBeat, which begins crash
	 * reporting under this key.
	 */
	public static void initAndStartSession(Application application, String apiKey) {
		log("initAndStartSession " + apiKey);
	}

	public static void enableLogCat() {
		log("enableLogCat");
	}

	public static void enableAutoScreenCapture() {
		log("enableAutoScreenCapture");
	}

	public static void notifyOnResume(Activity activity) {
		log("notifyOnResume " + activity.getClass().getSimpleName());
	}

	public static void notifyOnPause(Activity activity) {
		log("notifyOnPause " + activity.getClass().getSimpleName());
	}

	public static void setUserId(String userId) {
		log("setUserId " + userId);
	}

	public static void disable() {
		log("disable");
	}
}
