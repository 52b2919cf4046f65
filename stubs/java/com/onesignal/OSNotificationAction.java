package com.onesignal;

/** Stand-in for the push service's notification action: how it was opened and which button. */
public class OSNotificationAction {

    public enum ActionType {
        Opened,
        ActionTaken
    }

    public ActionType type;
    public String actionID;

    public OSNotificationAction() {
    }
}
