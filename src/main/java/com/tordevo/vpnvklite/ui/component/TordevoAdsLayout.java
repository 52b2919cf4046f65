/*
 * Fills an ad slot with a Google AdMob banner when one loads, and otherwise with an HTML ad
 * fetched from the web service into a WebView. init inflates the layout, configures the WebView
 * and sends taps on touchInterceptor to onClick. loadAds must be called to attach the listener and
 * start loading. A failed banner shows the HTML ad, unless its click URL contains the app's own
 * package name, and schedules a retry; a loaded banner hides the HTML ad. A tap opens the stored
 * click URL and reports the click.
 */
package com.tordevo.vpnvklite.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.model.OwnAdResponseBody;
import com.tordevo.vpnvklite.util.RxUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import okhttp3.ResponseBody;

public class TordevoAdsLayout extends FrameLayout implements View.OnClickListener {
    private WebView ownAd;
    private AdView adview;
    /**
     * Click URL of the HTML ad, null until that ad loads; once set it stops further fetches and
     * makes taps open it.
     */
    private String adUrl;
    private View touchInterceptor;
    /**
     * Holds only the latest scheduled retry, because each failure overwrites it, so detaching
     * cancels just that one.
     */
    private Disposable retry;

    public TordevoAdsLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public TordevoAdsLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TordevoAdsLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TordevoAdsLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        View inflate = inflate(getContext(), R.layout.tordevo_ads_layout, this);
        adview = inflate.findViewById(R.id.adView);
        ownAd = inflate.findViewById(R.id.ownAd);
        touchInterceptor = inflate.findViewById(R.id.touchInterceptor);
        // JavaScript and DOM storage are on so the ad HTML can run scripts, while file access
        // stays off.
        ownAd.getSettings().setDomStorageEnabled(true);
        ownAd.getSettings().setSaveFormData(true);
        ownAd.getSettings().setJavaScriptEnabled(true);
        ownAd.getSettings().setAllowContentAccess(true);
        ownAd.getSettings().setAllowFileAccess(false);
        ownAd.getSettings().setAllowFileAccessFromFileURLs(false);
        ownAd.getSettings().setAllowUniversalAccessFromFileURLs(false);
        ownAd.getSettings().setSupportZoom(true);
        ownAd.setWebViewClient(new WebViewClient());
        ownAd.setClickable(true);
        ownAd.setWebChromeClient(new WebChromeClient());
        touchInterceptor.setOnClickListener(this);
        // Deferred to the main-thread queue; it gives the WebView the banner's layout height so
        // the fallback fills the same slot.
        ownAd.post(new Runnable() {
            @Override
            public void run() {
                ownAd.getLayoutParams().height = adview.getLayoutParams().height;
            }
        });
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            adview.setVisibility(View.GONE);
            // While adUrl is still null the WebView is shown anyway, empty until loadOwnAd fills
            // it.
            if (adUrl == null || !adUrl.contains("com.tordevo.vpnvklite")) {
                ownAd.setVisibility(View.VISIBLE);
            }
            Log.e("Ads", "loading banner ads failed, code = " + errorCode + ", reloading in 20 sec");
            // Retries after 10000 ms (10 s). Each failure schedules one more retry, so attempts
            // repeat until a banner loads or the layout leaves its window.
            retry = RxUtil.delayedConsumer(10000L, new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    reloadAdsIfNeeded();
                }
            });
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            ownAd.setVisibility(View.GONE);
            adview.setVisibility(View.VISIBLE);
        }
    };

    public void loadAds() {
        // The listener is attached before the first request so that its failure is caught and
        // retried.
        adview.setAdListener(adListener);
        reloadAdsIfNeeded();
    }

    /**
     * Always requests a new banner; loadOwnAd skips its network call once adUrl is set, so retries
     * refetch only the banner.
     */
    private void reloadAdsIfNeeded() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adview.loadAd(adRequest);
        loadOwnAd();
    }

    private void loadOwnAd() {
        if (adUrl == null) {
            RxUtil.networkConsumer(TordevoWebService.service.getOwnAd(), new Consumer<OwnAdResponseBody>() {
                @Override
                public void accept(OwnAdResponseBody ownAdResponseBody) throws Exception {
                    String responseBody = ownAdResponseBody.getHtml();

                    try {
                        // For "background-color:#1A2B3C;" the start moves past the 17 key
                        // characters onto '#', and the 7-character slice is "#1A2B3C"; a space
                        // after the colon or a short form such as "#FFF" produces a string
                        // parseColor rejects.
                        int colorCodeStart = responseBody.indexOf("background-color:") + 17;
                        int colorCodeEnd = colorCodeStart + 7;
                        String color = responseBody.substring(colorCodeStart, colorCodeEnd);
                        ownAd.setBackgroundColor(Color.parseColor(color));
                    } catch (Exception e) {
                        // no usable background color in the ad html, keep the default
                    }

                    // Set before the package check, so an HTML ad that is hidden still counts as
                    // loaded and is never fetched again.
                    adUrl = ownAdResponseBody.getClickUrl();
                    // Loaded with a base URL so a '#' in the html (such as the colour) is not read
                    // as the start of a URL fragment.
                    ownAd.loadDataWithBaseURL(null, ownAdResponseBody.getHtml(), "text/html", "UTF-8", null);
                    // Uses the same package test as onAdFailedToLoad, so an ad that links to this
                    // app stays hidden.
                    if (adUrl.contains("com.tordevo.vpnvklite")) {
                        ownAd.setVisibility(View.GONE);
                    }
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing cancels the pending delayed reload, so no request runs after the view has left
        // its window.
        if (retry != null) retry.dispose();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.touchInterceptor:
                if (adUrl != null) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
                    // The click is reported after the viewer is started, whether or not anything
                    // handles the URL.
                    RxUtil.networkConsumer(TordevoWebService.service.triggerAdClick(), new Consumer<ResponseBody>() {
                        @Override
                        public void accept(ResponseBody responseBody) throws Exception {
                            // the click is only reported, the response is ignored
                        }
                    });
                    return;
                }
                // Before the HTML ad has loaded, taps do nothing.
                break;
        }
    }
}
