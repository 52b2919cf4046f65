package com.google.firebase.iid;

import java.util.UUID;

/** Stand-in for the push service's instance id: one random token, stable for the process. */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        // Always a UUID string and never null, unlike the public getToken, which can give null
        // before a token has been issued.
        return token;
    }
}
