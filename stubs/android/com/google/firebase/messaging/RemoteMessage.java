// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage): one push and
// its data map. A run delivers a push by building one and handing it to the service's
// onMessageReceived, as the library does when Google's servers send it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<String, String>();

        /**
         * Drops the recipient, which the library returns from getTo.
         */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<String, String>(data));
        }
    }
}
