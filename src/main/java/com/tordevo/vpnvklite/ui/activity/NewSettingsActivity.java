/*
 * Shows the settings screen as a PreferenceFragment inside an activity that also owns a
 * SwipeRefreshLayout, which serves only as a loading spinner. The fragment opens the system
 * ringtone picker and a folder picker, each gated on storage permissions. The picked values are
 * stored through PreferenceHelper when results return under request codes 5 and 6. Switching the
 * proxy checkbox on fetches a proxy from the web service and applies it in either forward or
 * direct mode. On failure, the checkbox is reverted. Switching it off disables the proxy at once.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.ProxyResponse;
import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.SuccessNotificationDialog;
import com.tordevo.vpnvklite.util.FragmentUtil;
import com.tordevo.vpnvklite.util.PreferenceHelper;
import com.tordevo.vpnvklite.util.ProxyMultiThread;
import com.tordevo.vpnvklite.util.RxUtil;

import io.reactivex.functions.Consumer;

import java.util.Locale;

import lib.folderpicker.FolderPicker;

public class NewSettingsActivity extends BaseActivity {

    /**
     * These keys must match the preference keys declared in R.xml.app_settings, because
     * findPreference looks them up by these strings.
     */
    public static final String KEY_DOWNLOAD_FOLDER = "downloadFolder";
    public static final String KEY_WELCOME_SCREEN = "welcomeScreenShown";

    public static final String KEY_NOTIFICATIONS = "notifications";
    public static final String KEY_NOTIFICATION_SOUND = "keyNotificationSound";
    public static final String KEY_VIBRATE = "keyVibro";
    public static final String KEY_LED = "keyLed";
    public static final String KEY_SILENT = "keySilent";

    public static final String KEY_BUTTON_UP = "buttonUp";
    public static final String KEY_FONTS = "largeFont";
    public static final String KEY_DISPLAY_VARIANT = "displayVariant";
    public static final String KEY_INFO = "keyInfo";
    public static final String KEY_BUTTON_VOICE_MESSAGE = "voiceMessages";
    public static final String KEY_MENU_CALL = "callMenu";
    private static final String KEY_PROXY = "keyProxy";

    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
        ButterKnife.bind(this);
        // The action bar's home arrow is handled in onOptionsItemSelected, where it closes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.settings));

        FragmentUtil.replaceFragment(getFragmentManager(), new NewSettingsFragment(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment calls this to show the spinner while the proxy request is running.
     */
    public void setLoading(boolean loading) {
        swipeRefresh.setRefreshing(loading);
    }

    public static class NewSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.app_settings);

            Preference notificationSound = findPreference(KEY_NOTIFICATION_SOUND);
            notificationSound.setOnPreferenceClickListener(this);

            Preference downloadFolder = findPreference(KEY_DOWNLOAD_FOLDER);
            downloadFolder.setOnPreferenceClickListener(this);

            Preference proxy = findPreference(KEY_PROXY);
            ((CheckBoxPreference) proxy).setChecked(VpnApp.getInstance().getProxySettings().isUseProxy());
            proxy.setOnPreferenceChangeListener(this);

            Preference about = findPreference(KEY_INFO);
            about.setTitle(String.format(Locale.ENGLISH, "%s v%s", getString(R.string.app_name), "1.0.0.20"));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Canceled pickers are ignored, so the stored sound and folder stay unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // Code 5 is the ringtone picker started in onPreferenceClick, and code 6 is the
                // folder picker. The folder picker returns its path in the "data" extra.
                if (requestCode == 5) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    PreferenceHelper.getInstance().setNotificationSound(uri);
                } else if (requestCode == 6) {
                    PreferenceHelper.getInstance().setDownloadFolder(data.getExtras().getString("data"));
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean isClicked = false;
            switch (preference.getKey()) {
                case KEY_DOWNLOAD_FOLDER:
                    // Both pickers need storage permission first. Without it, the permissions are
                    // requested and no picker opens on this click.
                    if (((BaseActivity) getActivity()).checkReadWritePermissions()) {
                        Intent folderPickerIntent = new Intent(getActivity(), FolderPicker.class);
                        // The picker starts at the currently saved download folder.
                        folderPickerIntent.putExtra("location", PreferenceHelper.getInstance().getDownloadFolder());
                        startActivityForResult(folderPickerIntent, 6);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    break;
                case KEY_NOTIFICATION_SOUND:
                    if (((BaseActivity) getActivity()).checkReadWritePermissions()) {
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_sound));
                        // A null existing URI means the picker opens with no current sound marked.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                        startActivityForResult(intent, 5);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    break;
            }

            return isClicked;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            boolean isHandled = false;
            if (preference.getKey().equals(KEY_PROXY)) {
                // Returning true below lets the checkbox take the new value right away, while the
                // request is still running.
                boolean enabled = (boolean) newValue;
                if (enabled) {
                    if (getActivity() != null) ((NewSettingsActivity) getActivity()).setLoading(true);
                    // When the network callback arrives, the fragment may be detached, so each UI
                    // step below checks for an activity first.
                    RxUtil.networkConsumer(TordevoWebService.service.getProxy(), new Consumer<ProxyResponse>() {
                        @Override
                        public void accept(ProxyResponse proxy) {
                            if (getActivity() != null)
                                ((NewSettingsActivity) getActivity()).setLoading(false);
                            // Turned off again while the request ran: the proxy stays disabled.
                            if (!((CheckBoxPreference) preference).isChecked()) return;

                            // The fetched proxy is stored as the real proxy in both modes.
                            VpnApp.getInstance().setRealProxy(proxy.getProxy());
                            // In forward mode the app points at a local proxy and starts
                            // ProxyMultiThread on its own thread. Otherwise the forwarder is
                            // stopped and the fetched ip and port are applied directly.
                            if (proxy.isForward()) {
                                VpnApp.getInstance().setLocalProxy();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProxyMultiThread.start();
                                    }
                                }).start();
                            } else {
                                ProxyMultiThread.stop();
                                VpnApp.getInstance().setProxy(proxy.getProxy().getIp(), String.valueOf(proxy.getProxy().getPort()));
                            }
                            // Child fragment dialogs need an attached, non-finishing activity.
                            // isAttached checks all three conditions.
                            if (isAttached()) {
                                SuccessNotificationDialog.newInstance(getString(R.string.proxy_connection_established_next_start))
                                        .show(getChildFragmentManager());
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            if (getActivity() != null)
                                ((NewSettingsActivity) getActivity()).setLoading(false);
                            throwable.printStackTrace();
                            if (isAttached()) {
                                ErrorNotificationDialog.newInstance(getString(R.string.error_set_proxy))
                                        .show(getChildFragmentManager());
                            }
                            // Revert the checkbox without triggering this listener again
                            preference.setOnPreferenceChangeListener(null);
                            ((CheckBoxPreference) preference).setChecked(false);
                            preference.setOnPreferenceChangeListener(NewSettingsFragment.this);
                        }
                    });
                } else {
                    // Turning the checkbox off disables the proxy right away, with no request.
                    VpnApp.getInstance().disableProxy();
                }
                isHandled = true;
            }
            return isHandled;
        }

        /**
         * The check is true only while the fragment is added and its activity exists and is not
         * finishing.
         */
        protected boolean isAttached() {
            return getActivity() != null && !getActivity().isFinishing() && isAdded();
        }
    }

}
