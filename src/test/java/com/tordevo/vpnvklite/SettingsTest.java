/*
 * Drives the settings screen through its preference list the way a user does: openSettings builds
 * the activity and finds its preference fragment, tap finds a preference's row in the ListView and
 * clicks it, and dialogText reads the first line of a notification dialog held by the fragment's
 * child fragment manager. The first test walks the sound picker (request code 5), the folder
 * picker (request code 6, answered by a real FolderPicker run), the version title and the proxy
 * checkbox on and off. The second stops the stub server around the proxy tap so that switching the
 * proxy on fails.
 */
package com.tordevo.vpnvklite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.tordevo.vpnvklite.model.ProxySettings;
import com.tordevo.vpnvklite.ui.activity.NewSettingsActivity;
import com.tordevo.vpnvklite.ui.dialog.notification.BaseNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.SuccessNotificationDialog;
import com.tordevo.vpnvklite.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import lib.folderpicker.FolderPicker;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    private NewSettingsActivity activity;
    private PreferenceFragment fragment;

    private void openSettings() {
        // settings are reached from the web view, so the first-run choice (here: no proxy) is saved
        VpnApp.getInstance().disableProxy();
        // Both storage permissions are granted before the activity is set up, so the later folder
        // pick runs with them in place.
        shadowOf(VpnApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        idle();
        // The fragment is found under the simple class name of NewSettingsFragment; under any
        // other tag it would be null and every helper below would fail with a
        // NullPointerException.
        fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentByTag(NewSettingsActivity.NewSettingsFragment.class.getSimpleName());
    }

    /** Taps the preference's row in the list, as the user does. */
    private void tap(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object rather than by key or title,
            // so only a preference the list actually shows can match.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                // performItemClick goes through the list's item click listener, which is how a
                // PreferenceFragment reacts to a row tap; the row view is built fresh from the
                // adapter and the position doubles as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // A key with no visible row fails the test instead of passing silently.
        throw new AssertionError("no row " + key);
    }

    private String dialogText(Class<? extends BaseNotificationDialog> type) {
        // Dialogs are looked up in the fragment's child fragment manager under their simple class
        // name, so a dialog shown through the activity's manager would not be found here.
        BaseNotificationDialog d = (BaseNotificationDialog) fragment.getChildFragmentManager().findFragmentByTag(type.getSimpleName());
        assertNotNull(type.getSimpleName() + " not shown", d);
        // Only the first child of linesContainer is read; any further lines of the dialog are
        // ignored.
        return ((TextView) ((android.view.ViewGroup) d.getView().findViewById(R.id.linesContainer)).getChildAt(0)).getText().toString();
    }

    private CheckBoxPreference proxyBox() {
        return (CheckBoxPreference) fragment.findPreference("keyProxy");
    }

    @Test
    public void settingsPickSoundFolderProxyAndShowVersion() {
        openSettings();
        // Compared exactly, so any change to the app's version name breaks this assertion.
        assertEquals("VK Lite Browser v1.0.0.20", fragment.findPreference(NewSettingsActivity.KEY_INFO).getTitle().toString());

        tap(NewSettingsActivity.KEY_NOTIFICATION_SOUND);
        ShadowActivity.IntentForResult ringtone = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ringtone.intent.getAction());
        // Request code 5 marks the ringtone pick; receiveResult hands the result back with that
        // same intent, and the screen must then store the picked URI.
        assertEquals(5, ringtone.requestCode);
        Uri sound = Uri.parse("content://media/internal/audio/media/42");
        shadowOf(activity).receiveResult(ringtone.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound, PreferenceHelper.getInstance().getNotificationSound());

        String before = PreferenceHelper.getInstance().getDownloadFolder();
        tap(NewSettingsActivity.KEY_DOWNLOAD_FOLDER);
        ShadowActivity.IntentForResult folder = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6, folder.requestCode);
        // The folder picker is told to start at the current download folder through the "location"
        // extra.
        assertEquals(before, folder.intent.getStringExtra("location"));
        // The real FolderPicker activity runs with the launch intent and its choose button is
        // clicked, so the chosen folder is whatever it resolves, which must differ from the
        // starting one.
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, folder.intent).setup().get();
        picker.chooseButton.performClick();
        String chosen = shadowOf(picker).getResultIntent().getStringExtra("data");
        assertNotEquals(before, chosen);
        // The picker's own result code and intent are passed back unchanged, as the system would
        // deliver them.
        shadowOf(activity).receiveResult(folder.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(chosen, PreferenceHelper.getInstance().getDownloadFolder());

        // The first tap switches the proxy on: the box is checked, the stored settings hold
        // proxy.example on port 3128, and a success dialog reports it.
        tap("keyProxy");
        assertTrue(proxyBox().isChecked());
        ProxySettings saved = VpnApp.getInstance().getProxySettings();
        assertTrue(saved.isUseProxy());
        assertEquals("proxy.example", saved.getIp());
        assertEquals(3128, saved.getPortInt());
        assertEquals(activity.getString(R.string.proxy_connection_established_next_start), dialogText(SuccessNotificationDialog.class));

        // A second tap unchecks the box and clears isUseProxy in the stored settings.
        tap("keyProxy");
        assertFalse(proxyBox().isChecked());
        assertFalse(VpnApp.getInstance().getProxySettings().isUseProxy());
    }

    @Test
    public void proxyFailureUnchecksTheBox() throws Exception {
        openSettings();
        // The stub server is down only for the tap; the finally block restarts it even if tap
        // throws, so later tests find it running.
        StubServer.stop();
        try {
            tap("keyProxy");
        } finally {
            StubServer.start();
        }
        // After a failed switch the box ends unchecked, the stored settings keep the proxy off,
        // and an error dialog carries R.string.error_set_proxy.
        assertFalse(proxyBox().isChecked());
        assertFalse(VpnApp.getInstance().getProxySettings().isUseProxy());
        assertEquals(activity.getString(R.string.error_set_proxy), dialogText(ErrorNotificationDialog.class));
    }
}
