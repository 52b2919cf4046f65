package com.tordevo.vpnvklite.util;

import android.preference.PreferenceManager;

import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.Profile;

/**
 * Singleton over the default shared preferences. Token, id and VIP status persist, while the
 * profile lives only in memory for this process.
 */
public class AuthInfo {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ID = "id";
    private static final String KEY_VIP = "vip";

    private static AuthInfo instance;
    private Profile profile;

    public static AuthInfo getInstance() {
        if (instance == null)
            instance = new AuthInfo();

        return instance;
    }

    public void update(String token, long id) {
        PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).edit().putString(KEY_TOKEN, token).apply();
        PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).edit().putLong(KEY_ID, id).apply();
        // A null token with id 0 is the signed-out state, and it also clears the VIP flag.
        if (token == null && id == 0) {
            setVip(false);
        }
    }

    public String getToken() {
        return PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).getString(KEY_TOKEN, null);
    }

    public long getId() {
        // 0 means no user id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).getLong(KEY_ID, 0);
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public boolean isVip() {
        return PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).getBoolean(KEY_VIP, false);
    }

    public void setVip(boolean vip) {
        PreferenceManager.getDefaultSharedPreferences(VpnApp.getInstance()).edit().putBoolean(KEY_VIP, vip).apply();
    }
}
