/*
 * Wires the proxy screen's views and its two buttons. The constructor fills six view fields by id
 * and attaches click listeners to the Yes and No buttons, which call onYesClick and onNoClick.
 * unbind clears the fields, detaches both listeners, and may run only once.
 */
package com.tordevo.vpnvklite.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordevo.vpnvklite.R;

public class ProxyFragment_ViewBinding implements Unbinder {
    private ProxyFragment target;

    /**
     * The buttons are kept so that unbind can remove their click listeners; otherwise the buttons
     * would keep the fragment reachable.
     */
    private View buttonYesView;
    private View buttonNoView;

    @UiThread
    public ProxyFragment_ViewBinding(final ProxyFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view has the wrong type. containerButtons
        // uses the untyped lookup because any View is accepted there.
        target.refresh = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresh'", SwipeRefreshLayout.class);
        target.iconWorld = Utils.findRequiredViewAsType(source, R.id.iconWorld, "field 'iconWorld'", ImageView.class);
        target.iconEagle = Utils.findRequiredViewAsType(source, R.id.iconEagle, "field 'iconEagle'", ImageView.class);
        target.textConnection = Utils.findRequiredViewAsType(source, R.id.textConnection, "field 'textConnection'", TextView.class);
        target.containerButtons = Utils.findRequiredView(source, R.id.containerButtons, "field 'containerButtons'");
        target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", ViewGroup.class);
        View view;
        // The quoted text names the handler method in the error thrown if the button is missing.
        view = Utils.findRequiredView(source, R.id.buttonYes, "method 'onYesClick'");
        buttonYesView = view;
        // DebouncingOnClickListener drops clicks that follow one another too quickly, so a double
        // tap on Yes does not start two proxy requests.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onYesClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonNo, "method 'onNoClick'");
        buttonNoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNoClick();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        ProxyFragment target = this.target;
        // The target is copied to a local before the field is nulled, and a second call fails
        // here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.refresh = null;
        target.iconWorld = null;
        target.iconEagle = null;
        target.textConnection = null;
        target.containerButtons = null;
        target.mainContainer = null;

        // Removing the listeners stops later clicks from reaching a fragment whose view fields are
        // now null.
        buttonYesView.setOnClickListener(null);
        buttonYesView = null;
        buttonNoView.setOnClickListener(null);
        buttonNoView = null;
    }
}
