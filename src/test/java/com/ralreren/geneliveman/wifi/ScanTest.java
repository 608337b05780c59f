package com.ralreren.geneliveman.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreren.geneliveman.wifi.bean.LMDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private StandInCamera cameras;

    @Before
    public void setUp() throws Exception {
        cameras = StandInCamera.start("127.0.0.1", "127.0.0.2");
    }

    @After
    public void tearDown() {
        cameras.stop();
    }

    @Test
    public void scanFindsTwoCamerasAndConnectsToBoth() throws Exception {
        final LivemanWifiManager manager = WifiHost.bind();
        final List<LMDevice> found = new ArrayList<>();
        LMLANScanner scanner = new LMLANScanner(RuntimeEnvironment.getApplication(), new LMLANScanner.Listener() {
            @Override
            public void onScanned(List<LMDevice> devices) {
                found.addAll(devices);
            }
        });
        scanner.startScan();
        // Both conditions are needed, because the connection broadcasts and the listener's list
        // can arrive at different times.
        WifiHost.run(() -> WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_CONNECTED).size() == 2 && found.size() == 2, 15000);
        scanner.stopScan();
        // The second camera gets the MAC ending 02 because StandInCamera numbers cameras in host
        // order.
        assertTrue(found.contains(new LMDevice("127.0.0.2", "02:00:00:00:00:02")));
        assertTrue(manager.isConnected("02:00:00:00:00:01"));
        assertEquals(2, manager.getWifiApiConnections().size());
    }

    /**
     * Counts connection-failure broadcasts for one camera, matched by their mac extra.
     */
    private static long failures(String mac) {
        return WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_CONNECT_FAILURE).stream()
                .filter(intent -> mac.equals(intent.getStringExtra("mac"))).count();
    }

    @Test
    public void cameraThatRefusedIsSkippedUntilStopScan() throws Exception {
        LivemanWifiManager manager = WifiHost.bind();
        LMLANScanner scanner = new LMLANScanner(RuntimeEnvironment.getApplication(), null);
        try (Socket holder = new Socket("127.0.0.1", 7878)) {
            holder.getOutputStream().write("{\"msg_id\":257,\"token\":0}".getBytes());
            scanner.startScan();
            WifiHost.run(() -> manager.isConnected("02:00:00:00:00:02") && failures("02:00:00:00:00:01") == 1, 15000);
            // Three more seconds with the looper running. The failure count must still be one, so
            // the refused camera is not tried again while the scan continues.
            long until = System.currentTimeMillis() + 3000;
            WifiHost.run(() -> System.currentTimeMillis() > until, 5000);
            assertEquals(1, failures("02:00:00:00:00:01"));
        }
        // Closing the socket freed the session. Only a restarted scan is expected to try that
        // camera again.
        scanner.stopScan();
        scanner.startScan();
        WifiHost.run(() -> manager.isConnected("02:00:00:00:00:01"), 15000);
        scanner.stopScan();
    }

    @Test
    public void scanWithAutoConnectOffAnnouncesTheCameras() throws Exception {
        LivemanWifiManager manager = WifiHost.bind();
        LMLANScanner scanner = new LMLANScanner(RuntimeEnvironment.getApplication(), null);
        scanner.setAutoConnect(false);
        // Waits until the manager is bound, so the list exists to be checked empty later.
        WifiHost.run(() -> manager.getWifiApiConnections() != null, 2000);
        scanner.scanOnce();
        // One broadcast per camera. StandInCamera answers a scan in host order, so the first
        // broadcast names 127.0.0.1.
        WifiHost.run(() -> WifiHost.sent(LMLANScanner.ACTION_FOUND_DEVICE).size() == 2, 5000);
        LMDevice device = WifiHost.sent(LMLANScanner.ACTION_FOUND_DEVICE).get(0).getParcelableExtra("device");
        assertEquals("127.0.0.1", device.getIp());
        // No connection is opened while auto-connect is off.
        assertTrue(manager.getWifiApiConnections().isEmpty());
    }

    @Test
    public void scanRepliesKeepASilentCameraConnected() throws Exception {
        LivemanWifiManager manager = WifiHost.bind();
        LMLANScanner scanner = new LMLANScanner(RuntimeEnvironment.getApplication(), null);
        scanner.startScan();
        WifiHost.run(() -> WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_CONNECTED).size() == 2, 15000);
        // A silent camera reads commands and heartbeats but answers none of them. It still answers
        // scan datagrams.
        cameras.camera("127.0.0.1").setSilent(true);
        // Thirteen seconds with the scan running. The test expects the scan replies alone to keep
        // the connection alive, with no disconnect broadcast sent.
        long until = System.currentTimeMillis() + 13000;
        WifiHost.run(() -> System.currentTimeMillis() > until, 15000);
        assertTrue(manager.isConnected("02:00:00:00:00:01"));
        assertEquals(0, WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_DISCONNECTED).size());
        scanner.stopScan();
    }
}
