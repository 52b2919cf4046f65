package com.google.android.gms.ads;

/** Stand-in for the ad service's banner listener: all callbacks do nothing by default. */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
