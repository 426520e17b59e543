package com.belrenor.sdk;

import android.content.Context;

/**
 * Stand-in for the ad SDK (an ad service, not rebuilt here): it shows no ads and only records that
 * the app initialised it.
 */
public class AdSdk {
    private static Context initializedWith;

    public static void init(Context context) {
        initializedWith = context;
    }

    public static Context getInitializedContext() {
        return initializedWith;
    }
}
