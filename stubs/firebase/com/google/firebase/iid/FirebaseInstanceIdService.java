/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which no registry here serves: an Android
 * Service whose onTokenRefresh the app overrides. Firebase itself calls it when the token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
