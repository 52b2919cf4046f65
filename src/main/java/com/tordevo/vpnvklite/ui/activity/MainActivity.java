/*
 * Hosts the app's main screen. On first creation it adds a ProxyFragment, shows or hides ads,
 * checks the signed-in user's blocked and VIP status, and reports a visit to the web service. Back
 * presses and new intents go first to a WebViewFragment found by its class name as tag. VK web
 * links are loaded in that fragment, and other links go to OpenUrlActivity. The status request is
 * held in userInfo and disposed in onDestroy, so its callback does not touch a destroyed activity.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.BlockedUser;
import com.tordevo.vpnvklite.model.VipUser;
import com.tordevo.vpnvklite.ui.component.TordevoAdsLayout;
import com.tordevo.vpnvklite.ui.dialog.notification.InformationNotificationDialog;
import com.tordevo.vpnvklite.ui.fragment.ProxyFragment;
import com.tordevo.vpnvklite.ui.fragment.WebViewFragment;
import com.tordevo.vpnvklite.util.AppUtil;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.tordevo.vpnvklite.util.FragmentUtil;
import com.tordevo.vpnvklite.util.RxUtil;
import com.tordevo.vpnvklite.util.UrlUtil;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    @BindView(R.id.adsLayout)
    TordevoAdsLayout adsLayout;

    private Disposable userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // On recreation the fragment manager restores the existing fragment, so one is added only
        // on a fresh start to avoid a duplicate.
        if (savedInstanceState == null) {
            FragmentUtil.replaceFragment(getFragmentManager(), new ProxyFragment(), false);
        }

        if (!TextUtils.isEmpty(AuthInfo.getInstance().getToken()))
            AppUtil.registerPushes(this);

        loadAds();
        loadUserInfo();
        trackVisitor();
        VpnApp.getInstance().increaseLaunches();
    }

    private void loadUserInfo() {
        // An id of 0 means no signed-in user, so no status requests are made.
        if (AuthInfo.getInstance().getId() != 0) {
            // The VIP check runs only after the blocked check succeeds. An error in either request
            // ends the chain in the error consumer, which only prints it.
            userInfo = TordevoWebService.service
                    .checkUserBlocked(AuthInfo.getInstance().getId())
                    .flatMap(new Function<BlockedUser, ObservableSource<VipUser>>() {
                        @Override
                        public ObservableSource<VipUser> apply(BlockedUser blockedUser) throws Exception {
                            // finish() does not stop the chain: the VIP request below is still
                            // returned, and its result is handled unless onDestroy came first.
                            if (blockedUser.isBlocked()) {
                                startActivity(new Intent(getApplicationContext(), BlockedActivity.class));
                                finish();
                            }
                            return TordevoWebService.service.checkUserVip(AuthInfo.getInstance().getId());
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<VipUser>() {
                        @Override
                        public void accept(VipUser vipUser) throws Exception {
                            // The old flag is read before it is overwritten so the dialog shows
                            // only on a change. For example, false to true shows the vip_reached
                            // notice, and true to true shows nothing.
                            boolean wasVip = AuthInfo.getInstance().isVip();
                            AuthInfo.getInstance().setVip(vipUser.isVip());
                            if (!wasVip && vipUser.isVip()) {
                                InformationNotificationDialog.newInstance(getString(R.string.vip_reached))
                                        .show(getFragmentManager());
                            } else if (wasVip && !vipUser.isVip()) {
                                InformationNotificationDialog.newInstance(getString(R.string.vip_lost))
                                        .show(getFragmentManager());
                            }
                            // Ads are refreshed because the VIP flag may have just changed whether
                            // they should show.
                            loadAds();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userInfo != null) userInfo.dispose();
    }

    @Override
    public void onBackPressed() {
        // Any exception here, such as a failed cast when the tagged fragment is not a
        // WebViewFragment, falls back to the default back behaviour.
        try {
            WebViewFragment fragment = (WebViewFragment) getFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
            if (fragment == null)
                showExitDialog();
            else {
                // The fragment gets the first chance to consume back, for example to go back in
                // its page history. Only if it declines is the exit dialog shown.
                boolean isHandled = fragment.handlesBackPress();
                if (!isHandled) {
                    showExitDialog();
                }
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // The new intent is ignored when no WebViewFragment is shown. Any exception while
            // handling it is swallowed.
            WebViewFragment fragment = (WebViewFragment) getFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
            if (fragment != null) {
                String urlToLoad = null;
                // The "extraUrl" extra takes priority over the intent's data URI.
                if (!TextUtils.isEmpty(intent.getStringExtra("extraUrl"))) {
                    urlToLoad = intent.getStringExtra("extraUrl");
                } else if (!TextUtils.isEmpty(intent.getDataString())) {
                    urlToLoad = intent.getDataString();
                }

                if (!TextUtils.isEmpty(urlToLoad)) {
                    if (!isVkUrl(urlToLoad))
                        OpenUrlActivity.openUrl(this, urlToLoad);
                    else {
                        urlToLoad = UrlUtil.toMobileVk(urlToLoad);

                        fragment.loadUrl(urlToLoad);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean isVkUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("vk.com") || host.endsWith(".vk.com");
    }

    private void loadAds() {
        // Ads stay hidden for VIP users and on the day the app was installed. Otherwise the layout
        // is shown and asked to load ads.
        if (AuthInfo.getInstance().isVip()) {
            adsLayout.setVisibility(View.GONE);
        } else {
            if (VpnApp.getInstance().isInstalledToday()) {
                adsLayout.setVisibility(View.GONE);
            } else {
                adsLayout.setVisibility(View.VISIBLE);
                adsLayout.loadAds();
            }
        }
    }

    private void trackVisitor() {
        // The response body is ignored; only the request itself matters.
        RxUtil.networkConsumer(TordevoWebService.service.trackVisitor(), responseBody -> {
        });
    }

    private void showExitDialog() {
        // The isFinishing check skips building a dialog for an activity that is already closing.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.exit_app);
            builder.setMessage(R.string.really_exit_app);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }
}
