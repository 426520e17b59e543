/*
 * Lists the app's native modules and its single view manager for React Native. Creating the
 * modules also publishes the React context through ReactContextHolder.
 */
package com.evlaria.reactpackage;

import androidx.annotation.NonNull;

import com.evlaria.ReactContextHolder;
import com.evlaria.danmaku.DanmakuManager;
import com.evlaria.danmaku.DanmakuViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules and views.
 */
public class AppReactPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // 保存上下文，供下载服务和预加载管理器向 JS 发送事件
        ReactContextHolder.setReactContext(reactContext);
        // The modules are created in this order. MainApplicationTest expects their names to be
        // DanmakuManager and then DlnaModule.
        return Arrays.asList(new DanmakuManager(reactContext), new DlnaCastModule(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // This is the only view manager in the package: DanmakuViewManager, named "DanmakuView" on
        // the JS side.
        return Collections.singletonList(new DanmakuViewManager());
    }
}
