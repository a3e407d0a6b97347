/* Stand-in for the Repro analytics service, which is not served: each call logs what it received. */
package io.repro.android;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.user.UserProfileGender;

import java.util.Date;
import java.util.Map;

public final class Repro {
	private static void log(String call) {
		Log.i("Repro", call);
	}

	/**
	 * Ignores the application and starts nothing, unlike Repro, which initializes its SDK with
	 * this token.
	 */
	public static void setup(Application application, String token) {
		log("setup " + token);
	}

	public static void enablePushNotification() {
		log("enablePushNotification");
	}

	public static void startRecording() {
		log("startRecording");
	}

	public static void disableInAppMessagesOnForegroundTransition() {
		log("disableInAppMessagesOnForegroundTransition");
	}

	public static void enableInAppMessagesOnForegroundTransition(Activity activity) {
		log("enableInAppMessagesOnForegroundTransition " + activity.getClass().getSimpleName());
	}

	public static void setPushRegistrationID(String id) {
		log("setPushRegistrationID " + id);
	}

	public static void trackNotificationOpened(String id) {
		log("trackNotificationOpened " + id);
	}

	public static void setUserID(String id) {
		log("setUserID " + id);
	}

	public static void setStringUserProfile(String key, String value) {
		log("setStringUserProfile " + key + "=" + value);
	}

	public static void setIntUserProfile(String key, int value) {
		log("setIntUserProfile " + key + "=" + value);
	}

	public static void setDoubleUserProfile(String key, double value) {
		log("setDoubleUserProfile " + key + "=" + value);
	}

	public static void setDateUserProfile(String key, Date value) {
		log("setDateUserProfile " + key + "=" + value.getTime());
	}

	public static void setUserGender(UserProfileGender gender) {
		log("setUserGender " + gender);
	}

	public static void setUserEmailAddress(String address) {
		log("setUserEmailAddress " + address);
	}

	public static void track(String event) {
		log("track " + event);
	}

	public static void track(String event, Map<String, ?> properties) {
		log("track " + event + " " + properties);
	}

	public static void trackPurchase(String contentId, double value, String currency, PurchaseProperties properties) {
		log("trackPurchase " + contentId + " " + value + " " + currency + " " + properties);
	}
}
