/*
 * Initialises the ad SDK, always passing the application context rather than the given one.
 */
package com.evlaria.ad;

import android.content.Context;

import com.belrenor.sdk.AdSdk;

/**
 * 广告SDK工具类
 */
public class ATSDKUtil {

    /**
     * 初始化广告SDK
     */
    public static void initSDK(Context context) {
        AdSdk.init(context.getApplicationContext());
    }
}
