/*
 * Shows the mobile VK site in a WebView inside a fragment, with a movable floating menu of app
 * actions layered over it. When the view is created, checkAuth checks the stored token by loading
 * the user profile and then calls initWebView, which installs the chrome and page clients and
 * loads the OAuth page. When the blank.html redirect finishes, its URL goes to
 * AppUtil.parseAuthUrl and the WebView moves once to the feed or to a deep link taken from the
 * launching intent. Fields such as lastUrl, pageLoaded, clearNextLoaded and mPhotoCount carry
 * state between the page callbacks, back handling and menu actions. File pickers and the camera
 * are started with startActivityForResult, and the pending upload callbacks are answered in
 * onActivityResult.
 */
package com.tordevo.vpnvklite.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.Doc;
import com.tordevo.vpnvklite.model.Profile;
import com.tordevo.vpnvklite.model.ResponseArrayWrapper;
import com.tordevo.vpnvklite.model.TagsInfo;
import com.tordevo.vpnvklite.ui.activity.NewSettingsActivity;
import com.tordevo.vpnvklite.ui.activity.PhotoActivity;
import com.tordevo.vpnvklite.ui.activity.SupportActivity;
import com.tordevo.vpnvklite.ui.component.MovableFloatingActionButton;
import com.tordevo.vpnvklite.ui.component.MyWebView;
import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.tordevo.vpnvklite.util.AppUtil;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.tordevo.vpnvklite.util.RxUtil;
import com.tordevo.vpnvklite.util.UrlUtil;
import com.google.gson.Gson;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.onesignal.OneSignal;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

/**
 * Receives document download requests from MyWebView and move events from the menu button; each
 * move re-aims the arc the sub-buttons fan across.
 */
public class WebViewFragment extends BaseFragment implements MyWebView.OnDocDownloadRequestedListener, MovableFloatingActionButton.OnButtonMovedListener {

    /**
     * Quarter codes are compared only inside updateMenuAngles to choose the start and end angles
     * of the menu arc.
     */
    private static final int LEFT_QUARTER = 0;
    private static final int RIGHT_QUARTER = 1;
    private static final int TOP_QUARTER = 2;
    private static final int BOTTOM_QUARTER = 3;

    // VK OAuth page used to obtain the access token
    private static final String AUTH_URL = "https://oauth.vk.com/authorize?client_id=YOUR_VK_CLIENT_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62";
    /**
     * Fallback destination in several places: after the token redirect when there is no usable
     * deep link, on back from a non-feed page with no history, and 2000 ms after the err=2 OAuth
     * page.
     */
    private static final String FEED_URL = "https://m.vk.com/feed";

    /**
     * Last distinct URL seen by onProgressChanged, or a logout URL from onPageStarted. reloadPage
     * loads it again, and the delayed check in initWebView compares it with AUTH_URL.
     */
    private String lastUrl = null;
    /**
     * Set only when onPageFinished reports exactly AUTH_URL; read only by the delayed auto-reload
     * check.
     */
    private boolean authLoaded = false;
    /**
     * Cleared when the err=2 OAuth page starts; handleError retries a failed AUTH_URL load only
     * while this is false.
     */
    private boolean authorized = false;

    /**
     * PICK_CAMERA and PICK_STORAGE come back through onActivityResult; CAMERA and READ_WRITE are
     * only passed to requestPermissions.
     */
    private static final int FILECHOOSER_RESULTCODE_PICK_CAMERA = 110;
    private static final int FILECHOOSER_RESULTCODE_PICK_STORAGE = 111;
    private static final int FILECHOOSER_RESULTCODE_CAMERA = 112;
    private static final int FILECHOOSER_RESULTCODE_READ_WRITE = 113;

    /**
     * Request code for SupportActivity; an OK result opens a conversation page in the WebView.
     */
    private static final int RESULT_SUPPORT = 565;

    @BindView(R.id.webView)
    MyWebView webView;
    /**
     * Pending answers for the page's file input. The one-Uri form comes from the legacy
     * openFileChooser path and the array form from onShowFileChooser. Each is answered once and
     * then set to null, so the page is neither left waiting nor answered twice.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;

    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null while a fullscreen custom view, such as video, sits in customViewContainer with
     * webView hidden; inCustomView and handlesBackPress test it.
     */
    private View mCustomView;

