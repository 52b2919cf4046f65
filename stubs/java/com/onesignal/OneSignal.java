package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the push service's client: startInit(...).setNotificationOpenedHandler(...).init()
 * keeps the handler in notificationOpenedHandler, and sendTags keeps the last tags in lastTags.
 */
public class OneSignal {

    /** The handler given to the last init call; the host delivers opened notifications to it. */
    public static NotificationOpenedHandler notificationOpenedHandler;
    /** The JSON passed to the last sendTags call, or null. */
    public static String lastTags;

    private OneSignal() {
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void sendTags(String json) {
        lastTags = json;
    }

    public static class Builder {

        private NotificationOpenedHandler openedHandler;

        Builder(Context context) {
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            // Only stores the handler; unlike the public init, it opens no connection to the
            // service and registers no device.
            notificationOpenedHandler = openedHandler;
        }
    }
}
