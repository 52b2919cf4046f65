/*
 * Error variant of the notification dialog: it shows only the left icon with an alert image, the
 * message text and the error background. The factory stores the message under the "argText"
 * argument key, and the views are adjusted after the base layout has been created.
 */
package com.tordevo.vpnvklite.ui.dialog.notification;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevo.vpnvklite.R;

public class ErrorNotificationDialog extends BaseNotificationDialog {

    public static ErrorNotificationDialog newInstance(String text){
        ErrorNotificationDialog errorNotificationDialog =  new ErrorNotificationDialog();
        Bundle args = new Bundle();
        // Arguments kept in a Bundle are restored with the fragment if the system re-creates it,
        // which constructor parameters would not be.
        args.putString("argText", text);
        errorNotificationDialog.setArguments(args);
        return errorNotificationDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base builds the shared layout first, and the icon and root views are then changed on
        // top of it.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        notificationTopIcon.setVisibility(View.GONE);
        notificationLeftIcon.setVisibility(View.VISIBLE);
        notificationRightIcon.setVisibility(View.GONE);
        notificationBottomIcon.setVisibility(View.GONE);
        notificationLeftIcon.setImageResource(R.drawable.ic_alert_circle_outline_white_24dp);
        setText(text);
        notificationRoot.setBackgroundResource(R.drawable.error_message_background);
        return root;
    }
}
