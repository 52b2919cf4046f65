package com.tordevo.vpnvklite.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.ui.activity.OpenUrlActivity;

public class UrlUtil {
    public static void openUrl(WebView.HitTestResult hr, Context c) {
        String extra = hr.getExtra();
        openUrl(extra, c);
    }

    /**
     * From Android M the URL is opened through the app instance. Older versions use
     * OpenUrlActivity instead.
     */
    public static void openUrl(String url, Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            VpnApp.getInstance().openUrl(url);
        } else {
            OpenUrlActivity.openUrl(c, url);
        }
    }

    /**
     * Moves a desktop VK link (host vk.com or www.vk.com) to m.vk.com. Other hosts, VK subdomains
     * and the rest of the link stay as they are.
     */
    public static String toMobileVk(String url) {
        Uri uri = Uri.parse(url);
        if ("vk.com".equalsIgnoreCase(uri.getHost()) || "www.vk.com".equalsIgnoreCase(uri.getHost())) {
            return uri.buildUpon().authority("m.vk.com").build().toString();
        }
        return url;
    }
}
