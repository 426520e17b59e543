/*
 * Exercises the DLNA cast module against the in-memory DLNACastManager, whose network holds the
 * devices a test adds with addDevice, and a Renderer whose media lasts 120 s. Each promise is a
 * Mockito mock and is checked for the value it was resolved with; each event is read from JsSide's
 * emitted list. DLNACastManager is a single shared object, so tearDown removes the device to leave
 * the network empty for the next test. Advancing the main looper by a second drives the module's
 * polling and makes seeks take effect.
 */
package com.evlaria.reactpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.cast.dlna.dmc.DLNACastManager;
import com.android.cast.dlna.dmc.control.Renderer;
import com.evlaria.JsSide;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.UDN;
import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DlnaCastModuleTest {
    /**
     * The device's UDN; connectDlnaDevice finds the device by this string.
     */
    private static final String ID = "uuid:living-room-tv";
    private final Device<Object, Object, Object> device = new Device<>(new DeviceIdentity(new UDN(ID)),
            new DeviceDetails("Living room TV", new ManufacturerDetails("Acme", URI.create("https://maker.example/")),
                    new ModelDetails("TV 9", "a media renderer", URI.create("https://maker.example/tv9"))));
    /**
     * The 120 s duration comes back as "120" in the position events.
     */
    private final Renderer renderer = new Renderer(120);
    private final DLNACastManager manager = DLNACastManager.INSTANCE;
    private Activity activity;
    private JsSide js;
    private DlnaCastModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        js = new JsSide(activity.getApplication());
        module = new DlnaCastModule(js);
    }

    @After
    public void tearDown() {
        // Removing the device also disconnects the renderer's listener in the shared manager.
        manager.removeDevice(device);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device is on the network and the module has found and connected it. */
    private void connect() {
        manager.addDevice(device, renderer);
        // Refreshing lets the module see the device on the network; connecting by ID is expected
        // to succeed only after that.
        module.refreshDevices(mock(Promise.class));
        Promise connected = mock(Promise.class);
        module.connectDlnaDevice(ID, connected);
        verify(connected).resolve(true);
    }

    @Test
    public void listsTheDevicesOnTheNetwork() {
        // Resuming the host makes this activity current, and bindService is expected to bind the
        // manager to it.
        js.onHostResume(activity);
        Promise bound = mock(Promise.class);
        module.bindService(bound);
        // The bind promise is checked only after the looper idles.
        idle();
        verify(bound).resolve(true);
        assertSame(activity, manager.getBoundContext());

        manager.addDevice(device, renderer);
        Promise refreshed = mock(Promise.class);
        module.refreshDevices(refreshed);
        verify(refreshed).resolve(true);
        // By now the list-changed event has fired twice, once for the add and once for the
        // refresh; the removal below makes it three.
        assertEquals(2, js.emitted("NativeDlanDeviceListChanged").size());
        Promise listed = mock(Promise.class);
        module.getDlnaDevices(listed);
        ArgumentCaptor<Object> list = ArgumentCaptor.forClass(Object.class);
        verify(listed).resolve(list.capture());
        JavaOnlyArray devices = (JavaOnlyArray) list.getValue();
        assertEquals(1, devices.size());
        JavaOnlyMap map = (JavaOnlyMap) devices.getMap(0);
        assertEquals(ID, map.getString("id"));
        assertEquals("Living room TV", map.getString("name"));
        assertEquals("Acme", map.getString("manufacturer"));
        assertEquals("https://maker.example/", map.getString("manufacturerURI"));
        assertEquals("TV 9", map.getString("modelName"));
        assertEquals("a media renderer", map.getString("modelDesc"));

        manager.removeDevice(device);
        assertEquals(3, js.emitted("NativeDlanDeviceListChanged").size());
        Promise empty = mock(Promise.class);
        module.getDlnaDevices(empty);
        // With no device on the network, the list resolves as an empty array rather than failing.
        verify(empty).resolve(new JavaOnlyArray());

        Promise unbound = mock(Promise.class);
        // A fresh module that was never bound is expected to resolve false on unbind.
        new DlnaCastModule(new JsSide(activity.getApplication())).unbindService(unbound);
        verify(unbound).resolve(false);
    }

    @Test
    public void connectsByUdnAndDisconnects() {
        manager.addDevice(device, renderer);
        module.refreshDevices(mock(Promise.class));
        Promise unknown = mock(Promise.class);
        // A UDN that is not on the network resolves false, and stopping with no connection also
        // resolves false.
        module.connectDlnaDevice("uuid:nobody", unknown);
        verify(unknown).resolve(false);
        Promise notConnected = mock(Promise.class);
        module.stopVideoPlay(notConnected);
        verify(notConnected).resolve(false);

        connect();
        module.setVideoPlayUri("https://media.example/movie.mp4", "Movie", mock(Promise.class));
        // Setting a URI makes the renderer report a state change, which the module emits tagged
        // with the connected device's ID.
        JavaOnlyMap state = js.emitted("NativeAvTransportStateChanged").get(0);
        assertEquals(ID, state.getString("deviceId"));

        Promise disconnected = mock(Promise.class);
        module.disconnectDlnaDevice(disconnected);
        verify(disconnected).resolve(true);
        Promise noneConnected = mock(Promise.class);
        module.disconnectDlnaDevice(noneConnected);
        verify(noneConnected).resolve(false);
        Promise afterDisconnect = mock(Promise.class);
        module.stopVideoPlay(afterDisconnect);
        verify(afterDisconnect).resolve(false);
        // After disconnecting, stop must resolve false and never true.
        verify(afterDisconnect, never()).resolve(true);
    }

    @Test
    public void castsRemoteAndLocalMediaAndPolls() {
        Promise noConnection = mock(Promise.class);
        // Casting before any connection resolves false.
        module.setVideoPlayUri("https://media.example/movie.mp4", "Movie", noConnection);
        verify(noConnection).resolve(false);

        connect();
        Promise remote = mock(Promise.class);
        module.setVideoPlayUri("https://media.example/movie.mp4", "Movie", remote);
        verify(remote).resolve(true);
        assertEquals("https://media.example/movie.mp4", renderer.getUri());
        assertEquals("Movie", renderer.getTitle());

        Promise base = mock(Promise.class);
        module.getLocalServerBaseUrl(base);
        String baseUrl = manager.getLocalServer().getBaseUrl();
        verify(base).resolve(baseUrl);
        // A path without a scheme is prefixed with the local server's base URL, and the local
        // server is started.
        module.setVideoPlayUri("/storage/movie.mp4", "Local", mock(Promise.class));
        assertEquals(baseUrl + "/storage/movie.mp4", renderer.getUri());
        assertTrue(manager.getLocalServer().getRunning());

        int statesBefore = js.emitted("NativeAvTransportStateChanged").size();
        // One second of looper time is expected to add exactly one transport-state event and to
        // produce a position event with the 120 s duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(statesBefore + 1, js.emitted("NativeAvTransportStateChanged").size());
        assertEquals("120", js.emitted("NativePositionInfoChanged").get(0).getString("duration"));

        Promise stopped = mock(Promise.class);
        module.stopVideoPlay(stopped);
        verify(stopped).resolve(true);
        assertEquals(TransportState.STOPPED, renderer.getState());
        // Stopping playback is expected to stop the local server as well.
        assertFalse(manager.getLocalServer().getRunning());
    }

    @Test
    public void controlsPlaySeekAndVolume() {
        connect();
        module.setVideoPlayUri("https://media.example/movie.mp4", "Movie", mock(Promise.class));
        // Setting the URI leaves the renderer STOPPED, so the first toggle plays and the second
        // pauses.
        module.togglePlayState();
        assertEquals(TransportState.PLAYING, renderer.getState());
        module.togglePlayState();
        assertEquals(TransportState.PAUSED_PLAYBACK, renderer.getState());
        module.setPlayState(true);
        assertEquals(TransportState.PLAYING, renderer.getState());
        module.setPlayState(false);
        assertEquals(TransportState.PAUSED_PLAYBACK, renderer.getState());

        // A seek of "90" (seconds, given as a string) leaves the position at 0 until the looper
        // has run for a second; after that the same call moves it to 90000 ms.
        module.seek("90");
        assertEquals(0, renderer.getPositionMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        module.seek("90");
        assertEquals(90000, renderer.getPositionMillis());

        // The volume is passed as a string, read back as the integer 30, and emitted as the string
        // "30".
        module.setVolume("30");
        Promise volume = mock(Promise.class);
        module.getVolume(volume);
        verify(volume).resolve(30);
        assertEquals("30", js.emitted("CastTVVolumeUpdate").get(0).getString("newVolume"));
    }
}
