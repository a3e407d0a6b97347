/*
 * Passes each new Firebase messaging token to Repro as its push registration ID.
 */
package com.briletra.kamihime;

import com.google.firebase.messaging.FirebaseMessagingService;

import io.repro.android.Repro;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Repro.setPushRegistrationID(token);
    }
}
