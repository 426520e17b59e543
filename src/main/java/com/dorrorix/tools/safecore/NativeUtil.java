package com.dorrorix.tools.safecore;

/**
 * Title: NativeUtil
 * Description:
 * 封装NativeAPI Android基础类
 */
public class NativeUtil {
    static {
        // Runs once at class initialization, so classesInit0 is bound before any call.
        System.loadLibrary("lsstubpro");
    }

    public static native void classesInit0(int sdkVersionCode);

}
