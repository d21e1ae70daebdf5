/*
 * Stand-in for Firebase's FirebaseInstanceIdService (see FirebaseApp): a plain service whose
 * onTokenRefresh is called when the token changes. Like the library, it sets FirebaseApp up
 * when it starts.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
