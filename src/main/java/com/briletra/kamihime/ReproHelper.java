/*
 * Static entry points that forward string arguments to the Repro SDK, turning each text value into
 * the int, double, Date or enum the SDK call expects; reproSDKInit registers the application taken
 * from AppActivity and turns on push notifications.
 */
package com.briletra.kamihime;

import androidx.core.app.NotificationManagerCompat;

import io.repro.android.Repro;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.user.UserProfileGender;

import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ReproHelper {

    public static void reproSDKInit(String appID) {
        Repro.setup(AppActivity.getAppActivity().getApplication(), appID);
        Repro.enablePushNotification();
    }

    public static void reproPushInit(String topicID) {
    }

    public static void setUserID(String userName) {
        Repro.setUserID(userName);
    }

    public static void setStringUserProfile(String key, String value) {
        Repro.setStringUserProfile(key, value);
    }

    public static void setIntUserProfile(String key, String value) {
        // Integer.parseInt throws NumberFormatException for text such as "1.5" or an empty string,
        // so callers must pass whole numbers.
        Repro.setIntUserProfile(key, Integer.parseInt(value));
    }

    public static void setDoubleUserProfile(String key, String value) {
        Repro.setDoubleUserProfile(key, Double.parseDouble(value));
    }

    public static void setDateUserProfile(String key, String value) {
        // The text is read as epoch milliseconds, so "1000" becomes a Date one second after the
        // epoch.
        Repro.setDateUserProfile(key, new Date(Long.parseLong(value)));
    }

    public static void setUserGender(String value) {
        // The text is an index into the enum's declared order; a value past the last constant
        // throws ArrayIndexOutOfBoundsException.
        Repro.setUserGender(UserProfileGender.values()[Integer.parseInt(value)]);
    }

    public static void setUserEmailAddress(String value) {
        Repro.setUserEmailAddress(value);
    }

    public static void customEventTrack(String trackerName) {
        Repro.track(trackerName);
    }

    public static void trackPurchase(String id, String amount, String currency, String name, String category, String numItem) {
        PurchaseProperties pps = new PurchaseProperties();
        pps.setContentName(name);
        pps.setContentCategory(category);
        pps.setNumItems(Integer.parseInt(numItem));

        Repro.trackPurchase(id, Double.parseDouble(amount), currency, pps);
    }

    public static void notificationEnabled(String key) {
        // Notification permission is read at call time and stored as the string "true" or "false"
        // under the caller's key.
        boolean isEnabled = NotificationManagerCompat.from(Cocos2dxActivity.getContext()).areNotificationsEnabled();
        Repro.setStringUserProfile(key, isEnabled ? "true" : "false");
    }
}
