package com.tordevo.vpnvklite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Wrapper over the default shared preferences. init must run first, because until then getInstance
 * returns null.
 */
public class PreferenceHelper {
    private static final String KEY_CURRENT_VERSION = "currentVersion";
    private static final String KEY_MENU_FIRST_OPEN = "menuFirstOpen";
    private static final String KEY_SHOWN_COMMUNITY = "shownCommunityNew";
    private static final String KEY_GOLD = "gold";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PLAY_SOUND = "playSound";

    private static PreferenceHelper instance;
    private SharedPreferences preferences;

    public static void init(Context context) {
        instance = new PreferenceHelper();
        instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferenceHelper getInstance() {
        return instance;
    }

    /**
     * A string value, such as one saved by a list preference, makes getInt throw a
     * ClassCastException. The string is then parsed instead, so "2" gives 2.
     */
    public int getDisplayVariant() {
        try {
            return preferences.getInt("displayVariant", 0);
        } catch (Exception e) {
            return Integer.parseInt(preferences.getString("displayVariant", "0"));
        }
    }

    public int getGold() {
        return preferences.getInt(KEY_GOLD, 0);
    }

    public void increaseGold(int i) { preferences.edit().putInt(KEY_GOLD, getGold() + i).apply(); }

    public void decreaseGold(int i) { preferences.edit().putInt(KEY_GOLD, getGold() - i).apply(); }

    public int getMenuCall() {
        try {
            return preferences.getInt("callMenu", 0);
        } catch (Exception e) {
            return Integer.parseInt(preferences.getString("callMenu", "0"));
        }
    }

    /**
     * The default is "VPN Browser Downloads" under the external storage root, for example
     * "/storage/emulated/0/VPN Browser Downloads". Any non-empty stored value replaces it. There
     * is no trailing slash, so callers append "/".
     */
    public String getDownloadFolder() {
        String externalDir = Environment.getExternalStorageDirectory() + "";

        if (!externalDir.endsWith("/"))
            externalDir += "/";

        externalDir += "VPN Browser Downloads";

        String result = externalDir;
        String fromPref = preferences.getString("downloadFolder", null);

        if (!TextUtils.isEmpty(fromPref))
            result = fromPref;

        return result;
    }

    public void setDownloadFolder(String folder) {
        preferences.edit().putString("downloadFolder", folder).apply();
    }

    /**
     * Without a stored value, falls back to the system default notification sound.
     */
    public Uri getNotificationSound() {
        String fromPref = preferences.getString(KEY_PLAY_SOUND, null);

        if (fromPref != null) {
            return Uri.parse(fromPref);
        }

        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public void setNotificationSound(Uri uri) {
        // Passing null stores null, which removes the key, so the default sound applies again.
        preferences.edit().putString(KEY_PLAY_SOUND, (uri == null
                ? null
                : uri.toString())).apply();
    }

    public boolean isShowUp() {
        return preferences.getBoolean("buttonUp", true);
    }

    public boolean isVibrate() {
        return preferences.getBoolean("keyVibro", true);
    }

    public boolean isSilent() {
        return preferences.getBoolean("keySilent", false);
    }

    public boolean isLed() {
        return preferences.getBoolean("keyLed", true);
    }

    public boolean isShowVoiceMessage() {
        return preferences.getBoolean("voiceMessages", true);
    }

    /**
     * Returns true only on the first call, which also clears the flag for later calls.
     */
    public boolean isMenuFirstOpen() {
        boolean result = preferences.getBoolean(KEY_MENU_FIRST_OPEN, true);

        if (result) {
            preferences.edit().putBoolean(KEY_MENU_FIRST_OPEN, false).apply();
        }

        return result;
    }

    public boolean isDisplayNotifications() {
        return preferences.getBoolean("notifications", true);
    }

    /**
     * The reverse pattern: the first call returns false and marks the screen as shown.
     */
    public boolean isWelcomeScreenShown() {
        boolean shown = preferences.getBoolean("welcomeScreenShown", false);
        if (!shown) {
            preferences.edit().putBoolean("welcomeScreenShown", true).apply();
        }

        return shown;
    }

    public void updateLastCurrentVersionShown() {
        Calendar c = Calendar.getInstance();
        // Day granularity, so a stored string equal to today's means already shown today. Month
        // names follow the default locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = df.format(c.getTime());
        preferences.edit().putString(KEY_CURRENT_VERSION, formattedDate).apply();
    }

    public boolean isShownCurrentVersionToday() {
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
            String formattedDate = df.format(c.getTime());
            return formattedDate.equals(preferences.getString(KEY_CURRENT_VERSION, ""));
        } catch (Exception e) { e.printStackTrace(); }
        // Reached only when formatting throws. It reports "shown", so nothing is displayed.
        return true;
    }

    public boolean isShownCommunity() {
        return preferences.getBoolean(KEY_SHOWN_COMMUNITY, false);
    }

    public boolean isIncreaseFonts() {
        return preferences.getBoolean("largeFont", false);
    }

    public void setShownCommunity(boolean shown) {
        preferences.edit().putBoolean(KEY_SHOWN_COMMUNITY, shown).apply();
    }

    public String getPin() {
        return preferences.getString(KEY_PASSWORD, null);
    }

    public void setPin(String pin) {
        preferences.edit().putString(KEY_PASSWORD, pin).apply();
    }
}
