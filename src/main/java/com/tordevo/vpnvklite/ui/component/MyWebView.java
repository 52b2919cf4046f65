/*
 * Extends WebView in three ways that share no state. A download listener checks each URL with
 * isDocUrl and hands VK document links to the registered listener. updateProxy copies the saved
 * proxy into the JVM's http and https proxy properties. onTouchEvent watches each gesture without
 * consuming it, so callers can ask isScrolling. The listener may be set at any time, because the
 * download callback reads the field only when a download starts.
 */
package com.tordevo.vpnvklite.ui.component;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.ProxySettings;

import java.util.Locale;

/**
 * WebView that hands VK documents to a listener instead of opening them, applies the saved proxy
 * and tells whether the current touch is a drag.
 */
public class MyWebView extends WebView {

    public interface OnDocDownloadRequestedListener {
        void onDocDownloadRequested(String url);
    }

    /**
     * May stay null; document downloads are then dropped.
     */
    private OnDocDownloadRequestedListener onDocDownloadRequestedListener;

    private boolean scrolling = false;
    private float downX;
    private float downY;

    public MyWebView(Context context) {
        super(context);
        init();
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The fragment sets its own clients later, so documents are caught by the download
        // listener rather than by a WebViewClient.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads that are not documents, and any download that arrives while no
                // listener is set, are ignored without a message.
                if (isDocUrl(url) && onDocDownloadRequestedListener != null) {
                    onDocDownloadRequestedListener.onDocDownloadRequested(url);
                }
            }
        });
    }

    public void setOnDocDownloadRequestedListener(OnDocDownloadRequestedListener onDocDownloadRequestedListener) {
        this.onDocDownloadRequestedListener = onDocDownloadRequestedListener;
    }

    /**
     * Routes the web view's traffic through the saved proxy, or directly when none is set.
     */
    public void updateProxy() {
        // System properties are process-wide, so this changes the proxy for every reader of them
        // in the app, not only for this view.
        ProxySettings settings = VpnApp.getInstance().getProxySettings();
        // A missing settings object is treated like a disabled proxy, which clears all four
        // properties.
        if (settings != null && settings.isUseProxy()) {
            System.setProperty("http.proxyHost", settings.getIp());
            // The port is passed on as the stored string, with no conversion.
            System.setProperty("http.proxyPort", settings.getPort());
            System.setProperty("https.proxyHost", settings.getIp());
            System.setProperty("https.proxyPort", settings.getPort());
        } else {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /**
     * True once the current touch has moved beyond the touch slop.
     */
    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Reset on every press, so the flag describes only the latest gesture; it stays
                // true after release until the next press.
                scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Measured from the press in view coordinates; once set, the flag is not cleared
                // if the finger moves back.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    scrolling = true;
                }
                break;
        }
        // Always passes the event on to WebView, so scrolling and taps behave as usual.
        return super.onTouchEvent(event);
    }

    /**
     * Documents are "/doc<owner>_<id>" on vk.com or m.vk.com, the two forms the fragment can
     * parse; "/docs" lists are not documents.
     */
    private static boolean isDocUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        // URLs that are relative or opaque have no host or path, so they fail here.
        if (host == null || path == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return (host.equals("vk.com") || host.equals("m.vk.com")) && path.matches("/doc-?\\d+_\\d+.*");
    }
}
