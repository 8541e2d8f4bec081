/*
 * Receives messages from a paired wearable through the wearable listener service and rebroadcasts
 * those on "/message_path" inside the app as a local ACTION_SEND broadcast with the payload as the
 * "message" extra. Any other path goes to the base class handling, and failures are logged rather
 * than thrown.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        try{
            if (messageEvent.getPath().equals("/message_path")) {
                // The payload bytes are decoded with the platform default charset.
                final String message = new String(messageEvent.getData());

                Log.d("rcc", "Message received in app is: " + message);

                Intent messageIntent = new Intent();
                messageIntent.setAction(Intent.ACTION_SEND);
                messageIntent.putExtra("message", message);
                // A local broadcast reaches only receivers registered within this app's process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
            } else {
                super.onMessageReceived(messageEvent);
            }
        }catch (Exception ex){
            Log.e("rcc", "Unable to handle received message");
            ex.printStackTrace();
        }

    }
}
