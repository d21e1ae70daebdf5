/*
 * Stand-in for Firebase's FirebaseMessagingService (see com.google.firebase.FirebaseApp): a
 * plain service whose onMessageReceived is called with each push. No push arrives without
 * Google Play services, so here only a caller of onMessageReceived delivers one.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