    /**
     * Kept so hideCustomView can call onHideCustomView on it; it stays null until initWebView
     * runs.
     */
    private WebChromeClient mWebChromeClient;

    @BindView(R.id.customViewContainer)
    FrameLayout customViewContainer;

    /**
     * Overlay that sees touches before the page; its listeners are set in onCreateView.
     */
    @BindView(R.id.touchInterceptor)
    ViewGroup touchInterceptor;

    private FloatingActionMenu menu;
    @BindView(R.id.buttonMenu)
    MovableFloatingActionButton buttonMenu;

    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;

    /**
     * Whole seconds since the epoch, 0 until the first resume. Together with resumed it lets
     * handleError ignore errors while paused or within 3 seconds of a resume.
     */
    private long lastResumeTime;
    private boolean resumed = false;

    /**
     * Counts host lookup failures in handleError and drops back to 0 on the failure after it
     * reaches MAX_ATTEMPTS, so it runs 0 to 10 and then starts again.
     */
    private int loadAttempts = 0;

    private static final int MAX_ATTEMPTS = 10;

    /**
     * Length of the current run of history entries whose URL contains "=photo"; one back press
     * steps back that many entries at once.
     */
    private int mPhotoCount;
    private static final int LAUNCHES_TO_RATE = 5;

    /**
     * Incremented on every checkAuth call. The profile retry is scheduled only while it is below
     * 5, so at most five profile loads happen per fragment instance.
     */
    private int loginAttempts;

    /**
     * Set after the first navigation away from the token redirect, so later blank.html finishes do
     * not navigate again; logout resets it.
     */
    private boolean pageLoaded = false;
    /**
     * When set, the next onPageFinished clears history, so back cannot return to the pages left
     * before a feed jump or the post-auth navigation.
     */
    private boolean clearNextLoaded = false;

