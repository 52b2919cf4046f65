/*
 * Binds SupportActivity's refresh layout and list and routes taps on buttonAsk to onAskClick.
 * Unbind clears the two fields and detaches the click listener, which would otherwise keep a
 * reference to the activity.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordevo.vpnvklite.R;

public class SupportActivity_ViewBinding implements Unbinder {
    private SupportActivity target;

    /**
     * Kept only so that unbind can remove the listener it was given.
     */
    private View buttonAskView;

    @UiThread
    public SupportActivity_ViewBinding(SupportActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SupportActivity_ViewBinding(final SupportActivity target, View source) {
        this.target = target;

        // Each lookup throws, naming the field or method, when its view is missing or has the
        // wrong type.
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipeRefresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.buttonAsk, "method 'onAskClick'");
        this.buttonAskView = view;
        // ButterKnife's debouncing listener drops a second click that arrives before the first one
        // has been handled, so onAskClick does not run twice for one double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAskClick();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        SupportActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.swipeRefresh = null;
        target.recyclerView = null;

        // Removing the listener breaks the button's reference to the target, because the anonymous
        // listener captured it.
        this.buttonAskView.setOnClickListener(null);
        this.buttonAskView = null;
    }
}
