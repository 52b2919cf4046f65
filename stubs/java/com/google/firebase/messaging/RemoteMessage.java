package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the push service's message: a sender and a map of data fields. */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        // The public RemoteMessage has no such constructor and is built through
        // RemoteMessage.Builder instead.
        this.data = data != null ? new HashMap<String, String>(data) : new HashMap<String, String>();
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
