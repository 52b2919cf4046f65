/*
 * Success variant of the notification dialog: it shows only the left icon with a check image, the
 * message in the success title colour and the success background. The message is stored under the
 * "argText" argument, and the views are adjusted after the base layout has been created.
 */
package com.tordevo.vpnvklite.ui.dialog.notification;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevo.vpnvklite.R;

public class SuccessNotificationDialog extends BaseNotificationDialog {

    public static SuccessNotificationDialog newInstance(String text){
        SuccessNotificationDialog successNotificationDialog =  new SuccessNotificationDialog();
        Bundle args = new Bundle();
        // The message is kept in the arguments Bundle so that it survives if the system re-creates
        // the fragment.
        args.putString("argText", text);
        successNotificationDialog.setArguments(args);
        return successNotificationDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base builds the shared layout, and this method then keeps only the left icon
        // visible.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        notificationTopIcon.setVisibility(View.GONE);
        notificationLeftIcon.setVisibility(View.VISIBLE);
        notificationRightIcon.setVisibility(View.GONE);
        notificationBottomIcon.setVisibility(View.GONE);
        notificationLeftIcon.setImageResource(R.drawable.ic_check_circle_outline_white_24dp);
        // The colour is resolved through getActivity(), so this relies on the fragment being
        // attached while its view is created. ContextCompat resolves colour resources the same way
        // on old and new API levels.
        setText(text, ContextCompat.getColor(getActivity(), R.color.color_success_title));
        notificationRoot.setBackgroundResource(R.drawable.success_message_background);
        return root;
    }
}
