/*
 * Binds WebViewFragment's web view, custom-view container, touch interceptor, menu button and
 * refresh layout from the fragment's root view, and clears all five fields on unbind.
 */
package com.tordevo.vpnvklite.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.ui.component.MovableFloatingActionButton;
import com.tordevo.vpnvklite.ui.component.MyWebView;

public class WebViewFragment_ViewBinding implements Unbinder {
    private WebViewFragment target;

    /**
     * Only the source-view form exists, because a fragment passes its own inflated root, so this
     * runs after that root is created.
     */
    @UiThread
    public WebViewFragment_ViewBinding(WebViewFragment target, View source) {
        this.target = target;

        // Every lookup throws, naming the field, when the id is missing or the view has another
        // type; the first failure stops the remaining bindings.
        target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", MyWebView.class);
        target.customViewContainer = Utils.findRequiredViewAsType(source, R.id.customViewContainer, "field 'customViewContainer'", FrameLayout.class);
        target.touchInterceptor = Utils.findRequiredViewAsType(source, R.id.touchInterceptor, "field 'touchInterceptor'", ViewGroup.class);
        target.buttonMenu = Utils.findRequiredViewAsType(source, R.id.buttonMenu, "field 'buttonMenu'", MovableFloatingActionButton.class);
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipeRefresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        WebViewFragment target = this.target;
        // Calling unbind twice throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Once cleared, the fragment can no longer reach its views, so nothing may touch them
        // after unbind.
        target.webView = null;
        target.customViewContainer = null;
        target.touchInterceptor = null;
        target.buttonMenu = null;
        target.swipeRefresh = null;
    }
}
