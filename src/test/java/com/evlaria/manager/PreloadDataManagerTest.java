/*
 * Checks that the preload manager fetches four data types from a host list stored in shared
 * preferences, trying the hosts in order until one answers. The hosts are a port with no listener,
 * a server that answers 500 to everything, and a server that echoes the request path as JSON, so
 * each stored value shows which endpoint produced it. Each test registers a JsSide as the React
 * context so the emitted "preloadCallback" events can be read, and it clears the manager's
 * singleton so the new host list is used.
 */
package com.evlaria.manager;

import static com.evlaria.JsSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlaria.JsSide;
import com.evlaria.ReactContextHolder;
import com.evlaria.manager.PreloadDataManager.DataType;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PreloadDataManagerTest {
    private final MockWebServer failing = new MockWebServer();
    private final MockWebServer serving = new MockWebServer();
    private JsSide js;
    private String refused;

    @Before
    public void setUp() throws Exception {
        failing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        serving.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Echoing the path lets each assertion tell which endpoint and query produced each
                // data type.
                return new MockResponse().setBody("{\"path\":\"" + request.getPath() + "\"}");
            }
        });
        failing.start();
        serving.start();
        // Binds a free port and closes it at once, so the URL points at a port with no listener
        // and connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = "http://127.0.0.1:" + closed.getLocalPort();
        }
        js = new JsSide(RuntimeEnvironment.getApplication());
        ReactContextHolder.setReactContext(js);
        // Clears the static instance, because otherwise getInstance would return the manager from
        // an earlier test, and that manager would still hold its host list and results.
        Field instance = PreloadDataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        failing.shutdown();
        serving.shutdown();
    }

    private static String host(MockWebServer server) {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    private PreloadDataManager fetch(String hostList) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the host list is stored before getInstance and
        // fetchPreloadData read it.
        app.getSharedPreferences("rn_shared_config", Context.MODE_PRIVATE).edit().putString("host_list", hostList).commit();
        PreloadDataManager manager = PreloadDataManager.getInstance(app);
        manager.fetchPreloadData();
        return manager;
    }

    @Test
    public void refusedAndFailingHostsFallThroughToTheNext() throws Exception {
        PreloadDataManager manager = fetch(refused + "," + host(failing) + "," + host(serving));
        // Four events are expected, one for each type fetched; REMARKS is not among them.
        waitFor(() -> js.emitted("preloadCallback").size() == 4);

        assertEquals("{\"path\":\"/index.php/appapi/getbannerv2?pos=1-1\"}", manager.getPreloadedData(DataType.BANNER));
        assertEquals("{\"path\":\"/index.php/appapi/getHotWordList\"}", manager.getPreloadedData(DataType.HOT_WORD));
        assertEquals("{\"path\":\"/index.php/appapi/getrecommendv2?pos=1-1\"}", manager.getPreloadedData(DataType.RECOMMEND));
        assertEquals("{\"path\":\"/index.php/appapi/gethot?type_id=0&date_type=1\"}", manager.getPreloadedData(DataType.HOT));
        assertNull(manager.getPreloadedData(DataType.REMARKS));
        Map<String, String> emitted = new HashMap<>();
        for (JavaOnlyMap event : js.emitted("preloadCallback")) {
            emitted.put(event.getString("dataType"), event.getString("jsonStr"));
        }
        assertEquals(manager.getPreloadedData(DataType.BANNER), emitted.get("BANNER"));
        assertEquals(manager.getPreloadedData(DataType.HOT), emitted.get("HOT"));
        // Four requests on the failing host means each of the four types tried it once before
        // falling through to the serving host.
        assertEquals(4, failing.getRequestCount());
    }

    @Test
    public void theLastFailingHostEndsIt() throws Exception {
        PreloadDataManager manager = fetch(refused + "," + host(failing));
        // Waits until the last host has failed all four requests, then sleeps so that any late
        // result would have time to appear before the checks that nothing was stored or emitted.
        waitFor(() -> failing.getRequestCount() == 4);
        Thread.sleep(500);

        for (DataType type : DataType.values()) assertNull(manager.getPreloadedData(type));
        assertTrue(js.emitted("preloadCallback").isEmpty());
        assertEquals(4, failing.getRequestCount());
    }
}
