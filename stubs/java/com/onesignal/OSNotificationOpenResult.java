package com.onesignal;

/** Stand-in for the push service's opened-notification result: the notification and the action. */
public class OSNotificationOpenResult {

    public OSNotification notification;
    public OSNotificationAction action;

    public OSNotificationOpenResult() {
    }
}
