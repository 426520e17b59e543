package com.evlaria;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, as React Native's runtime would do it: a React context that keeps every
 * event sent to JS, and a Fabric UI manager that resolves React tags to the views put in {@link #views}.
 */
public class JsSide extends BridgeReactContext {
    private final List<Object[]> events = new ArrayList<>();
    public final Map<Integer, View> views = new HashMap<>();
    private final UIManager uiManager = mock(UIManager.class);

    public JsSide(Context base) {
        super(base);
        when(uiManager.resolveView(anyInt())).thenAnswer(call -> views.get((Integer) call.getArgument(0)));
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
            synchronized (events) {
                events.add(new Object[]{name, data});
            }
        };
        return type.cast(emitter);
    }

    @Override
    public boolean isBridgeless() {
        return true;
    }

    @Override
    public UIManager getFabricUIManager() {
        return uiManager;
    }

    /** The payloads sent so far under this event name, in order. */
    public List<JavaOnlyMap> emitted(String name) {
        List<JavaOnlyMap> found = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) {
                if (name.equals(event[0])) found.add((JavaOnlyMap) event[1]);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
