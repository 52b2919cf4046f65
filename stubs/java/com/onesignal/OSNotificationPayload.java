package com.onesignal;

import org.json.JSONObject;

/** Stand-in for the push service's notification payload: launch URL and extra data. */
public class OSNotificationPayload {

    public String launchURL;
    public JSONObject additionalData;

    public OSNotificationPayload() {
    }
}
