/*
 * Routes a tapped OneSignal notification. A launch URL is opened first. Otherwise, a tapped action
 * button is mapped to a URL stored in the payload's additional data. Failing both, the main screen
 * is started.
 */
package com.tordevo.vpnvklite.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.ui.activity.MainActivity;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

/**
 * Handles opened OneSignal notifications
 */

public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        try {
            String launchUrl = result.notification.payload.launchURL;
            if (!TextUtils.isEmpty(launchUrl)) {
                openUrl(launchUrl);
            } else if (result.action != null && result.action.type == OSNotificationAction.ActionType.ActionTaken) {
                String id = result.action.actionID;
                String action = result.notification.payload.additionalData.getString("action_" + id);
                if (!TextUtils.isEmpty(action) && !action.equals("none")) openUrl(action);
            } else {
                // The activity is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK.
                Context context = VpnApp.getInstance();
                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * URLs containing "api.vk.com" go to the application's loadUrl. Every other URL opens
     * MainActivity with the URL in "extraUrl".
     */
    private void openUrl(String launchUrl){
        if (launchUrl.contains("api.vk.com")) VpnApp.getInstance().loadUrl(launchUrl);
        else {
            Context context = VpnApp.getInstance();
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("extraUrl", launchUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
