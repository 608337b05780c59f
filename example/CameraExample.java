/*
 * Drives the library end to end under Robolectric: the host is prepared and the manager
 * initialised, a LAN scan runs until two cameras are both found and connected, and then the first
 * camera found is exercised through one LMWifiApi. Battery, settings, a setting change, a photo
 * with its notification, a file listing, and a wifi.conf download followed by an upload of the
 * same local file run in that order, each waiting on the previous reply before it starts. Finally
 * scanning stops and every open connection is disconnected. Values written from callbacks live in
 * final lists or one-element arrays, which the method reads while it waits.
 */
import com.ralreren.geneliveman.wifi.Cancelable;
import com.ralreren.geneliveman.wifi.LMLANScanner;
import com.ralreren.geneliveman.wifi.LMWifiApi;
import com.ralreren.geneliveman.wifi.LMWifiApiConnection;
import com.ralreren.geneliveman.wifi.LMWifiDownloadConnection;
import com.ralreren.geneliveman.wifi.LMWifiNotifyApi;
import com.ralreren.geneliveman.wifi.LMWifiUploadConnection;
import com.ralreren.geneliveman.wifi.LivemanWifiManager;
import com.ralreren.geneliveman.wifi.WifiHost;
import com.ralreren.geneliveman.wifi.bean.FileAttr;
import com.ralreren.geneliveman.wifi.bean.LMDevice;
import com.ralreren.geneliveman.wifi.bean.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The library used as an app uses it, with Robolectric as the Android host and the camera
 * stand-in playing two cameras (see README). WifiHost does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    /**
     * Prints each stage's result rather than asserting it, so the run reports its progress through
     * standard output.
     */
    @Test
    public void run() throws Exception {
        WifiHost.host();
        // The manager is fetched with getInstance only after init has been handed the Robolectric
        // application.
        LivemanWifiManager.init(RuntimeEnvironment.getApplication());
        LivemanWifiManager manager = LivemanWifiManager.getInstance();
        System.out.println("init: done");

        // Collects cameras across scan callbacks: each callback's list is merged in, and cameras
        // already held are skipped.
        final List<LMDevice> devices = new ArrayList<>();
        LMLANScanner scanner = new LMLANScanner(RuntimeEnvironment.getApplication(), new LMLANScanner.Listener() {
            @Override
            public void onScanned(List<LMDevice> found) {
                for (LMDevice device : found) {
                    // contains goes through LMDevice.equals, which compares macs only, so a camera
                    // seen again under another ip keeps its first entry.
                    if (!devices.contains(device)) {
                        devices.add(device);
                        System.out.println("scan: found " + device);
                    }
                }
            }
        });
        scanner.startScan();
        // Both conditions are needed: two ACTION_WIFI_API_CONNECTED broadcasts show that the
        // manager connected, and two distinct devices show that the scanner reported them; 20000
        // ms is the limit given.
        WifiHost.run(() -> WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_CONNECTED).size() >= 2 && devices.size() >= 2, 20000);
        for (LMWifiApiConnection connection : manager.getWifiApiConnections()) {
            // Shows the host, mac and sta state of every connection the manager holds after the
            // scan.
            System.out.println("connected: " + connection.getHost() + " " + connection.getMac() + " sta=" + manager.isSta(connection.getHost()));
        }

        // devices.get(0) is the first camera the scanner reported; its ip and mac select the
        // matching manager connection.
        LMWifiApi api = new LMWifiApi(manager.getApiConnection(devices.get(0).getIp(), devices.get(0).getMac()));
        // A one-element array lets the anonymous listener store a value, because a captured local
        // must be effectively final.
        final int[] battery = new int[1];
        api.registerBatteryListener(new LMWifiApiConnection.BatteryListener() {
            @Override
            public void onBatteryChanged(int batteryLevel) {
                battery[0] = batteryLevel;
            }
        });
        // Waits for a level above 0; the array starts at 0, so a reported level of 0 would not end
        // the wait.
        WifiHost.run(() -> battery[0] > 0, 5000);
        System.out.println("battery: " + battery[0]);

        WifiHost.Reply all = new WifiHost.Reply();
        api.getAllSettings(all);
        all.await();
        // Read only after await returns; ApiTest checks that getAllSettings fills the manager's
        // settings map before its callback fires.
        System.out.println("settings: " + manager.getSettingsMap(api.getConnection()));

        WifiHost.Reply set = new WifiHost.Reply();
        // request takes the value before the key: "1280x720 60P 16:9" is the param and
        // VIDEO_RESOLUTION is the type.
        api.request(LMWifiApi.AMBA_SET_SETTING, "1280x720 60P 16:9", LMWifiApi.Params.VIDEO_RESOLUTION, set);
        System.out.println("set video_resolution: rval " + set.await().response.getRval());
        WifiHost.Reply get = new WifiHost.Reply();
        api.getSetting(LMWifiApi.Params.VIDEO_RESOLUTION, get);
        // Reading the same key back shows whether the set took effect; the value arrives as the
        // reply's param.
        System.out.println("video_resolution: " + get.await().response.getParam());

        final List<Response> notifications = new ArrayList<>();
        LMWifiNotifyApi notifyApi = new LMWifiNotifyApi(api.getConnection());
        // Listening starts before takePhoto, so a listener already exists when the photo
        // notification comes.
        notifyApi.startListen(new LMWifiNotifyApi.Listener() {
            @Override
            public void onNotify(Response notification) {
                notifications.add(notification);
                System.out.println("notification: " + notification.getType() + " " + notification.getParam());
            }
        });
        WifiHost.Reply photo = new WifiHost.Reply();
        api.takePhoto(photo);
        System.out.println("takePhoto: rval " + photo.await().response.getRval());
        // Listening stops only after at least one notification has arrived or the 5000 ms limit
        // has passed.
        WifiHost.run(() -> !notifications.isEmpty(), 5000);
        notifyApi.stopListen();

        WifiHost.Reply listing = new WifiHost.Reply();
        api.request(LMWifiApi.AMBA_LS, listing);
        // getFileAttr turns the listing's param text into FileAttr entries, with api passed along;
        // each entry's uri and thumbnail uri are printed.
        for (FileAttr file : FileAttr.getFileAttr(listing.await().response.getParam(), api)) {
            System.out.println("file: " + file.getName() + " " + file.getCreateTime() + " " + file.getUri() + " thumb " + file.getVideoThumbUri());
        }

        // the camera's wifi.conf down, then the same file up again
        WifiHost.Reply receive = new WifiHost.Reply();
        api.requestReceiveConfigFile(receive);
        // The reply's param is the file size in bytes, as text. parseLong throws
        // NumberFormatException if it is not a plain number, and the size is passed on to the
        // download.
        long size = Long.parseLong(receive.await().response.getParam());
        // The download lands here, and the upload later reads from this same path.
        final File conf = new File(System.getProperty("java.io.tmpdir"), "liveman-example/wifi.conf");
        final boolean[] done = new boolean[1];
        // download() starts the transfer; progress and errors are only printed, and onFinished is
        // the only callback that sets done[0].
        new LMWifiDownloadConnection(api.getConnection().getHost(), conf.getPath(), size, new LMWifiDownloadConnection.ProgressListener() {
            @Override
            public void onConnected(Cancelable cancelable) {
            }

            @Override
            public void onProgress(long max, long progress) {
                System.out.println("download: " + progress + " of " + max);
            }

            @Override
            public void onError(Exception e) {
                System.out.println("download: " + e);
            }

            @Override
            public void onFinished() {
                done[0] = true;
            }
        }).download();
        // An error callback never sets done, so a failed download is waited out for the full 8000
        // ms.
        WifiHost.run(() -> done[0], 8000);
        WifiHost.Reply send = new WifiHost.Reply();
        // The camera is told about the send first; the upload connection opens only after that
        // reply has been awaited.
        api.requestSendWifiConfigFile(conf.getPath(), send);
        System.out.println("requestSendWifiConfigFile: rval " + send.await().response.getRval());
        // Cleared so that the wait after the upload does not pass at once on the download's true.
        done[0] = false;
        new LMWifiUploadConnection(api.getConnection().getHost(), new LMWifiUploadConnection.ProgressListener() {
            @Override
            public void onError(Exception error) {
                System.out.println("upload: " + error);
            }

            @Override
            public void onProgress(long total, long progressed) {
                System.out.println("upload: " + progressed + " of " + total);
            }

            @Override
            public void onFinished() {
                done[0] = true;
            }

            @Override
            public void onConnected(Cancelable cancel) {
            }
        }).upload(conf.getPath());
        WifiHost.run(() -> done[0], 8000);
        // conf.length() is the size of the local file, which served as both the download target
        // and the upload source.
        System.out.println("transfers: " + conf.length() + " bytes down and up");

        // Scanning stops before the connections are closed.
        scanner.stopScan();
        for (LMWifiApiConnection connection : manager.getWifiApiConnections()) {
            connection.disconnect();
        }
        // Waits until the manager holds no connections, then counts the disconnect broadcasts, one
        // per camera.
        WifiHost.run(() -> manager.getWifiApiConnections().isEmpty(), 5000);
        System.out.println("disconnected: " + WifiHost.sent(LivemanWifiManager.ACTION_WIFI_API_DISCONNECTED).size() + " cameras");
    }
}
