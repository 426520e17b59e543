/*
 * Robolectric tests that build MainApplication as Android would. They check its startup: the
 * native loader and the new-architecture flags, the four preload requests sent to the host stored
 * in shared preferences, UMConfigure and ad SDK setup, and a native-library call. They also check
 * the React packages and their order, the main JS module name, and which JS bundle file the host
 * chooses. createApp resets PreloadDataManager's singleton before creating each app, so each app
 * builds its own manager.
 */
package com.evlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Build;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrenor.sdk.AdSdk;
import com.dorrorix.tools.safecore.NativeUtil;
import com.evlaria.ad.CustomPackage;
import com.evlaria.ad.MediationRewardADPackage;
import com.evlaria.manager.PreloadDataManager;
import com.evlaria.reactpackage.AppReactPackage;
import com.evlaria.utils.AppSignaturePackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private final MockWebServer server = new MockWebServer();

    /**
     * Runs once for the class, before any app is created. It sets SoLoader's test mode and React
     * Native's test feature flags.
     */
    @BeforeClass
    public static void reactHost() {
        SoLoader.setInTestMode();
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    }

    /** Points the preload requests at this machine, then creates the app as Android does. */
    static MainApplication createApp(String hostList) throws Exception {
        Application plainApp = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so host_list is in rn_shared_config before the app is
        // created.
        plainApp.getSharedPreferences("rn_shared_config", Context.MODE_PRIVATE).edit()
                .putString("host_list", hostList).commit();
        Field instance = PreloadDataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears PreloadDataManager's static instance by reflection, so the next app builds a new
        // manager.
        instance.set(null, null);
        // newApplication attaches the base context but does not call onCreate. Tests that only
        // inspect the host therefore run no startup work.
        return (MainApplication) Instrumentation.newApplication(MainApplication.class, plainApp.getBaseContext());
    }

    static Object callHost(ReactNativeHost host, String method) throws Exception {
        // getDeclaredMethod finds only methods declared on the host's own class, not inherited
        // ones. setAccessible lets protected ones be called.
        Method m = host.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(host);
    }

    @After
    public void shutdown() throws Exception {
        server.shutdown();
    }

    @Test
    public void startsFromTheManifest() throws Exception {
        server.start();
        // The host list points at this test's server, so the preload requests can be counted.
        MainApplication app = createApp("http://" + server.getHostName() + ":" + server.getPort());
        // callApplicationOnCreate runs onCreate, which does the startup checked below.
        InstrumentationRegistry.getInstrumentation().callApplicationOnCreate(app);

        assertTrue(SoLoader.isInitialized());
        assertTrue(DefaultNewArchitectureEntryPoint.getFabricEnabled());
        assertTrue(DefaultNewArchitectureEntryPoint.getBridgelessEnabled());
        Set<String> paths = new HashSet<>();
        // Takes four requests, each within 10 s, into a set, so the check ignores the order in
        // which they arrived.
        for (int i = 0; i < 4; i++) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull(request);
            paths.add(request.getPath());
        }
        assertEquals(Set.of("/index.php/appapi/getbannerv2?pos=1-1", "/index.php/appapi/getHotWordList",
                "/index.php/appapi/getrecommendv2?pos=1-1", "/index.php/appapi/gethot?type_id=0&date_type=1"), paths);
        // UMConfigure must have received the key and channel from the app's string resources, with
        // the phone device type, and be both pre-initialised and initialised.
        assertEquals(app.getString(R.string.umeng_product_key), UMConfigure.appKey);
        assertEquals(app.getString(R.string.umeng_channel), UMConfigure.channel);
        assertEquals(UMConfigure.DEVICE_TYPE_PHONE, UMConfigure.deviceType);
        assertTrue(UMConfigure.preInitialized && UMConfigure.initialized);
        // The ad SDK must have received a context.
        assertNotNull(AdSdk.getInitializedContext());
    }

    @Test
    public void hostsTheAppPackagesWithMainModuleIndex() throws Exception {
        MainApplication app = createApp("");
        ReactNativeHost host = app.getReactNativeHost();
        @SuppressWarnings("unchecked")
        List<ReactPackage> packages = (List<ReactPackage>) callHost(host, "getPackages");
        List<Class<?>> types = new ArrayList<>();
        for (ReactPackage p : packages) types.add(p.getClass());
        // MainReactPackage from PackageList comes first, followed by the app's four packages in
        // this order.
        assertEquals(List.of(MainReactPackage.class, AppReactPackage.class, MediationRewardADPackage.class,
                CustomPackage.class, AppSignaturePackage.class), types);
        assertEquals("index", callHost(host, "getJSMainModuleName"));

        JsSide js = new JsSide(app);
        List<String> names = new ArrayList<>();
        // Index 1 is AppReactPackage, according to the order checked above.
        for (NativeModule module : packages.get(1).createNativeModules(js)) names.add(module.getName());
        assertEquals(List.of("DanmakuManager", "DlnaModule"), names);
        assertEquals("DanmakuView", packages.get(1).createViewManagers(js).get(0).getName());
        // Creating the modules has stored js in ReactContextHolder.
        assertSame(js, ReactContextHolder.getReactContext());
    }

    @Test
    public void jsBundleIsTheDownloadedOneWhenPresent() throws Exception {
        MainApplication app = createApp("");
        ReactNativeHost host = app.getReactNativeHost();
        // No downloaded bundle exists yet, so no file path is returned.
        assertNull(callHost(host, "getJSBundleFile"));

        // shared storage that other apps can write is never run
        File shared = new File(app.getExternalFilesDir(null), "js_bundle_assets_1.0.9/index.android.bundle");
        assertTrue(shared.getParentFile().mkdirs() && shared.createNewFile());
        // A bundle under getExternalFilesDir is still not returned.
        assertNull(callHost(host, "getJSBundleFile"));

        File bundle = new File(app.getFilesDir(), "js_bundle_assets_1.0.9/index.android.bundle");
        assertTrue(bundle.getParentFile().mkdirs() && bundle.createNewFile());
        assertEquals(bundle.getAbsolutePath(), app.getJSBundlePath$evlaria_app());
        // The same relative path under the private files directory is returned, both by the app's
        // internal getJSBundlePath and by the host.
        assertEquals(bundle.getAbsolutePath(), callHost(host, "getJSBundleFile"));
    }

    @Test
    public void protectionShellCallReturnsUnderTheHost() {
        // There is no assertion: the test passes as long as classesInit0 returns without throwing
        // at the running SDK level.
        NativeUtil.classesInit0(Build.VERSION.SDK_INT);
    }
}
