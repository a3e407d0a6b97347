/* Stand-in for the TalkingData analytics service, which is not served: each call logs what it received. */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TalkingDataGA {
	public static int sPlatformType;

	static void log(String call) {
		Log.i("TalkingData", call);
	}

	public static void init(Context context, String appId, String channelId) {
		log("init " + appId + " " + channelId + " platform " + sPlatformType);
	}

	public static void onResume(Activity activity) {
		log("onResume " + activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		log("onPause " + activity.getClass().getSimpleName());
	}

	public static void onEvent(String eventId, Map<String, Object> parameters) {
		log("onEvent " + eventId + " " + parameters);
	}
}
