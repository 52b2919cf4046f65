package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ad service's entry point: initialize only records the application id. */
public class MobileAds {

    private static String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }

    /** The id passed to the last initialize call, or null. */
    public static String getAppId() {
        // The public MobileAds has no such getter.
        return appId;
    }
}
