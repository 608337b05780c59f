/*
 * Exercises the connection lifecycle that LivemanWifiManager and LMWifiApiConnection keep, against
 * cameras from StandInCamera on loopback and, in one test, a plain ServerSocket. The tests cover
 * what the manager answers before and after a connection, refusal while another client holds the
 * camera's session, a refused token refresh, three causes of a drop, keep-alive, reconnecting one
 * connection object, and notifications that arrive before a reply. Outcomes are read mostly from
 * counts of the broadcasts WifiHost recorded, so a test compares against a running total rather
 * than a single event.
 */
package com.ralreren.geneliveman.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.ralreren.geneliveman.wifi.bean.LMDevice;
import com.ralreren.geneliveman.wifi.bean.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import camera.StandInCamera;

/**
 * The LosableWifi shadow lets a test report lost wifi through a static flag before a connectivity
 * broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiHost.LosableWifi.class)
public class ConnectionTest {

    private static final String MAC = "02:00:00:00:00:01";
    private StandInCamera cameras;

    @Before
    public void setUp() throws Exception {
        // Only one camera address is started here; tests that use another address expect no camera
        // there, or open their own server.
        cameras = StandInCamera.start("127.0.0.1");
    }

    @After
    public void tearDown() {
        cameras.stop();
    }

    /** Another client of the camera: sends AMBA_START_SESSION and gives the reply's rval. */
    private static int startSession(Socket client) throws Exception {
        // The reply is taken from one read of at most 256 bytes and parsed whole, so it must
        // arrive within that read.
        client.getOutputStream().write("{\"msg_id\":257,\"token\":0}".getBytes());
        InputStream in = client.getInputStream();
        byte[] buf = new byte[256];
        return JSON.parseObject(new String(buf, 0, in.read(buf))).getIntValue("rval");
    }

    /**
     * Count of the recorded broadcasts with this action.
     */
    private static int sent(String action) {
        return WifiHost.sent(action).size();
    }

    /**
     * Right after WifiHost.bind the manager is expected to give null lists, no connection from
     * connectApiServer and no connected mac. Once WifiHost.connect returns, every lookup by host,
     * by mac or through the sta list yields the same object.
     */
    @Test
    public void managerAnswersNothingUntilBoundThenKnowsTheConnection() throws Exception {
        LivemanWifiManager manager = WifiHost.bind();
        assertNull(manager.getWifiApiConnections());
        assertNull(manager.connectApiServer("127.0.0.1", MAC));
        assertFalse(manager.isConnected(MAC));
        assertTrue(manager.getStaWifiApiConnections().isEmpty());

        LMWifiApiConnection connection = WifiHost.connect("127.0.0.1", MAC);
        Intent connected = WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_CONNECTED).get(0);
        // The connected broadcast marks this loopback camera as sta, matching the isAp false check
        // below.
        assertTrue(connected.getBooleanExtra("isSta", false));
        assertTrue(manager.isConnected(MAC));
        assertFalse(manager.isConnecting(MAC));
        assertSame(connection, manager.getLastestApiConnection());
        assertSame(connection, manager.getApiConnection("127.0.0.1", MAC));
        assertEquals(1, manager.getWifiConnections(MAC).size());
        assertSame(connection, manager.getStaWifiApiConnections().get(0));
        assertFalse(manager.isAp(connection.getHost()));
    }

    @Test
    public void connectIsRefusedWhileAnotherClientHoldsTheCameraAndFailsWithNoCamera() throws Exception {
        LivemanWifiManager manager = WifiHost.bind();
        final List<LMDevice> refused = new ArrayList<>();
        // holder takes the camera's session first, on port 7878, and gets rval 0, so the library's
        // own handshake should be refused.
        try (Socket holder = new Socket("127.0.0.1", 7878)) {
            assertEquals(0, startSession(holder));
            // Waits until the manager holds a list, because connectApiServer returned null before
            // that in the previous test.
            WifiHost.run(() -> manager.getWifiApiConnections() != null, 2000);
            manager.connectApiServer("127.0.0.1", MAC).setOnConnecteRefuseListener(new LMWifiApiConnection.OnConnecteRefuseListener() {
                @Override
                public void onRefuse(LMDevice device) {
                    refused.add(device);
                }
            });
            // One connect-failure broadcast carrying the mac and one onRefuse call with the device
            // are expected, and the camera stays unconnected.
            WifiHost.run(() -> sent(LivemanWifiManager.ACTION_WIFI_API_CONNECT_FAILURE) == 1, 5000);
            assertEquals(1, refused.size());
            assertEquals(MAC, WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_CONNECT_FAILURE).get(0).getStringExtra("mac"));
            assertFalse(manager.isConnected(MAC));
        }

        // now the library holds the session: a newcomer is refused and the library answers 1793
        WifiHost.settle(WifiHost.connect("127.0.0.1", MAC));
        try (Socket newcomer = new Socket("127.0.0.1", 7878)) {
            assertEquals(-3, startSession(newcomer));
            WifiHost.run(() -> cameras.camera("127.0.0.1").getDisconnectAnswers() == 1, 3000);
        }
        assertTrue(manager.isConnected(MAC));

        // No camera serves this address, so the attempt ends as the second failure broadcast,
        // whose mac is read at index 1.
        manager.connectApiServer("127.0.0.3", "02:00:00:00:00:03");
        WifiHost.run(() -> sent(LivemanWifiManager.ACTION_WIFI_API_CONNECT_FAILURE) == 2, 5000);
        assertEquals("02:00:00:00:00:03", WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_CONNECT_FAILURE).get(1).getStringExtra("mac"));
    }

    @Test
    public void tokenRefreshRefusedDropsTheConnection() throws Exception {
        WifiHost.bind();
        LMWifiApi api = new LMWifiApi(WifiHost.connect("127.0.0.1", MAC));
        WifiHost.settle(api.getConnection());
        WifiHost.Reply stop = new WifiHost.Reply();
        // Stopping the session frees the camera so that holder can take it. The next request then
        // needs a new token, the refresh is refused, and the request ends with an error and one
        // disconnect broadcast.
        api.request(LMWifiApi.AMBA_STOP_SESSION, stop);
        assertEquals(0, stop.await().response.getRval());
        try (Socket holder = new Socket("127.0.0.1", 7878)) {
            assertEquals(0, startSession(holder));
            WifiHost.Reply reply = new WifiHost.Reply();
            api.getButteryLevel(reply);
            assertTrue(reply.await().error != null);
            WifiHost.run(() -> sent(LivemanWifiManager.ACTION_WIFI_API_DISCONNECTED) == 1, 3000);
        }
    }

    @Test
    public void disconnectWifiLostAndServiceDestroyedEachBroadcastDisconnected() throws Exception {
        LivemanWifiManager manager = WifiHost.bind();
        LMWifiApiConnection first = WifiHost.connect("127.0.0.1", MAC);
        first.disconnect();
        WifiHost.run(() -> sent(LivemanWifiManager.ACTION_WIFI_API_DISCONNECTED) == 1, 3000);
        assertFalse(manager.isConnected(MAC));

        LMWifiApiConnection second = WifiHost.connect("127.0.0.1", MAC);
        // A fresh connection object is made after a disconnect; the old one is not reused.
        assertNotSame(first, second);
        // lost is static and is cleared right after the broadcast, so later connects and other
        // tests see wifi again.
        WifiHost.LosableWifi.lost = true;
        // This connectivity broadcast, sent while lost is set, is expected to end the connection.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WifiHost.run(() -> sent(LivemanWifiManager.ACTION_WIFI_API_DISCONNECTED) == 2, 3000);
        WifiHost.LosableWifi.lost = false;

        WifiHost.connect("127.0.0.1", MAC);
        WifiHost.service.destroy();
        WifiHost.run(() -> sent(LivemanWifiManager.ACTION_WIFI_API_DISCONNECTED) == 3, 3000);
        // After the service goes, the manager's list is empty rather than null.
        assertTrue(manager.getWifiApiConnections().isEmpty());
    }

    @Test
    public void keepAliveHoldsAnIdleCameraAndDropsASilentOne() throws Exception {
        LivemanWifiManager manager = WifiHost.bind();
        WifiHost.connect("127.0.0.1", MAC);
        // 12 s of idle time with a 15 s limit: a camera that still answers keeps the connection,
        // with no disconnect broadcast.
        long idleUntil = System.currentTimeMillis() + 12000;
        WifiHost.run(() -> System.currentTimeMillis() > idleUntil, 15000);
        assertTrue(manager.isConnected(MAC));
        assertEquals(0, sent(LivemanWifiManager.ACTION_WIFI_API_DISCONNECTED));

        // A silent camera stops answering, so keep-alive must drop the connection within 16 s.
        cameras.camera("127.0.0.1").setSilent(true);
        WifiHost.run(() -> sent(LivemanWifiManager.ACTION_WIFI_API_DISCONNECTED) == 1, 16000);
        assertFalse(manager.isConnected(MAC));
    }

    @Test
    public void aConnectionThatFailedOrWasDroppedConnectsAgain() throws Exception {
        LivemanWifiManager manager = WifiHost.bind();
        // connectApiServer can give null until the manager holds a list, so that is waited for
        // first.
        WifiHost.run(() -> manager.getWifiApiConnections() != null, 2000);
        StandInCamera.Camera camera = cameras.camera("127.0.0.1");
        // With the camera silent the handshake times out and fails within 8 s, leaving a
        // connection object to retry.
        camera.setSilent(true);
        LMWifiApiConnection connection = manager.connectApiServer("127.0.0.1", MAC);
        // the handshake times out
        WifiHost.run(() -> sent(LivemanWifiManager.ACTION_WIFI_API_CONNECT_FAILURE) == 1, 8000);

        camera.setSilent(false);
        final List<String> events = new ArrayList<>();
        LMWifiConnection.Listener listener = new LMWifiConnection.Listener() {
            @Override
            public void onConnected(LMWifiConnection connection) {
                events.add("connected");
            }

            @Override
            public void onDisconnected(LMWifiConnection connection) {
                events.add("disconnected");
            }

            @Override
            public void onConnectedFailure(LMWifiConnection connection) {
                events.add("failure");
            }
        };
        // Two rounds on the same object show that it connects again after both a failed handshake
        // and a disconnect.
        for (int i = 0; i < 2; i++) {
            // The listener is registered again each round; events is expected to hold exactly one
            // connected and then one disconnected per round.
            connection.registerConnectListener(listener);
            connection.connect();
            WifiHost.run(() -> events.size() == 1, 5000);
            final List<Response> notified = new ArrayList<>();
            connection.registerNotificationListener(notified::add);
            WifiHost.Reply reply = new WifiHost.Reply();
            new LMWifiApi(connection).takePhoto(reply);
            // A photo and its notification show that each reconnect carries requests and
            // notifications, not only the connect event.
            assertEquals(0, reply.await().response.getRval());
            WifiHost.run(() -> !notified.isEmpty(), 3000);
            connection.disconnect();
            WifiHost.run(() -> events.size() == 2, 3000);
            assertEquals("disconnected", events.get(1));
            events.clear();
        }

        // dropped before the camera answers the handshake
        camera.setSilent(true);
        connection.registerConnectListener(listener);
        connection.connect();
        WifiHost.run(connection::isConnected, 3000);
        connection.disconnect();
        WifiHost.run(() -> events.contains("disconnected"), 3000);
    }

    @Test
    public void notificationsBeforeAReplyGoToTheListenersAndTheReplyToTheCaller() throws Exception {
        LivemanWifiManager manager = WifiHost.bind();
        // The test's own server on another loopback address, port 7878, so the test controls
        // message order and timing.
        try (ServerSocket server = new ServerSocket(7878, 1, InetAddress.getByName("127.0.0.4"))) {
            // a camera that sends two notifications, a moment apart, before its reply to a photo
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    byte[] buf = new byte[1024];
                    int len;
                    // Each read is taken as one request; the loop ends when the library closes the
                    // socket.
                    while ((len = client.getInputStream().read(buf)) > 0) {
                        int msgId = JSON.parseObject(new String(buf, 0, len)).getIntValue("msg_id");
                        // Only a take-photo request gets two notifications, n0 and n1, 100 ms
                        // apart, before its reply.
                        for (int i = 0; msgId == LMWifiApi.AMBA_TAKE_PHOTO && i < 2; i++) {
                            client.getOutputStream().write(("{\"msg_id\":7,\"type\":\"n" + i + "\"}").getBytes());
                            Thread.sleep(100);
                        }
                        // Every request, photo or not, gets rval 0 with its own msg_id.
                        client.getOutputStream().write(("{\"rval\":0,\"msg_id\":" + msgId + ",\"param\":\"1\"}").getBytes());
                    }
                } catch (Exception ignored) {
                    // the library went away
                }
            }).start();
            LMWifiApi api = new LMWifiApi(WifiHost.connect("127.0.0.4", MAC));
            final List<String> notified = new ArrayList<>();
            api.registerNotificationListener(new LMWifiApi.NotificationListener() {
                @Override
                public void onNotify(Response response) {
                    notified.add(response.getType());
                }
            });
            WifiHost.Reply reply = new WifiHost.Reply();
            api.takePhoto(reply);
            // The caller's reply is the one with the photo's msg_id, not a notification with
            // msg_id 7.
            assertEquals(LMWifiApi.AMBA_TAKE_PHOTO, reply.await().response.getMsg_id());
            // Both notifications reach the listener in the order they were sent.
            WifiHost.run(() -> notified.size() == 2, 1000);
            assertEquals("n1", notified.get(1));
            api.getConnection().disconnect();
        }
    }
}
