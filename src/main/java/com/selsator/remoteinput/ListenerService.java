/*
 * Receives messages from other nodes of the Wearable network and relays them inside the app. A
 * message on the path "/message_path" has its bytes turned into a String with the platform default
 * charset. It is then sent as a local ACTION_SEND broadcast carrying the text in the "message"
 * extra. Other paths go to the superclass, and exceptions are logged rather than rethrown.
 */
package com.selsator.remoteinput;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        try {
            if (messageEvent.getPath().equals("/message_path")) {
                String message = new String(messageEvent.getData());
                Log.d("rcc", "Message received in app is: " + message);
                // Broadcast the message locally
                Intent messageIntent = new Intent();
                messageIntent.setAction(Intent.ACTION_SEND);
                messageIntent.putExtra("message", message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
            } else {
                super.onMessageReceived(messageEvent);
            }
        }
        catch (Exception ex){
            Log.e("rcc", "Unable to handle received message");
            ex.printStackTrace();
        }

    }
}
