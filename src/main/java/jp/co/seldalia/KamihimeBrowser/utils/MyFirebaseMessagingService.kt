/*
 * Passes every new Firebase messaging token to Repro as its push registration ID.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import com.google.firebase.messaging.FirebaseMessagingService
import io.repro.android.Repro

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Repro.setPushRegistrationID(token)
    }
}
