/*
 * Start screen that decides whether the app uses a proxy and then replaces itself with the web
 * view fragment. With no stored proxy settings, it plays a short splash and then offers Yes and No
 * buttons. With stored settings, it refreshes the proxy from the web service after one second. A
 * fetched proxy is either applied directly or routed through a local forwarder started on its own
 * thread. Successful paths end in proceed, while a failed fetch keeps the screen up with an error
 * message.
 */
package com.tordevo.vpnvklite.ui.fragment;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.ProxyResponse;
import com.tordevo.vpnvklite.model.ProxySettings;
import com.tordevo.vpnvklite.util.FragmentUtil;
import com.tordevo.vpnvklite.util.ProxyMultiThread;
import com.tordevo.vpnvklite.util.RxUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ProxyFragment extends BaseFragment {

    /**
     * These are delays in milliseconds: the wait before the stored-settings refresh, the splash
     * length, the step between animation stages, and how long the success message stays before
     * moving on.
     */
    private static final int PROXY_DELAY = 1000;
    private static final int SPLASH_DELAY = 3000;
    private static final int MINOR_DELAY = 250;
    private static final int SUCCESS_MESSAGE_DELAY = 1500;

    @BindView(R.id.refresh)
    SwipeRefreshLayout refresh;
    @BindView(R.id.iconWorld)
    ImageView iconWorld;
    @BindView(R.id.iconEagle)
    ImageView iconEagle;
    @BindView(R.id.textConnection)
    TextView textConnection;
    @BindView(R.id.containerButtons)
    View containerButtons;
    @BindView(R.id.mainContainer)
    ViewGroup mainContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_proxy, container, false);

        ButterKnife.bind(this, root);

        // CHANGING makes the container also animate size changes of its children, so views
        // switching between GONE and VISIBLE resize it smoothly. getLayoutTransition returns null
        // unless the layout sets a transition, for example through animateLayoutChanges.
        mainContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        selectProxy();
        return root;
    }

    /**
     * firstTime is true only when the user pressed Yes; the proxy is then always fetched and a
     * success message follows. From the stored-settings path (false), the fetch is skipped when
     * the settings are missing or the proxy is turned off. For example, a stored config with
     * isUseProxy false goes straight to the web view without any network call.
     */
    private void updateProxyFromApi(final boolean firstTime) {
        if (!firstTime && (VpnApp.getInstance().getProxySettings() == null || !VpnApp.getInstance().getProxySettings().isUseProxy())) {
            proceed();
            return;
        }

        RxUtil.networkConsumer(TordevoWebService.service.getProxy(), new Consumer<ProxyResponse>() {
            @Override
            public void accept(ProxyResponse proxyResponse) {
                // The fetched proxy is stored before a mode is chosen, so it is kept in both
                // branches.
                VpnApp.getInstance().setRealProxy(proxyResponse.getProxy());

                // In forward mode the app is pointed at a local proxy, and ProxyMultiThread.start
                // runs on a new plain thread, off the callback's thread.
                if (proxyResponse.isForward()) {
                    VpnApp.getInstance().setLocalProxy();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ProxyMultiThread.start();
                        }
                    }).start();
                } else {
                    // Otherwise any running forwarder is stopped and the fetched ip and port are
                    // used directly, with the port converted to a string for setProxy.
                    ProxyMultiThread.stop();
                    VpnApp.getInstance().setProxy(proxyResponse.getProxy().getIp(), String.valueOf(proxyResponse.getProxy().getPort()));
                }

                // This stops the spinner that onYesClick or selectProxy started.
                refresh.setRefreshing(false);

                if (firstTime) {
                    showSuccessMessageAndProceed();
                } else {
                    proceed();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
                refresh.setRefreshing(false);
                // On failure proceed is not called, so the fragment stays on screen; after a
                // failed silent refresh the Yes/No choice is offered, as on the first run.
                showErrorMessage(R.string.error_set_proxy);
                if (!firstTime) animateViews();
            }
        });
    }

    /**
     * The 1500 ms delay lets the success dialog be seen before the fragment is replaced, because
     * replacing the fragment also takes down its child dialogs.
     */
    private void showSuccessMessageAndProceed() {
        showSuccessMessage(R.string.proxy_connection_established);
        RxUtil.delayedConsumer(SUCCESS_MESSAGE_DELAY, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                proceed();
            }
        });
    }

    private void proceed() {
        // This uses the host's fragment manager, which is available only while the fragment is
        // attached.
        FragmentUtil.replaceFragment(getFragmentManager(), new WebViewFragment(), false);
    }

    /**
     * A null config means no proxy settings are stored, so the splash and the Yes/No buttons are
     * shown. Otherwise the eagle icon and the spinner stay on screen while the refresh waits
     * PROXY_DELAY.
     */
    private void selectProxy() {
        ProxySettings config = VpnApp.getInstance().getProxySettings();
        if (config == null) {
            animateViews();
        } else {
            iconEagle.setVisibility(View.VISIBLE);
            refresh.setRefreshing(true);
            RxUtil.delayedConsumer(PROXY_DELAY, new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    updateProxyFromApi(false);
                }
            });
        }
    }

    /**
     * Runs the splash timeline: at 250 ms the eagle appears, at 3250 ms it hides, at 3500 ms the
     * world icon and connection text appear, and at 3750 ms the buttons appear. Each flatMap
     * returns the next timer, so the steps run in sequence.
     */
    private void animateViews() {
        Observable
                .timer(MINOR_DELAY, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<Long, ObservableSource<Long>>() {
                    @Override
                    public ObservableSource<Long> apply(Long aLong) throws Exception {
                        animateVisibility(iconEagle, View.VISIBLE);
                        return Observable.timer(SPLASH_DELAY, TimeUnit.MILLISECONDS);
                    }
                }).flatMap(new Function<Long, ObservableSource<Long>>() {
                    // observeOn covers only the first timer. The inner timers emit on RxJava's
                    // computation scheduler, so this step and the later ones run off the main
                    // thread.
                    @Override
                    public ObservableSource<Long> apply(Long aLong) throws Exception {
                        animateVisibility(iconEagle, View.GONE);
                        return Observable.timer(MINOR_DELAY, TimeUnit.MILLISECONDS);
                    }
                }).flatMap(new Function<Long, ObservableSource<Long>>() {
            @Override
            public ObservableSource<Long> apply(Long aLong) throws Exception {
                animateVisibility(iconWorld, View.VISIBLE);
                animateVisibility(textConnection, View.VISIBLE);
                return Observable.timer(MINOR_DELAY, TimeUnit.MILLISECONDS);
            }
        }).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                animateVisibility(containerButtons, View.VISIBLE);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Errors are only logged, and in that case the buttons never appear.
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Yes always fetches a fresh proxy, whatever is stored, and the spinner shows until the
     * request ends.
     */
    @OnClick(R.id.buttonYes)
    public void onYesClick() {
        refresh.setRefreshing(true);
        updateProxyFromApi(true);
    }

    @OnClick(R.id.buttonNo)
    public void onNoClick() {
        // The proxy is switched off in the app before moving on to the web view.
        VpnApp.getInstance().disableProxy();
        proceed();
    }

    /**
     * The change is handed to RxUtil.mainThreadConsumer instead of being applied here, because the
     * callers in animateViews may be running on a timer thread.
     */
    private void animateVisibility(View view, final int visibility) {
        RxUtil.mainThreadConsumer(view, new Consumer<View>() {
            @Override
            public void accept(View view) throws Exception {
                view.setVisibility(visibility);
            }
        });
    }
}
