/*
 * Connects a notification dialog to its inflated layout and later detaches it. The constructor
 * looks up six views by id in the given root and writes them into the dialog's fields. unbind
 * clears those same fields, and it may be called only once per binding.
 */
package com.tordevo.vpnvklite.ui.dialog.notification;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordevo.vpnvklite.R;

public class BaseNotificationDialog_ViewBinding implements Unbinder {
    /**
     * This is the dialog whose fields are filled. unbind sets it to null, which is how a second
     * unbind is detected.
     */
    private BaseNotificationDialog target;

    /**
     * The annotation requires construction on the main thread, where the views were inflated.
     */
    @UiThread
    public BaseNotificationDialog_ViewBinding(BaseNotificationDialog target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from the layout or the view has another type,
        // and the quoted text names the field in that error.
        target.notificationTopIcon = Utils.findRequiredViewAsType(source, R.id.notificationTopIcon, "field 'notificationTopIcon'", ImageView.class);
        target.notificationLeftIcon = Utils.findRequiredViewAsType(source, R.id.notificationLeftIcon, "field 'notificationLeftIcon'", ImageView.class);
        target.notificationRightIcon = Utils.findRequiredViewAsType(source, R.id.notificationRightIcon, "field 'notificationRightIcon'", ImageView.class);
        target.notificationBottomIcon = Utils.findRequiredViewAsType(source, R.id.notificationBottomIcon, "field 'notificationBottomIcon'", ImageView.class);
        target.notificationRoot = Utils.findRequiredViewAsType(source, R.id.notificationRoot, "field 'notificationRoot'", LinearLayout.class);
        target.containerLines = Utils.findRequiredViewAsType(source, R.id.linesContainer, "field 'containerLines'", LinearLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        BaseNotificationDialog target = this.target;
        // A second call fails here instead of silently clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.notificationTopIcon = null;
        target.notificationLeftIcon = null;
        target.notificationRightIcon = null;
        target.notificationBottomIcon = null;
        target.notificationRoot = null;
        target.containerLines = null;
    }
}