    private View.OnClickListener onMenuActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            if (url.contains("vpnlite://")) {
                if (url.contains("settings")) {
                    startActivity(new Intent(getActivity(), NewSettingsActivity.class));
                } else if (url.contains("refresh")) {
                    reloadPage();
                } else if (url.contains("//up")) {
                    if (webView != null) {
                        webView.scrollTo(0, 0);
                    }
                } else if (url.contains("support")) {
                    startActivityForResult(new Intent(getActivity(), SupportActivity.class), RESULT_SUPPORT);
                } else if (url.contains("url")) {
                    showAddressBarDialog();
                }
            } else if (url.contains("m.vk.com")) {
                webView.loadUrl(url);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
            // Every action, internal or external, closes the menu with animation.
            menu.close(true);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Stored in seconds so getSecondsToLastResume can compare it with the current time.
        resumed = true;
        lastResumeTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, before onResume, so the WebView's proxy is updated each time the
        // fragment becomes visible again.
        webView.updateProxy();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        ButterKnife.bind(this, view);

        buttonMenu.setOnButtonMovedListener(this);

        webView.setOnDocDownloadRequestedListener(this);

        // Each event is forwarded to the WebView, and returning false lets the overlay's own click
        // handling still fire. That click then reads the WebView's hit-test result for the link
        // under the finger.
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                webView.onTouchEvent(event);
                return false;
            }
        });
        touchInterceptor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ends a scroll is ignored, so flinging over a link does not open it.
                if (webView != null && !webView.isScrolling()) {
                    WebView.HitTestResult hr = webView.getHitTestResult();
                    if (hr != null && hr.getExtra() != null) {
                        // Only .jpg images on pp.userapi.com with hit type SRC_ANCHOR_TYPE open in
                        // PhotoActivity; the URL travels as "extraUrl".
                        if (hr.getExtra().contains("pp.userapi.com") && hr.getExtra().endsWith("jpg") && hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                            Intent intent = new Intent(getActivity(), PhotoActivity.class);
                            intent.putExtra("extraUrl", hr.getExtra());
                            startActivity(intent);
                        } else if (hr.getExtra().contains("/away.php") || !hr.getExtra().contains("vk.com") && hr.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE && !hr.getExtra().contains("userapi.com")) {
                            Log.i("web", "getExtra = " + hr.getExtra() + "\t\t Type=" + hr.getType());
                            UrlUtil.openUrl(hr, getActivity());
                        }
                    }
                }
            }
        });

        // Builds the menu with the fixed 80 to 190 degree arc; updateMenuAngles changes it only
        // after the button is moved.
        updateMenuButtons();
        // With no token, initWebView runs right away; otherwise it runs when the profile request
        // returns.
        checkAuth();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both pick codes share the delivery code below; a result that arrives with neither
        // callback pending is dropped.
        if (requestCode == FILECHOOSER_RESULTCODE_PICK_CAMERA || requestCode == FILECHOOSER_RESULTCODE_PICK_STORAGE) {
            if (null == mUploadMessage && null == mUploadMessage5)
                return;
            Uri result = null;
            if (requestCode == FILECHOOSER_RESULTCODE_PICK_STORAGE) {
                // The picked Uri is used only when the result is OK and an intent came back;
                // otherwise null is passed on.
                result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            } else {
                // Camera output is not read from the intent. The camera wrote to this fixed file,
                // which must match the one in dispatchTakePictureIntent; a cancelled one wrote
                // nothing.
                File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
                result = resultCode != Activity.RESULT_OK ? null : Uri.fromFile(file);
            }

            // The legacy callback is checked first. The array callback gets an empty array instead
            // of null when nothing was picked, and both are set to null after their single answer.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else if (mUploadMessage5 != null) {
                if (result != null) {
                    mUploadMessage5.onReceiveValue(new Uri[]{result});
                } else {
                    mUploadMessage5.onReceiveValue(new Uri[]{});
                }
                mUploadMessage5 = null;
            }
        } else if (requestCode == RESULT_SUPPORT) {
            // Only an OK result from SupportActivity navigates; a cancelled one leaves the page as
            // it is.
            if (resultCode == Activity.RESULT_OK && webView != null) {
                webView.loadUrl("https://m.vk.com/write-100000000?gml=1");
            }
        }
    }

    @Override
    public void onDocDownloadRequested(String url) {
        // With storage permission, the download starts and the activity's back is pressed. Without
        // it, only the permission request is made; the URL is not kept, so the user has to tap the
        // document again after granting.
        if (checkReadWritePermissions()) {
            downloadDoc(url);
            getActivity().onBackPressed();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILECHOOSER_RESULTCODE_READ_WRITE);
        }
    }

    private void updateMenuButtons() {
        menu = new FloatingActionMenu.Builder(getActivity())
                .setStartAngle(80)
                .setEndAngle(190)
                .addSubActionView(getButton(R.drawable.ic_tech, "vpnlite://support"))
                .addSubActionView(getButton(R.drawable.ic_settings_black_24dp, "vpnlite://settings"))
                .addSubActionView(getButton(R.drawable.ic_refresh_black_24dp, "vpnlite://refresh"))
                .addSubActionView(getButton(R.drawable.ic_arrow_upward_black_24dp, "vpnlite://up"))
                .addSubActionView(getButton(R.drawable.ic_link_black_24dp, "vpnlite://url"))
                .attachTo(buttonMenu)
                .build();
    }

    private void showAddressBarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText edittext = new EditText(getActivity());
        // The field starts with the current page URL, so the dialog also serves to copy that URL.
        edittext.setText(webView.getUrl());

        builder.setTitle(getString(R.string.url));
        builder.setView(edittext);
        builder.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String url = edittext.getText().toString();
                // Empty input just closes the dialog without navigating.
                if (TextUtils.isEmpty(url)) {
                    dialog.dismiss();
                } else {
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        url = "https://" + url;
                    }
                    url = UrlUtil.toMobileVk(url);
                    if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
                        UrlUtil.openUrl(url, getActivity());
                    } else {
                        ErrorNotificationDialog.newInstance(getString(R.string.invalid_url)).show(getFragmentManager());
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        // Copies the edited text, not the loaded URL, as a plain-text clip labelled with the url
        // string.
        builder.setNeutralButton(android.R.string.copyUrl, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String url = edittext.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.url), url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    private void updateMenuAngles() {
        // Returns quietly when the fragment is detached or has no window, so a move event that
        // arrives late does nothing.
        if (getActivity() == null || getActivity().getWindow() == null || getActivity().getWindowManager() == null) {
            return;
        }
        Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
        if (display == null) {
            return;
        }
        // Compares the button's top-left position with half the display size. For example, on a
        // 1080x1920 display a button at x=900, y=1700 gives LEFT_QUARTER and TOP_QUARTER, and so
        // the angles 280 and 170.
        int width = display.getWidth();
        int height = display.getHeight();
        int x = (int) buttonMenu.getX();
        int y = (int) buttonMenu.getY();
        int sideQuarter;
        int ubQuarter;
        // A position right of the midline selects LEFT_QUARTER, and a lower-half position selects
        // TOP_QUARTER.
        if (x > width / 2) sideQuarter = LEFT_QUARTER;
        else sideQuarter = RIGHT_QUARTER;

        if (y > height / 2) ubQuarter = TOP_QUARTER;
        else ubQuarter = BOTTOM_QUARTER;

        // All four side and height combinations assign both angles, so the array never keeps its
        // initial zeros.
        int[] angles = new int[2];
        if (sideQuarter == RIGHT_QUARTER) {
            if (ubQuarter == BOTTOM_QUARTER) {
                angles[0] = 100;
                angles[1] = -10;
            } else if (ubQuarter == TOP_QUARTER) {
                angles[0] = 250;
                angles[1] = 360;
            }
        } else if (sideQuarter == LEFT_QUARTER) {
            if (ubQuarter == BOTTOM_QUARTER) {
                angles[0] = 80;
                angles[1] = 190;
            } else if (ubQuarter == TOP_QUARTER) {
                angles[0] = 280;
                angles[1] = 170;
            }
        }

        // the menu library has no setters for the angles after build()
        try {
            // Writes the menu's private startAngle and endAngle fields by reflection. If the
            // library has no fields with these names, the exception is printed and the previous
            // arc stays.
            Field field = menu.getClass().getDeclaredField("startAngle");
            field.setAccessible(true);
            field.set(menu, angles[0]);

            field = menu.getClass().getDeclaredField("endAngle");
            field.setAccessible(true);
            field.set(menu, angles[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SubActionButton getButton(int icon, String tag) {
        // Each sub-button is a white-tinted icon on button_background, and its tag holds the
        // action string that onMenuActionClickListener reads.
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(getActivity());
        AppCompatImageView itemIcon = new AppCompatImageView(getActivity());
        itemIcon.setImageResource(icon);
        itemIcon.setColorFilter(Color.WHITE);
        SubActionButton button = itemBuilder.setContentView(itemIcon)
                .setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_background))
                .build();

        button.setTag(tag);
        button.setOnClickListener(onMenuActionClickListener);
        return button;
    }

    public boolean handlesBackPress() {
        // Returns true when the press was consumed here and false when the activity should handle
        // it.
        boolean res = false;
        if (webView != null) {
            // hideCustomView ends in onHideCustomView, which sets mCustomView to null
            // synchronously, so the same press goes on to navigate back as well.
            if (inCustomView()) {
                hideCustomView();
            }
            if (mCustomView == null && webView.canGoBack()) {
                res = true;
                // Steps over the whole run of photo entries at once; for example, three stacked
                // photo entries mean three goBack calls for one press.
                if (mPhotoCount > 0) {
                    while (mPhotoCount > 0) {
                        webView.goBack();
                        mPhotoCount--;
                    }
                    mPhotoCount = 0;
                } else {
                    webView.goBack();
                }
            } else if (webView.getUrl() != null && !webView.getUrl().contains("/feed")) {
                clearNextLoaded = true;
                webView.loadUrl(FEED_URL);
                res = true;
            }
        }
        return res;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    private void downloadDoc(String url) {
        String id = url.replace("/m.vk.com", "/vk.com").replace("https://vk.com/doc", "").replace("http://vk.com/doc", "");
        if (id.contains("?")) {
            id = id.substring(0, id.indexOf("?"));
        }

        final String finalId = id;

        // The request runs on the io scheduler and its result is handled on the main thread.
        TordevoWebService.service.getDoc(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ResponseArrayWrapper<Doc>>() {

            @Override
            public void accept(ResponseArrayWrapper<Doc> docResponseArrayWrapper) {
                // Only the first returned document is used; an empty list means the document
                // cannot be accessed.
                if (docResponseArrayWrapper.getResponse().size() > 0) {
                    Doc doc = docResponseArrayWrapper.getResponse().get(0);
                    // An empty title is passed as null, and the raw id is passed along with the
                    // document's URL and extension.
                    AppUtil.downloadDoc(VpnApp.getInstance(), doc.getUrl(), doc.getExt(), finalId, TextUtils.isEmpty(doc.getTitle()) ? null : doc.getTitle());
                } else {
                    Toast.makeText(getActivity(), R.string.no_access_to_this_doc, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // The error toast uses the application instance instead of getActivity().
                Toast.makeText(VpnApp.getInstance(), R.string.error_download_doc, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // checking token and initialize web part
    private void checkAuth() {
        // The first call from onCreateView asks for the web view to be set up; the delayed retries
        // call with false.
        checkAuth(true);
    }

    private void checkAuth(boolean initWebView) {
        loginAttempts++;
        String token = AuthInfo.getInstance().getToken();
        // With no token, initWebView(true) runs whatever the flag says, so even a retry sets up
        // the web view again.
        if (TextUtils.isEmpty(token)) {
            initWebView(true);
        } else {
            // The spinner shows while the profile loads; the page callbacks clear it later.
            swipeRefresh.setRefreshing(true);

            loadProfile(initWebView);
        }
    }

    private void loadProfile(final boolean initWebView) {
        // Profile loading has three outcomes. API error code 5 clears the stored auth. A
        // successful response stores the profile and tags, and a network failure sets up the web
        // view and may schedule a retry.
        RxUtil.networkConsumer(TordevoWebService.service.loadUserProfile(AuthInfo.getInstance().getId()), new Consumer<ResponseArrayWrapper<Profile>>() {
            @Override
            public void accept(ResponseArrayWrapper<Profile> profileResponseArrayWrapper) {
                // Error code 5 empties the stored token and id through update(null, 0) before the
                // OAuth page is loaded.
                if (profileResponseArrayWrapper.getError() != null && profileResponseArrayWrapper.getError().getErrorCode() == 5) {
                    AuthInfo.getInstance().update(null, 0);
                    if (initWebView) {
                        initWebView(true);
                    }
                } else {
                    // The rate prompt check runs on every successful profile response, including
                    // retries.
                    checkRate();
                    if(profileResponseArrayWrapper.getResponse() != null && profileResponseArrayWrapper.getResponse().size() > 0){
                        AuthInfo.getInstance().setProfile(profileResponseArrayWrapper.getResponse().get(0));
                        try {
                            // Sends the profile's tags as JSON; any exception is printed so
                            // profile handling still finishes.
                            OneSignal.sendTags(new Gson().toJson(new TagsInfo(profileResponseArrayWrapper.getResponse().get(0))));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (initWebView) {
                        initWebView(false);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
                // On failure the web view is still set up, so the page loads without the profile.
                if (initWebView) {
                    initWebView(true);
                }

                // Passes 15000 and a checkAuth(false) callback to RxUtil.delayedConsumer; for
                // example, after the fifth call loginAttempts is 5 and no more retries are
                // scheduled.
                if (loginAttempts < 5) {
                    RxUtil.delayedConsumer(15000, new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            checkAuth(false);
                        }
                    });
                }
            }
        });
    }

    private void checkRate() {
        // The prompt needs at least 10 launches and no earlier rating; the check is repeated on
        // each successful profile response.
        int launches = VpnApp.getInstance().getLaunches();
        if (!VpnApp.getInstance().isRated() && launches >= 10) {
            RxUtil.delayedConsumer(5000, new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    try {
                        final PrettyDialog dialog = new PrettyDialog(getActivity());
                        // The title uses the stored profile's first name when it has one and a
                        // plain greeting otherwise. Any exception, such as a detached fragment at
                        // display time, is printed and the prompt is skipped.
                        dialog
                                .setTitle(AuthInfo.getInstance().getProfile() != null && !TextUtils.isEmpty(AuthInfo.getInstance().getProfile().getFirstName()) ? "Привет, " + AuthInfo.getInstance().getProfile().getFirstName() + "! :3" : "Привет!:)")
                                .setIcon(R.drawable.inlove, null, null)
                                .setMessage("Не забывай ставить пятёрочкчу, если еще не поставил. Мы Тебя любим, будь котиком ❤.")
                                .addButton(
                                        getString(R.string.fine),
                                        android.R.color.white,
                                        R.color.ok_rate_color,
                                        new PrettyDialogCallback() {
                                            @Override
                                            public void onClick() {
                                                // The rating is recorded before the store page
                                                // opens, so the prompt is not shown again.
                                                VpnApp.getInstance().setRated();
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tordevo.vpnvklite")));
                                                dialog.dismiss();
                                            }
                                        });
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    // initialize web view
    private void initWebView(boolean requireAuth) {
        // A new chrome client is created on each call, and mWebChromeClient is replaced with it,
        // so hideCustomView always reaches the one installed last.
        mWebChromeClient = new WebChromeClient() {

            private View mVideoProgressView;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Reports each new URL once. The loading and error placeholder pages never replace
                // a known lastUrl, but the very first URL is accepted whatever it is, because
                // lastUrl is null then.
                if (!TextUtils.isEmpty(view.getUrl()) && (lastUrl == null || (!lastUrl.equals(view.getUrl()) && !view.getUrl().contains("loading_page.html") && !view.getUrl().contains("error_page.html")))) {
                    lastUrl = view.getUrl();

                    onUrlChanged();
                }
            }

            // legacy file chooser callbacks
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, null);
            }

            // The legacy path opens an image picker with the PICK_STORAGE code directly, without a
            // permission check; the two-argument form passes a null capture here.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebViewFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_PICK_STORAGE);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true takes ownership of the callback, so it must be answered later
                // through onActivityResult or one of the empty answers below.
                openFileChooserImplForAndroid5(filePathCallback);
                return true;
            }

            private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
                // Offers upload or camera. On Android 6 and later with a permission missing, the
                // callback is answered with an empty array before the request, so the page's
                // attempt ends and the user must pick again after granting.
                mUploadMessage5 = uploadMsg;
                final String[] items = new String[]{WebViewFragment.this.getString(R.string.upload_file), WebViewFragment.this.getString(R.string.take_photo)};
                if (!WebViewFragment.this.getActivity().isFinishing()) {
                    new AlertDialog.Builder(WebViewFragment.this.getActivity()).setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Items are matched by their text, so if both strings were equal the
                            // upload branch would always win.
                            if (items[which].equals(items[0])) {
                                if (checkReadWritePermissions()) {
                                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                    contentSelectionIntent.setType("image/*");

                                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                                    chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.image_choser));

                                    WebViewFragment.this.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_PICK_STORAGE);
                                } else {
                                    // On Android 6 and later, a missing storage permission empties
                                    // the callback and asks for permissions, the same pattern as
                                    // the camera branch below.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        mUploadMessage5.onReceiveValue(new Uri[]{});
                                        mUploadMessage5 = null;
                                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILECHOOSER_RESULTCODE_READ_WRITE);
                                    }
                                }
                            } else if (items[which].equals(items[1])) {
                                if (WebViewFragment.this.checkCameraPermissions()) {
                                    dispatchTakePictureIntent();
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                        mUploadMessage5.onReceiveValue(new Uri[]{});
                                        mUploadMessage5 = null;
                                        WebViewFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, FILECHOOSER_RESULTCODE_CAMERA);

                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.v("f", "f # onCancel");
                            // Dismissing the list without a choice answers the page with an empty
                            // array so the file input is released.
                            mUploadMessage5.onReceiveValue(new Uri[]{});
                            mUploadMessage5 = null;
                            dialog.dismiss();
                        }
                    }).show();
                }
            }

            private File createImageFile() throws IOException {
                // Builds a name from "JPEG_", a yyyyMMdd_HHmmss stamp and "_", and createTempFile
                // adds a unique part and ".jpg" in a folder that it creates when missing.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/don_test/");
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }
                File image = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
                return image;
            }

            private void dispatchTakePictureIntent() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // resolveActivity is null when no camera app can handle the intent; then nothing
                // is started and the page gets an empty answer.
                if (takePictureIntent.resolveActivity(WebViewFragment.this.getActivity().getPackageManager()) != null) {
                    // The camera writes to a fixed temp.jpg shared through FileProvider.
                    // onActivityResult rebuilds the same File and passes it on with Uri.fromFile,
                    // so each capture replaces the last one.
                    File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(file));
                    WebViewFragment.this.startActivityForResult(takePictureIntent, FILECHOOSER_RESULTCODE_PICK_CAMERA);
                } else {
                    mUploadMessage5.onReceiveValue(new Uri[]{});
                    mUploadMessage5 = null;
                }
            }

            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The fullscreen and keep-screen-on flags are added before the duplicate check, so
                // they are set even when a second view is refused.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // A second custom view while one is shown is refused by calling its callback at
                // once.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                webView.setVisibility(View.GONE);
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
                customViewCallback = callback;
            }

            public View getVideoLoadingProgressView() {
                // The progress view is inflated once per chrome client and reused after that.
                if (mVideoProgressView == null) {
                    LayoutInflater inflater = LayoutInflater.from(WebViewFragment.this.getActivity());
                    mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
                }
                return mVideoProgressView;
            }

            public void onHideCustomView() {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                super.onHideCustomView();
                // The flags are cleared first even when no custom view is shown, so this call also
                // works as a plain reset.
                if (mCustomView == null)
                    return;

                webView.setVisibility(View.VISIBLE);
                customViewContainer.setVisibility(View.GONE);
                mCustomView.setVisibility(View.GONE);
                customViewContainer.removeView(mCustomView);
                // The callback is told before mCustomView is cleared; inCustomView turns false
                // only after the view is out of the container.
                customViewCallback.onCustomViewHidden();
                mCustomView = null;
            }
        };

        webView.setWebChromeClient(mWebChromeClient);

        webView.setWebViewClient(new WebViewClient() {

            // Keeps mPhotoCount equal to the run of "=photo" entries at the top of history; for
            // example, feed, then two photo URLs gives 2, and any other URL resets it to 0.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (url.contains("=photo")) {
                    mPhotoCount++;
                } else {
                    mPhotoCount = 0;
                }
            }

            // Both overloads return false, so every navigation stays inside this WebView and none
            // is passed to other apps.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner starts on every page start and stops in onPageFinished.
                swipeRefresh.setRefreshing(true);

                // A logout URL carrying a hash is acted on at page start, without waiting for
                // onProgressChanged to report it.
                if (url != null && url.contains("?act=logout") && url.contains("hash=")) {
                    lastUrl = url;
                    onUrlChanged();
                }
                // The fast-login page is replaced by the OAuth page, so login always goes through
                // AUTH_URL.
                if (url != null && url.startsWith("https://m.vk.com/login?role=fast")) {
                    webView.loadUrl(AUTH_URL);
                } else if (url != null && url.equals("https://oauth.vk.com/error?err=2")) {
                    authorized = false;
                    RxUtil.delayedConsumer(2000, new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            webView.loadUrl(FEED_URL);
                        }
                    });
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefresh.setRefreshing(false);
                // Only an exact match with AUTH_URL counts; a redirect or an added query leaves
                // authLoaded false.
                if(url != null && url.equals(AUTH_URL)){
                    authLoaded = true;
                }
                // History is cleared after the load, so the page that just finished becomes the
                // only entry.
                if (clearNextLoaded) {
                    webView.clearHistory();
                    clearNextLoaded = false;
                }

                // Handles the token redirect, excluding error variants. Only the first time does
                // it choose where to go: the intent's data string, then its "extraUrl" extra, then
                // the feed; an exception while reading the intent leaves FEED_URL.
                if (url != null && url.startsWith("https://oauth.vk.com/blank.html") && !url.contains("error")) {
                    if (!pageLoaded) {
                        String urlToLoad = FEED_URL;
                        if (getActivity() != null && getActivity().getIntent() == null) {
                            urlToLoad = FEED_URL;
                        } else {
                            try {
                                // The intent is read through getActivity(), so a null activity
                                // throws here and the catch keeps FEED_URL.
                                if (!TextUtils.isEmpty(getActivity().getIntent().getDataString())) {
                                    urlToLoad = getActivity().getIntent().getDataString();
                                } else if (!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("extraUrl"))) {
                                    urlToLoad = getActivity().getIntent().getStringExtra("extraUrl");
                                } else {
                                    urlToLoad = FEED_URL;
                                }
                            } catch (Exception e) {
                            }
                        }
                        if (!isVkUrl(urlToLoad)) {
                            urlToLoad = FEED_URL;
                        }
                        urlToLoad = UrlUtil.toMobileVk(urlToLoad);
                        webView.loadUrl(urlToLoad);
                        pageLoaded = true;
                        clearNextLoaded = true;
                        // Extras are dropped after use, so a later redirect in the same activity
                        // does not reopen the same deep link.
                        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
                            getActivity().getIntent().replaceExtras((Bundle) null);
                        }
                    }
                    // Runs on every successful blank.html finish, not only the first, as does the
                    // push registration after it.
                    handleAuthResult(url);

                    AppUtil.registerPushes(getActivity());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The old callback acts only below Android 6 and the new one only from Android 6,
                // so each error reaches handleError once on any version.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Log.e("Webview", "loading error " + errorCode + " old");
                    handleError(failingUrl, errorCode);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The new callback also reports failed subresources, so failingUrl can be
                // something other than the page URL.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e("Webview", "loading error " + error.getErrorCode() + " new");
                    handleError(request != null && request.getUrl() != null ? request.getUrl().toString() : null, error.getErrorCode());
                }
            }
        });

        // Context menu events for long presses on the WebView go to the fragment's hosting
        // activity.
        registerForContextMenu(webView);
        webView.loadUrl(AUTH_URL);

        // Passes 3000 and a check to RxUtil.delayedConsumer. If the auth page has not finished by
        // then, it loads AUTH_URL again when no URL was seen and reloads when lastUrl is AUTH_URL;
        // any other lastUrl is left alone.
        RxUtil.delayedConsumer(3000, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if(authLoaded){
                    Log.e("AutoReload", "Not needed");
                }else {
                    try {
                        Log.e("AutoReload", lastUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A null lastUrl means no progress was reported at all, so AUTH_URL is loaded
                    // from scratch instead of by reloadPage.
                    if(lastUrl == null){
                        webView.loadUrl(AUTH_URL);
                    }else if(lastUrl.equals(AUTH_URL)){
                        reloadPage();
                    }
                }
            }
        });
    }

    private void onUrlChanged() {
        try {
            Log.e("onUrlChanged", lastUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logout is recognised only by both "?act=logout" and "hash=" in the URL; a plain logout
        // link without a hash does nothing here.
        if (lastUrl != null && lastUrl.contains("?act=logout") && lastUrl.contains("hash=")) {
            Log.e("onUrlChanged", "unregisterPushes");
            // Pushes are unregistered with the current token before update(null, 0) clears it; in
            // the reverse order the token would already be gone.
            AppUtil.unregisterPushes(getActivity(), AuthInfo.getInstance().getToken());
            AuthInfo.getInstance().update(null, 0);
            clearCookies();
            webView.loadUrl(AUTH_URL);
            pageLoaded = false;
        }
    }

    private void reloadPage(){
        // Loads lastUrl rather than calling reload, so a placeholder loading or error page is not
        // what gets reloaded; reload is used only when no URL has been seen.
        if (TextUtils.isEmpty(lastUrl)) {
            webView.reload();
        } else {
            webView.loadUrl(lastUrl);
        }
    }

    private static boolean isVkUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("vk.com") || host.endsWith(".vk.com");
    }

    private Uri getUri(File file) {
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file's path.
        return FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
    }

    @SuppressWarnings("deprecation")
    private void clearCookies() {
        // Before Lollipop, the CookieSyncManager instance must exist before CookieManager is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getActivity());
        }
        final CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies works asynchronously and its result is ignored, so removal can still be
        // running when onUrlChanged loads AUTH_URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }
    }

    private void handleAuthResult(String url) {
        AppUtil.parseAuthUrl(url);
    }

    private void handleError(String failingUrl, int errorCode) {
        // Errors while paused or in the first 3 seconds after a resume are ignored; for example, a
        // resume at 1000 s and an error at 1002 s give 2 and return early.
        if (!resumed || getSecondsToLastResume() < 3) {
            return;
        }
        // Only host lookup failures move the counter; other error codes leave it unchanged.
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            if (loadAttempts == MAX_ATTEMPTS) {
                loadAttempts = 0;
                Log.e("WebView", "loadAttemps = " + loadAttempts + " showing dialog");
            } else {
                loadAttempts++;
                Log.e("WebView", "loadAttemps = " + loadAttempts + " ++");
            }
        }
        // auth page failed to load while not authorized: retry

        if (AUTH_URL.equals(failingUrl) && !authorized) {
            // Passes 1500 and a reloadPage callback to RxUtil.delayedConsumer; reloadPage loads
            // lastUrl, which may be a later page than AUTH_URL.
            RxUtil.delayedConsumer(1500, new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    reloadPage();
                }
            });
        }
    }

    private int getSecondsToLastResume(){
        // Whole seconds since the last resume, truncated to int; 0 before any resume, although
        // resumed is false then as well.
        long time = (System.currentTimeMillis() / 1000);
        return lastResumeTime == 0 ? 0 : (int) (time - lastResumeTime);
    }

    /**
     * Each move of the button recomputes the arc for its new screen position.
     */
    @Override
    public void onButtonMoved() {
        updateMenuAngles();
    }
}
