package com.google.android.gms.ads;

/** Stand-in for the ad service's ad request: carries nothing, built by AdRequest.Builder. */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
