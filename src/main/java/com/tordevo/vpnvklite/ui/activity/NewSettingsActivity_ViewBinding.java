/*
 * Connects NewSettingsActivity's swipeRefresh field to the view with that id, and clears the field
 * on unbind.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordevo.vpnvklite.R;

public class NewSettingsActivity_ViewBinding implements Unbinder {
    private NewSettingsActivity target;

    @UiThread
    public NewSettingsActivity_ViewBinding(NewSettingsActivity target) {
        // Uses the decor view as the search root, so the binding can only be made after
        // setContentView.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public NewSettingsActivity_ViewBinding(NewSettingsActivity target, View source) {
        this.target = target;

        // Throws, naming the field, if the id is absent or the view is not a SwipeRefreshLayout.
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipeRefresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        NewSettingsActivity target = this.target;
        // The null target marks bindings that are already cleared, so unbind works only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.swipeRefresh = null;
    }
}
