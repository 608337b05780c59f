/*
 * Process-wide access point to LMWifiService. init() creates the single instance, whose
 * constructor starts and binds the service, and getInstance() hands it out. Until
 * onServiceConnected stores the binder's service, every query method returns null or false instead
 * of delegating, and getStaWifiApiConnections returns an empty list. Per-device settings maps are
 * cached here, keyed by the connection's MAC. isSta and isAp classify a host by whether it equals
 * one fixed address.
 */
package com.ralreren.geneliveman.wifi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ralreren.geneliveman.wifi.bean.LMDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LivemanWifiManager implements ServiceConnection {

    public static final String ACTION_WIFI_API_CONNECTED = "com.ralreren.geneliveman.wifi.ACTION_WIFI_API_CONNECTED";
    public static final String ACTION_WIFI_API_DISCONNECTED = "com.ralreren.geneliveman.wifi.ACTION_WIFI_API_DISCONNECTED";
    public static final String ACTION_WIFI_API_CONNECT_FAILURE = "com.ralreren.geneliveman.wifi.ACTION_WIFI_API_CONNECT_FAILURE";
    private static final String TAG = "LivemanWifiManager";
    private static LivemanWifiManager instance;
    private List<LMDevice> refuseConnectDevices = new ArrayList<>();

    /**
     * Each call replaces the instance with a new one, which starts and binds the service again.
     */
    public static synchronized void init(Context context) {
        instance = new LivemanWifiManager(context);
    }

    /**
     * Throws if init() has not run yet.
     */
    public static LivemanWifiManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("not init");
        }
        return instance;
    }

    private Context context;
    private LMWifiService lmWifiService;
    private HashMap<String, Map<String, String>> settingsMaps = new HashMap<>();

    public LivemanWifiManager(Context context) {
        this.context = context;
        Intent intent = new Intent(context, LMWifiService.class);
        // Starting as well as binding keeps the service running after the binding ends, until it
        // is stopped; BIND_AUTO_CREATE creates it if needed.
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the service returns an LMWifiBinder; any other IBinder would throw
        // ClassCastException.
        LMWifiService.LMWifiBinder binder = (LMWifiService.LMWifiBinder) service;
        lmWifiService = binder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the service's process is lost; queries fall back to null or false until the
        // service connects again.
        lmWifiService = null;
    }

    public LMWifiApiConnection connectApiServer(String host, String mac) {
        Log.d(TAG, "connectApiServer: host=" + host + " mac=" + mac);
        if (lmWifiService != null) {
            return lmWifiService.connectApiServer(host, mac);
        } else {
            Log.w(TAG, "connectApiServer: lmWifiService not init");
        }
        // Null here means the service is not bound yet, not that the connection attempt failed.
        return null;
    }

    public boolean isConnected(String mac) {
        if (lmWifiService != null) {
            return lmWifiService.isConnected(mac);
        }
        return false;
    }

    public boolean isConnecting(String mac) {
        if (lmWifiService != null) {
            return lmWifiService.isConnecting(mac);
        }
        return false;
    }

    public LMWifiApiConnection getLastestApiConnection() {
        if (lmWifiService != null) {
            return lmWifiService.getLastestApiConnection();
        }
        return null;
    }

    public LMWifiApiConnection getApiConnection(String host, String mac) {
        if (lmWifiService != null) {
            return lmWifiService.getApiConnection(host, mac);
        }
        return null;
    }

    public List<LMWifiConnection> getWifiConnections(String mac) {
        if (lmWifiService != null) {
            return lmWifiService.getWifiConnections(mac);
        }
        return null;
    }

    public List<LMWifiApiConnection> getWifiApiConnections() {
        if (lmWifiService != null) {
            return lmWifiService.getWifiApiConnections();
        }
        return null;
    }

    public List<LMWifiApiConnection> getStaWifiApiConnections() {
        List<LMWifiApiConnection> wifiApiConnections = getWifiApiConnections();
        List<LMWifiApiConnection> staConnections = new ArrayList<LMWifiApiConnection>();
        if (wifiApiConnections == null) {
            return staConnections;
        }
        for (LMWifiApiConnection conn : wifiApiConnections) {
            // Connections whose host is anything other than the fixed access-point address count
            // as station connections.
            if (isSta(conn.getHost())) {
                staConnections.add(conn);
            }
        }
        return staConnections;
    }

    public Map<String, String> getSettingsMap(LMWifiApiConnection connection) {
        // Returns null for a MAC with no stored map; a later setSettingsMap for the same MAC
        // replaces the earlier map.
        return settingsMaps.get(connection.getMac());
    }

    public void setSettingsMap(LMWifiApiConnection connection, Map<String, String> connectionSetting) {
        settingsMaps.put(connection.getMac(), connectionSetting);
    }

    public boolean isSta(String ip) {
        if ("192.168.42.1".equals(ip)) {
            return false;
        }
        return true;
    }


    public boolean isAp(String ip) {
        if ("192.168.42.1".equals(ip)) {
            return true;
        }
        return false;
    }

}
