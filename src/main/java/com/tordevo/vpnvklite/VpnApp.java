/*
 * Application subclass that does process-wide setup and keeps small persisted flags in the default
 * SharedPreferences. onCreate publishes the singleton, installs MyProxySelector as the JVM
 * default, then initialises preferences, ads, push registration, the first-launch install date,
 * the notification channel and OneSignal. Proxy settings are stored as JSON under a single key:
 * setProxy, setLocalProxy and disableProxy write it, and MyProxySelector reads it back on every
 * connection. That read decides whether VK-related hosts go through an HTTP proxy. A separate
 * in-memory Proxy is kept through setRealProxy and getRealProxy and is not used by the selector.
 */
package com.tordevo.vpnvklite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.tordevo.vpnvklite.model.Proxy;
import com.tordevo.vpnvklite.model.ProxySettings;
import com.tordevo.vpnvklite.push.MyNotificationOpenedHandler;
import com.tordevo.vpnvklite.ui.activity.OpenUrlActivity;
import com.tordevo.vpnvklite.util.AppUtil;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.tordevo.vpnvklite.util.PreferenceHelper;
import com.tordevo.vpnvklite.util.RxUtil;
import com.google.android.gms.ads.MobileAds;
import com.onesignal.OneSignal;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

public class VpnApp extends MultiDexApplication {

    public static final String NOTIFICATION_CHANNEL_ID = "guzzleNotifications";
    private static final String KEY_RATED = "rated1";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_INSTALL_DATE = "installDate";
    private static final String KEY_PROXY = "proxy";
    /**
     * This is null until onCreate runs.
     */
    private static VpnApp instance;
    private Proxy proxy;

    static public VpnApp getInstance() {
        return instance;
    }

    public void onCreate() {
        super.onCreate();
        instance = this;

        // This must run before anything loads TordevoWebService, whose client copies the default
        // selector when the interface is first loaded.
        ProxySelector.setDefault(new MyProxySelector());
        // PreferenceHelper must be initialised before createNotificationChannel below reads it.
        PreferenceHelper.init(this);
        MobileAds.initialize(this, getString(R.string.app_id));

        if (!TextUtils.isEmpty(AuthInfo.getInstance().getToken()))
            AppUtil.registerPushes(this);

        // The install date is written only when none is stored, so it keeps the first launch's
        // date.
        if (getInstallDate() == null)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_INSTALL_DATE, getNowDate()).apply();

        createNotificationChannel();

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new MyNotificationOpenedHandler())
                .init();
    }

    public void openUrl(String urlToOpen) {
        // The url is handed over through a static field on the activity rather than an intent
        // extra.
        OpenUrlActivity.urlToOpen = urlToOpen;
        try {
            // Starting an activity from the application context without FLAG_ACTIVITY_NEW_TASK can
            // throw AndroidRuntimeException, so the retry adds that flag.
            startActivity(new Intent(VpnApp.this, OpenUrlActivity.class));
        } catch (AndroidRuntimeException e) {
            Intent intent = new Intent(VpnApp.this, OpenUrlActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public ProxySettings getProxySettings() {
        ProxySettings proxySettings;
        String savedString = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PROXY, null);
        // A missing or empty string gives null, which MyProxySelector treats as "no proxy".
        if (!TextUtils.isEmpty(savedString))
            proxySettings = ProxySettings.fromJson(savedString);
        else
            proxySettings = null;
        return proxySettings;
    }

    public void setProxy(String ip, String port) {
        // The key is cleared only when both values are empty. If just one is empty, settings are
        // still saved with that part empty. Note the constructor takes port first, then ip.
        if (TextUtils.isEmpty(ip) && TextUtils.isEmpty(port))
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove(KEY_PROXY).apply();
        else
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_PROXY, new ProxySettings(
                    port, ip).toJson()).apply();
    }

    public void disableProxy() {
        // Unlike setProxy with empty values, this keeps a settings object under the key, built
        // with the no-argument constructor, instead of removing it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_PROXY, new ProxySettings().toJson()).apply();
    }

    public String getInstallDate() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_INSTALL_DATE, null);
    }

    public boolean isInstalledToday() {
        // Both dates are dd/MM/yyyy strings in the device's time zone, so "today" means the same
        // local calendar day as the first launch.
        return getInstallDate() != null && getInstallDate().equals(getNowDate());
    }

    public boolean isRated() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_RATED, false);
    }

    public void setRated() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_RATED, true).apply();
    }

    public int getLaunches() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_LAUNCHES, 0);
    }

    public void increaseLaunches() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(KEY_LAUNCHES, getLaunches() + 1).apply();
    }

    private String getNowDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(new Date());
    }

    public void loadUrl(String url) {
        // The response body is ignored; only the request itself is made.
        RxUtil.networkConsumer(TordevoWebService.service.loadUrl(url), new Consumer<ResponseBody>() {
            @Override
            public void accept(ResponseBody responseBody) throws Exception {
            }
        });
    }

    /**
     * A channel's sound, vibration and light can't change once it exists, so each combination of the
     * notification settings gets a channel of its own. Returns the id of the one for the current settings.
     */
    public String createNotificationChannel() {
        boolean silent = PreferenceHelper.getInstance().isSilent();
        Uri sound = silent ? null : PreferenceHelper.getInstance().getNotificationSound();
        boolean vibrate = !silent && PreferenceHelper.getInstance().isVibrate();
        boolean led = !silent && PreferenceHelper.getInstance().isLed();
        // Each settings combination maps to its own id. When silent, sound is null and both flags
        // are false, so the id is the base name plus the hash of "null false false". Identical
        // settings reuse the same id, so the channel is not duplicated.
        String channelId = NOTIFICATION_CHANNEL_ID + (sound + " " + vibrate + " " + led).hashCode();
        // Below Android O no channel is created, but the id is still returned for callers to use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_notifications);
            String desc = getString(R.string.channel_notifications);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(desc);
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.setVibrationPattern(new long[]{500, 500, 1000});
            channel.enableVibration(vibrate);
            channel.setLightColor(Color.RED);
            channel.enableLights(led);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    public void setLocalProxy() {
        String ip = "127.0.0.1";
        String port = "12345";
        // This stores proxy settings pointing at a fixed loopback address and port, which routes
        // matching hosts to a proxy on the device itself.
        setProxy(ip, port);
    }

    public void setRealProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public Proxy getRealProxy() {
        return proxy;
    }

    public class MyProxySelector extends ProxySelector {
        /**
         * A failed proxy connection is only logged; select does not change as a result.
         */
        public void connectFailed(URI uri, SocketAddress address, IOException exception) {
            System.out.println("connectFailed: " + exception.getMessage());
        }

        public List<java.net.Proxy> select(URI uri) {
            List<java.net.Proxy> proxies = new ArrayList<>();
            // The settings are re-read from preferences on every connection, so proxy changes
            // apply without rebuilding the HTTP client.
            ProxySettings settings = getProxySettings();
            if (settings != null && settings.isUseProxy() && (uri.toString().contains("vk.com") || uri.toString().contains("away") ||
                    uri.toString().contains("userapi.com"))) {
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(settings.getIp(), settings.getPortInt()));
                proxies.add(proxy);
            } else {
                proxies.add(java.net.Proxy.NO_PROXY);
            }
            return proxies;
        }
    }

}
