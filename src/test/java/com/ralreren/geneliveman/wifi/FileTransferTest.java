/*
 * Drives whole file transfers against a camera that StandInCamera runs on 127.0.0.1. A command
 * over the API connection announces each upload or download, then LMWifiUploadConnection or
 * LMWifiDownloadConnection moves the bytes on a second connection. Each test gets a fresh camera
 * and a bound, connected service from setUp. WifiHost.run keeps the main looper turning until
 * listener callbacks and camera notifications arrive. The camera's own state, its stored files and
 * Wi-Fi settings, is then read back to check what reached it.
 */
package com.ralreren.geneliveman.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralreren.geneliveman.wifi.bean.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * A fresh temporary folder per test holds the local files sent and received.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInCamera cameras;
    private LMWifiApi api;
    /**
     * Filled in arrival order by the listener registered in setUp; the tests read its first entry.
     */
    private final List<Response> notifications = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Binds the discovery, command and file ports before the library starts, so its connection
        // can succeed.
        cameras = StandInCamera.start("127.0.0.1");
        WifiHost.bind();
        // connect returns only after ACTION_WIFI_API_CONNECTED, so every test starts with a
        // session open.
        api = new LMWifiApi(WifiHost.connect("127.0.0.1", "02:00:00:00:00:01"));
        api.registerNotificationListener(new LMWifiApi.NotificationListener() {
            @Override
            public void onNotify(Response response) {
                notifications.add(response);
            }
        });
    }

    @After
    public void tearDown() {
        // The library session is closed first. stop then closes every listening socket and client
        // of the cameras.
        api.getConnection().disconnect();
        cameras.stop();
    }

    /** Records what a transfer tells its listener. */
    private static class Progress implements LMWifiUploadConnection.ProgressListener, LMWifiDownloadConnection.ProgressListener {
        /**
         * Every progressed value reported, in order. The tests check its length, its last value
         * and that no value repeats.
         */
        final List<Long> progress = new ArrayList<>();
        boolean connected;
        boolean finished;
        Exception error;

        @Override
        public void onConnected(Cancelable cancelable) {
            connected = true;
        }

        @Override
        public void onProgress(long total, long progressed) {
            progress.add(progressed);
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }

        @Override
        public void onFinished() {
            finished = true;
        }
    }

    @Test
    public void wifiConfigIsUploadedInChunks() throws Exception {
        // Padded past 20000 characters so the upload takes several progress steps. The padding
        // lines hold no '=', so the camera changes no Wi-Fi setting from them.
        StringBuilder conf = new StringBuilder("WIFI_MODE=sta\nSSID=uploaded\nPASSWORD=secret\n");
        while (conf.length() < 20000) {
            conf.append("# padding to span several chunks\n");
        }
        File local = folder.newFile("wifi.conf");
        Files.write(local.toPath(), conf.toString().getBytes());

        WifiHost.Reply reply = new WifiHost.Reply();
        // This announcing command must be answered with rval 0 first. StandInCamera stores an
        // upload only when its length and MD5 match what this request declared.
        api.requestSendWifiConfigFile(local.getPath(), reply);
        assertEquals(0, reply.await().response.getRval());
        Progress listener = new Progress();
        new LMWifiUploadConnection("127.0.0.1", listener).upload(local.getPath());
        // Waits for both the upload's end and the camera's completion notice. StandInCamera sends
        // that notice only after the file connection has closed and its bytes have been checked.
        WifiHost.run(() -> listener.finished && !notifications.isEmpty(), 5000);

        assertTrue(listener.connected);
        assertTrue(listener.progress.size() > 2);
        // The last progress value must be the whole file length.
        assertEquals(local.length(), (long) listener.progress.get(listener.progress.size() - 1));
        assertEquals(LMWifiApi.NOTIFICATION_TYPE_PUT_FILE_COMPLETE, notifications.get(0).getType());
        StandInCamera.Camera camera = cameras.camera("127.0.0.1");
        assertArrayEquals(Files.readAllBytes(local.toPath()), camera.getFile(LMWifiApi.REMOTE_WIFI_CONF_PATH));
        // The camera reread the uploaded config, so its SSID now follows the file.
        assertEquals("uploaded", camera.getWifi("SSID"));
    }

    @Test
    public void wifiConfigIsDownloadedIntoANewFolder() throws Exception {
        // The reply is not awaited. StandInCamera handles a command socket's messages in arrival
        // order, so the new SSID is in wifi.conf before the file request is served.
        api.setSSID("downloaded", new WifiHost.Reply());
        WifiHost.Reply reply = new WifiHost.Reply();
        api.requestReceiveConfigFile(reply);
        // The reply's param is the file's byte length. With the default mode and password and
        // SSID=downloaded, the three-line file comes to 49 bytes.
        long size = Long.parseLong(reply.await().response.getParam());

        // The folder new does not exist yet, so the download is expected to create it.
        File saved = new File(folder.getRoot(), "new/wifi.conf");
        Progress listener = new Progress();
        new LMWifiDownloadConnection("127.0.0.1", saved.getPath(), size, listener).download();
        WifiHost.run(() -> listener.finished, 8000);

        assertNull(listener.error);
        assertEquals(size, saved.length());
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("SSID=downloaded"));
        assertEquals(size, (long) listener.progress.get(listener.progress.size() - 1));
        // Each progress report must differ from the one before it, so no step is reported twice.
        for (int i = 1; i < listener.progress.size(); i++) {
            assertNotEquals(listener.progress.get(i - 1), listener.progress.get(i));
        }

        // the camera ends the stream short of the size asked for
        WifiHost.Reply again = new WifiHost.Reply();
        // A second request is needed because the camera clears its pending download once a file
        // connection has taken it.
        api.requestReceiveConfigFile(again);
        again.await();
        Progress cut = new Progress();
        // Asking for one byte more than exists (50 of 49 in the example above) leaves the stream
        // short when the camera closes it.
        new LMWifiDownloadConnection("127.0.0.1", saved.getPath(), size + 1, cut).download();
        // WifiHost.run throws on timeout, so this passes only if the download reports an error or
        // finishes. The next line rules out finishing.
        WifiHost.run(() -> cut.error != null || cut.finished, 9000);
        assertFalse(cut.finished);
    }

    @Test
    public void uploadOfAMissingFileReportsAnErrorAndTheCameraKeepsNothing() throws Exception {
        File firmware = folder.newFile("firmware.bin");
        // A real three-byte file lets the request carry a size and an MD5 that the camera will
        // check.
        Files.write(firmware.toPath(), new byte[]{1, 2, 3});
        WifiHost.Reply reply = new WifiHost.Reply();
        api.requestSendFirmwareFile(firmware.getPath(), reply);
        assertEquals(0, reply.await().response.getRval());

        Progress listener = new Progress();
        // The bytes are read from a path that does not exist, so nothing matching the declared
        // size reaches the camera.
        new LMWifiUploadConnection("127.0.0.1", listener).upload(new File(folder.getRoot(), "missing.bin").getPath());
        WifiHost.run(() -> listener.error != null && !notifications.isEmpty(), 5000);
        assertEquals(LMWifiApi.NOTIFICATION_TYPE_PUT_FILE_FAIL, notifications.get(0).getType());
        // A failed upload leaves the firmware path unset on the camera.
        assertNull(cameras.camera("127.0.0.1").getFile(LMWifiApi.REMOTE_FIRMWARE_PATH));
    }
}
