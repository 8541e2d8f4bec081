/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners of connected clients. A message can only go to a connected node, and none is attached, so
 * sending fails.
 */
public class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public static class SendMessageResult {
        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    private final List<MessageListener> listeners = new ArrayList<>();

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        boolean added = client.isConnected() && !listeners.contains(listener) && listeners.add(listener);
        return new PendingResult<>(new Status(added));
    }

    /**
     * A test hook; nothing here ever calls onMessageReceived, so these listeners hear no message.
     */
    public List<MessageListener> getListeners() {
        return listeners;
    }

    /**
     * Sending always fails here, whatever node the caller names.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        return new PendingResult<>(new SendMessageResult(new Status(false)));
    }
}
