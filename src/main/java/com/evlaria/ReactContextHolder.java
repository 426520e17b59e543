package com.evlaria;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Holds the ReactApplicationContext that AppReactPackage receives, so that the download service
 * and the preload manager can send events to JS.
 */
public class ReactContextHolder {
    private static volatile ReactApplicationContext reactContext;

    public static ReactApplicationContext getReactContext() {
        return reactContext;
    }

    public static void setReactContext(ReactApplicationContext context) {
        reactContext = context;
    }
}
