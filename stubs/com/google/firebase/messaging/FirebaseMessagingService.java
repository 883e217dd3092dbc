// Stand-in for Firebase Cloud Messaging's service: the app's subclass gets onMessageReceived
// from whoever plays the push server (a run or a test) and onNewToken for a token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
