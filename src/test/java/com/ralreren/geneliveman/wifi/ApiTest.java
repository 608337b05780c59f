/*
 * Checks LMWifiApi requests against the cameras StandInCamera serves on loopback, through one
 * connection made fresh for every test. Each test sends requests with WifiHost.Reply callbacks and
 * awaits a response or an error. The tests cover settings, the settings cache, tokens,
 * notifications, battery reports, wifi setup on the camera, and how requests fail on a locked
 * socket or a dead connection.
 */
package com.ralreren.geneliveman.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreren.geneliveman.wifi.bean.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * The mac the connection is registered under; manager lookups use it together with the host.
     */
    private static final String MAC = "02:00:00:00:00:01";
    private StandInCamera cameras;
    private LivemanWifiManager manager;
    private LMWifiApiConnection connection;
    private LMWifiApi api;

    /**
     * The cameras start before WifiHost.connect, which needs a camera answering at that address.
     */
    @Before
    public void setUp() throws Exception {
        cameras = StandInCamera.start("127.0.0.1");
        manager = WifiHost.bind();
        connection = WifiHost.connect("127.0.0.1", MAC);
        api = new LMWifiApi(connection);
    }

    /**
     * The connection is closed before its camera stops.
     */
    @After
    public void tearDown() {
        connection.disconnect();
        cameras.stop();
    }

    @Test
    public void settingIsSetThenReadAndAnOptionTheCameraLacksIsRefused() throws Exception {
        WifiHost.Reply set = new WifiHost.Reply();
        // In request the value comes before the key; the set must give rval 0.
        api.request(LMWifiApi.AMBA_SET_SETTING, "1280x720 60P 16:9", LMWifiApi.Params.VIDEO_RESOLUTION, set);
        assertEquals(0, set.await().response.getRval());
        // set.started must be true once the reply has arrived.
        assertTrue(set.started);

        WifiHost.Reply get = new WifiHost.Reply();
        api.getSetting(LMWifiApi.Params.VIDEO_RESOLUTION, get);
        assertEquals("1280x720 60P 16:9", get.await().response.getParam());

        WifiHost.Reply refused = new WifiHost.Reply();
        // A resolution the camera does not offer comes back as a non-zero rval rather than as an
        // error.
        api.request(LMWifiApi.AMBA_SET_SETTING, "640x480 30P 4:3", LMWifiApi.Params.VIDEO_RESOLUTION, refused);
        assertNotEquals(0, refused.await().response.getRval());

        WifiHost.Reply options = new WifiHost.Reply();
        api.getSingleOptionSetting(LMWifiApi.Params.VIDEO_FOV, options);
        // The options arrive as a JSON array in param; getStringArray keeps their order, and
        // assertArrayEquals checks that order.
        assertArrayEquals(new String[]{"video_fov_wide", "video_fov_medium", "video_fov_narrow"},
                PublicUtils.getStringArray(options.await().response.getParam()));
    }

    @Test
    public void allSettingsAreStoredBeforeTheCallerHearsOfThem() throws Exception {
        final List<Map<String, String>> seen = new ArrayList<>();
        // onResponse is overridden to snapshot the manager's map at the moment the caller is told,
        // then hands on to super so that await still returns.
        WifiHost.Reply reply = new WifiHost.Reply() {
            @Override
            public void onResponse(Response response) {
                seen.add(manager.getSettingsMap(connection));
                super.onResponse(response);
            }
        };
        api.getAllSettings(reply);
        reply.await();
        // The snapshot already holds PHOTO_SIZE, which shows the map was filled before the
        // callback; the later read shows the stored map stays.
        assertEquals("12M (4000x3000 4:3)", seen.get(0).get(LMWifiApi.Params.PHOTO_SIZE));
        assertEquals("NTSC", manager.getSettingsMap(connection).get(LMWifiApi.Params.VIDEO_STANDARD));
    }

    /**
     * The first request runs with no token, so the connection must fetch one; afterwards the token
     * must differ from -1000.
     */
    @Test
    public void tokenIsFetchedWhenMissingAndRefreshedWhenStale() throws Exception {
        WifiHost.Reply first = new WifiHost.Reply();
        api.getRecordTime(first);
        assertEquals(0, first.await().response.getRval());
        int token = connection.getToken();
        assertNotEquals(-1000, token);

        // Lowering the token by one makes it stale. With token 5 the request goes out with 4, and
        // the library is expected to fetch a new token and resend, so the reply is rval 0 for
        // AMBA_GET_RECORD_TIME and the token is no longer 4.
        connection.setToken(token - 1);
        WifiHost.Reply resent = new WifiHost.Reply();
        api.request(LMWifiApi.AMBA_GET_RECORD_TIME, resent);
        assertEquals(0, resent.await().response.getRval());
        assertEquals(LMWifiApi.AMBA_GET_RECORD_TIME, resent.response.getMsg_id());
        assertNotEquals(token - 1, connection.getToken());
    }

    @Test
    public void takePhotoNotificationReachesTheListener() throws Exception {
        final List<Response> notifications = new ArrayList<>();
        // Listeners of both kinds are registered too, so the photo notification must still reach
        // LMWifiNotifyApi while other listeners sit on the connection.
        api.registerNotificationListener(new LMWifiApi.NotificationListener());
        connection.registerNotificationListener(new LMWifiApi.BatteryListener());
        LMWifiNotifyApi notifyApi = new LMWifiNotifyApi(connection);
        notifyApi.startListen(new LMWifiNotifyApi.Listener() {
            @Override
            public void onNotify(Response notification) {
                notifications.add(notification);
            }
        });
        // another user of the socket holds its lock while the poll ticks
        assertTrue(connection.getLock().lock());
        long until = System.currentTimeMillis() + 500;
        WifiHost.run(() -> System.currentTimeMillis() > until, 2000);
        connection.getLock().unlock();
        WifiHost.Reply reply = new WifiHost.Reply();
        api.takePhoto(reply);
        assertEquals(0, reply.await().response.getRval());
        WifiHost.run(() -> !notifications.isEmpty(), 3000);
        assertEquals(LMWifiApi.NOTIFICATION_TYPE_PHOTO_TAKEN, notifications.get(0).getType());
        // The notification's param is the new photo's full camera path.
        assertEquals(LMWifiApi.AMBA_DICM + "LM0001.jpg", notifications.get(0).getParam());
    }

    @Test
    public void batteryLevelReachesTheListener() throws Exception {
        final List<Integer> levels = new ArrayList<>();
        api.registerBatteryListener(new LMWifiApiConnection.BatteryListener() {
            @Override
            public void onBatteryChanged(int batteryLevel) {
                levels.add(batteryLevel);
            }
        });
        // The only check is that WifiHost.run sees 85 among the reported levels within 5000 ms.
        WifiHost.run(() -> levels.contains(85), 5000);
    }

    @Test
    public void wifiIsSetUpOnTheCamera() throws Exception {
        // A handle on the camera side, read afterwards to see what the requests changed.
        StandInCamera.Camera camera = cameras.camera("127.0.0.1");
        // Only the password reply is awaited, and only restart's rval is checked; the asserts
        // below expect the two earlier requests to have reached the camera by then.
        api.setStaMode(new WifiHost.Reply());
        api.setSSID("home", new WifiHost.Reply());
        WifiHost.Reply password = new WifiHost.Reply();
        api.setPassword("secret", password);
        password.await();
        WifiHost.Reply restart = new WifiHost.Reply();
        api.restartWifi(restart);
        assertEquals(0, restart.await().response.getRval());
        assertEquals("sta", camera.getWifi("WIFI_MODE"));
        assertEquals("home", camera.getWifi("SSID"));
        assertEquals("secret", camera.getWifi("PASSWORD"));
    }

    @Test
    public void requestsFailOnALockedSocketAndADeadConnectionAndCancelDropsOne() throws Exception {
        WifiHost.Reply cancelled = new WifiHost.Reply();
        // cancel is called on the handle that request returns, before any reply; the cancelled
        // Reply must never receive a response.
        api.request(LMWifiApi.AMBA_GET_BATTERY_LEVEL, cancelled).cancel();
        // lock() is retried until it succeeds, so the test owns the socket lock when resetVf is
        // sent.
        WifiHost.run(() -> connection.getLock().lock(), 2000);
        WifiHost.Reply locked = new WifiHost.Reply();
        api.resetVf(locked);
        // On a locked socket the request fails with this exact message.
        assertEquals("socket is locked", locked.await().error.getMessage());
        // Checked while the lock is still held, after the cancelled request has had its chance to
        // finish.
        assertNull(cancelled.response);
        connection.getLock().unlock();

        connection.disconnect();
        // Waits for exactly one disconnect broadcast, so the connection is known to be dead before
        // stopVf.
        WifiHost.run(() -> WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_DISCONNECTED).size() == 1, 3000);
        WifiHost.Reply dead = new WifiHost.Reply();
        api.stopVf(dead);
        // After the disconnect, requests fail with this message, trailing period included.
        assertEquals("connection dead.", dead.await().error.getMessage());
    }
}
