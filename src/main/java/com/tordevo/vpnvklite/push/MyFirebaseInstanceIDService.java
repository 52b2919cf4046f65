/*
 * Registers the device for push messages again when Firebase issues a new instance token, but only
 * while an auth token is stored.
 */
package com.tordevo.vpnvklite.push;

import android.text.TextUtils;

import com.tordevo.vpnvklite.util.AppUtil;
import com.tordevo.vpnvklite.util.AuthInfo;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Обновление Firebase ID.
 */

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // TextUtils.isEmpty treats null and "" alike, so registration is skipped in both cases.
        if(!TextUtils.isEmpty(AuthInfo.getInstance().getToken()))
            AppUtil.registerPushes(this);
    }
}
