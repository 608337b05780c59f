package com.ralreren.geneliveman.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralreren.geneliveman.wifi.bean.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android does for an app that uses the library: LMWifiService bound, Wi-Fi
 * on this machine's loopback (127.0.0.1, netmask 255.255.255.255), and the main looper run.
 */
public class WifiHost {

    public static ServiceController<LMWifiService> service;

    /** The host's part, then LivemanWifiManager.init as an app calls it. */
    public static LivemanWifiManager bind() throws Exception {
        host();
        LivemanWifiManager.init(RuntimeEnvironment.getApplication());
        return LivemanWifiManager.getInstance();
    }

    public static void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.netmask = 0xFFFFFFFF;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        service = Robolectric.buildService(LMWifiService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LMWifiService.class),
                service.get().onBind(null));
        LosableWifi.lost = false;
        // an exception on the main thread ends the app, and so the test
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError(e);
        });
    }

    /**
     * Runs the main looper, its clock kept with the real one, until done holds; throws when it
     * does not within timeoutMs.
     */
    public static void run(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Connects through the manager and waits for ACTION_WIFI_API_CONNECTED. */
    public static LMWifiApiConnection connect(String host, String mac) throws InterruptedException {
        run(() -> LivemanWifiManager.getInstance().getWifiApiConnections() != null, 2000);
        int connected = sent(LivemanWifiManager.ACTION_WIFI_API_CONNECTED).size();
        LMWifiApiConnection connection = LivemanWifiManager.getInstance().connectApiServer(host, mac);
        run(() -> sent(LivemanWifiManager.ACTION_WIFI_API_CONNECTED).size() > connected, 5000);
        return connection;
    }

    /** Waits until the battery poll that connecting starts is done, so no request is in flight. */
    public static void settle(LMWifiApiConnection connection) throws InterruptedException {
        final int[] battery = new int[1];
        connection.registerBatteryListener(level -> battery[0] = level);
        run(() -> battery[0] > 0, 5000);
    }

    /** The broadcasts sent so far with this action. */
    public static List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Robolectric's WifiManager, which can also lose Wi-Fi: getConnectionInfo() then gives null. */
    @Implements(WifiManager.class)
    public static class LosableWifi extends ShadowWifiManager {
        public static boolean lost;

        @Implementation
        @Override
        protected WifiInfo getConnectionInfo() {
            return lost ? null : super.getConnectionInfo();
        }
    }

    /** A ResponseListener that keeps what it is told; await() runs the looper until it is answered. */
    public static class Reply implements LMWifiApiConnection.ResponseListener {
        public boolean started;
        public Response response;
        public Throwable error;

        public Reply await() throws InterruptedException {
            run(() -> response != null || error != null, 8000);
            return this;
        }

        @Override
        public void onStarted() {
            started = true;
        }

        @Override
        public void onResponse(Response response) {
            this.response = response;
        }

        @Override
        public void onError(Throwable e) {
            error = e;
        }
    }
}
