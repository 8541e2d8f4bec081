/* Stand-in for the Google Play services client (see README.md): the real client is not served here. */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/** Keeps the actions that are being indexed on this device; nothing is sent anywhere. */
public class AppIndex {

    public static final Api APP_INDEX_API = new Api("AppIndex.APP_INDEX_API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static class AppIndexApi {
        private final List<Action> started = new ArrayList<>();

        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            if (!client.hasApi(APP_INDEX_API)) {
                throw new IllegalStateException("GoogleApiClient is not built with the AppIndex API");
            }
            started.add(action);
            return new PendingResult<>(new Status(true));
        }

        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            return new PendingResult<>(new Status(started.remove(action)));
        }

        /**
         * A test hook with no counterpart in the real client; it hands out the live list that
         * start and end change.
         */
        public List<Action> getStartedActions() {
            return started;
        }
    }
}
