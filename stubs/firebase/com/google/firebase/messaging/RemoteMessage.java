package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging (stubs/firebase): a push message, its data as key/value
 * strings and its id, made from a Bundle as FCM delivers it or with {@link Builder}.
 */
public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    /** The data payload (FCM's own "google.*", "gcm.*" and "from" keys left out). */
    public Map<String, String> getData() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : bundle.keySet()) {
            Object v = bundle.get(k);
            if (v instanceof String && !k.startsWith("google.") && !k.startsWith("gcm.") && !k.equals("from")) {
                out.put(k, (String) v);
            }
        }
        return Collections.unmodifiableMap(out);
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public static final class Builder {
        private final Bundle bundle = new Bundle();

        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public Builder setMessageId(String messageId) {
            bundle.putString("google.message_id", messageId);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(bundle);
        }
    }
}
