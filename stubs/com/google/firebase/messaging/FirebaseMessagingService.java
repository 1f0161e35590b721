/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose two
 * callbacks the app overrides. Nothing delivers messages here; Google's servers can't be reached.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A new registration token was minted. */
    public void onNewToken(String token) {
    }

    /** A message arrived for this app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
