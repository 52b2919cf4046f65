/*
 * Sends one chat message per start request, taking the text either from a notification's
 * quick-reply field or from a plain string extra, and stops the service when the network call
 * finishes. The request goes through the shared web service proxy, and RxUtil delivers the result
 * to one of two callbacks. When the text came from a quick reply, the app's single message
 * notification is cancelled in both the success and the error callback, so the reply UI never
 * stays stuck.
 */
package com.tordevo.vpnvklite;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.tordevo.vpnvklite.model.ResponseWrapper;
import com.tordevo.vpnvklite.push.MyFirebaseMessagingService;
import com.tordevo.vpnvklite.util.RxUtil;

import io.reactivex.functions.Consumer;

public class MessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Message", "onStartCommand");
        boolean fromNotification = false;
        if (intent != null) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            String messageText;
            if (remoteInput != null) {
                messageText = remoteInput.getCharSequence("quickReply").toString();
                fromNotification = true;
            } else
                messageText = intent.getStringExtra("extraMessageText");
            if (messageText != null) {
                // fromNotification is reassigned above, so it is not effectively final; this copy
                // is what lets the anonymous callbacks read it.
                boolean finalFromNotification = fromNotification;
                // A missing user id extra becomes the peer id "-1". The attachment is null, and
                // Retrofit leaves null query values out of the url.
                RxUtil.networkConsumer(TordevoWebService.service.sendMessage(String.valueOf(intent.getLongExtra("extraUserId", -1)),
                        messageText, intent.getStringExtra("extraRandomId"), null), new Consumer<ResponseWrapper<Integer>>() {
                    @Override
                    public void accept(ResponseWrapper<Integer> integerResponseWrapper) throws Exception {
                        if (finalFromNotification)
                            clearNotifications();
                        MessageService.this.stopSelf();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (finalFromNotification)
                            clearNotifications();
                        MessageService.this.stopSelf();
                    }
                });
            }
        }
        // The request is asynchronous, so the service is stopped from the callbacks rather than
        // here; this returns whatever start mode the base Service gives.
        return super.onStartCommand(intent, flags, startId);
    }

    private void clearNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A SecurityException from cancel is logged and swallowed, so cleanup cannot crash the
        // callback before stopSelf runs.
        try {
            notificationManager.cancel(MyFirebaseMessagingService.NOTIFY_ID);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
