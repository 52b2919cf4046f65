/*
 * Connects MainActivity's adsLayout field to the view with that id, and clears the field again on
 * unbind.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.ui.component.TordevoAdsLayout;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    @UiThread
    public MainActivity_ViewBinding(MainActivity target) {
        // Searches the whole window through the decor view, so the activity must already have set
        // its content.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // Throws an exception naming the field when the id is missing or the view is not a
        // TordevoAdsLayout.
        target.adsLayout = Utils.findRequiredViewAsType(source, R.id.adsLayout, "field 'adsLayout'", TordevoAdsLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        MainActivity target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.adsLayout = null;
    }
}
