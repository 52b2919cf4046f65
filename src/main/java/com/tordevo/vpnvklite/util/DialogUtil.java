/*
 * Builds and at once shows an AppCompat alert with a single OK button; nothing is returned, so
 * callers cannot dismiss it themselves.
 */
package com.tordevo.vpnvklite.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Simple dialogs.
 */
public class DialogUtil {

    /**
     * Shows a dialog with a title, a message and an OK button that closes it.
     */
    public static void showOkDialog(Context context, String title, String message) {
        // The context must carry an AppCompat theme, because this support-library AlertDialog
        // requires one.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
