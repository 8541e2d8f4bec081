/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service that gets the messages of a watch; none is attached here, so only a direct call delivers one. */
public class WearableListenerService extends Service {

    /**
     * Always null here, unlike the real service, which returns a binder for Play services.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
