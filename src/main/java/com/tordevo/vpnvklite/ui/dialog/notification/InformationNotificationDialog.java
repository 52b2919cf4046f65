/*
 * Information variant of the notification dialog: it shows only the left icon with an information
 * image, the message text and the information background. The message travels through the
 * "argText" argument, and the views are adjusted after the base layout has been created.
 */
package com.tordevo.vpnvklite.ui.dialog.notification;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevo.vpnvklite.R;

public class InformationNotificationDialog extends BaseNotificationDialog {

    public static InformationNotificationDialog newInstance(String text){
        InformationNotificationDialog infoNotificationDialog =  new InformationNotificationDialog();
        Bundle args = new Bundle();
        // The key is the same one the other notification dialogs use, so the base reads the
        // message in the same way for all of them.
        args.putString("argText", text);
        infoNotificationDialog.setArguments(args);
        return infoNotificationDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base layout comes first, and the three unused icons are then hidden on top of it.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        notificationTopIcon.setVisibility(View.GONE);
        notificationLeftIcon.setVisibility(View.VISIBLE);
        notificationRightIcon.setVisibility(View.GONE);
        notificationBottomIcon.setVisibility(View.GONE);
        notificationLeftIcon.setImageResource(R.drawable.ic_information_outline_white_24dp);
        // Unlike the success dialog, no colour is passed here.
        setText(text);
        notificationRoot.setBackgroundResource(R.drawable.info_message_background);
        return root;
    }
}
