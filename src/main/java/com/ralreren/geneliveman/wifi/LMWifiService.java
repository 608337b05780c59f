/*
 * Bound service that keeps Wi-Fi connections in a map keyed "req-mac-host". connectApiServer
 * reuses or creates an LMWifiApiConnection and attaches a listener that turns connect, disconnect
 * and failure into broadcasts and removes the map entry. It then starts the connection. Lookups
 * scan the map by mac or by type, and lastestConnection follows the API connection that last
 * reported onConnected. Clients reach the instance through LMWifiBinder.
 */
package com.ralreren.geneliveman.wifi;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralreren.geneliveman.wifi.bean.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LMWifiService extends Service {

    private static final String TAG = "LMWifiService";

    /**
     * Entries leave only through a connection listener on disconnect or failure, or all at once in
     * onDestroy.
     */
    private Map<String,LMWifiConnection> lmWifiConnectionMap = new HashMap<>();
    /**
     * Set by each onConnected and cleared on a disconnect; a connect failure leaves it as it was.
     */
    private LMWifiApiConnection lastestConnection;

    public static final String ACTION_WIFI_API_CONNECTED = "com.ralreren.geneliveman.wifi.ACTION_WIFI_API_CONNECTED";
    public static final String ACTION_WIFI_API_DISCONNECTED = "com.ralreren.geneliveman.wifi.ACTION_WIFI_API_DISCONNECTED";
    public static final String ACTION_WIFI_API_CONNECT_FAILURE = "com.ralreren.geneliveman.wifi.ACTION_WIFI_API_CONNECT_FAILURE";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service.
        return new LMWifiBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect() only posts each teardown to the main thread, so the map removals it
        // triggers run after this loop and the clear.
        Collection<LMWifiConnection> values = lmWifiConnectionMap.values();
        for (LMWifiConnection connection : values) {
            connection.disconnect();
        }
        lmWifiConnectionMap.clear();
    }

    public LMWifiApiConnection connectApiServer(String host, String mac){
        Log.d(TAG, "connectApiServer: host=" + host + " mac=" + mac);
        final String key = getKey(host,mac,"req");
        // An existing entry is reconnected rather than replaced; if it is already open, connect()
        // replays onConnected and the connected broadcast goes out again.
        if(lmWifiConnectionMap.containsKey(key)){
            LMWifiApiConnection lmWifiApiConnection = (LMWifiApiConnection) lmWifiConnectionMap.get(key);
            lmWifiApiConnection.connect();
            return lmWifiApiConnection;
        }
        LMWifiApiConnection connection = new LMWifiApiConnection(host,mac);
        connection.setRefreshTokenRequest(new Request(LMWifiApi.AMBA_START_SESSION));
        connection.setBatteryRequest(new Request(LMWifiApi.AMBA_GET_BATTERY_LEVEL));
        connection.setContext(this);
        // The listener captures key, so it removes exactly this entry. A connection drops its
        // listeners on disconnect or failure, so the next call after either builds a fresh
        // connection with a new listener.
        connection.registerConnectListener(new LMWifiConnection.Listener() {
            @Override
            public void onConnected(LMWifiConnection conn) {
                if(conn instanceof LMWifiApiConnection) {
                    lastestConnection = (LMWifiApiConnection) conn;
                    Intent intent = new Intent(ACTION_WIFI_API_CONNECTED);
                    intent.putExtra("device",lastestConnection.getDevice());
                    intent.putExtra("isSta",lastestConnection.isSta(lastestConnection.getHost()));
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onDisconnected(LMWifiConnection conn) {
                Log.d(TAG, "onDisconnected: " + conn);
                if(conn instanceof LMWifiApiConnection) {
                    Intent intent = new Intent(ACTION_WIFI_API_DISCONNECTED);
                    // These extras describe lastestConnection, which need not be conn; they are
                    // left out when none is recorded.
                    if(lastestConnection != null) {
                        intent.putExtra("device", lastestConnection.getDevice());
                        intent.putExtra("isSta", lastestConnection.isSta(lastestConnection.getHost()));
                    }
                    lastestConnection = null;
                    sendBroadcast(intent);
                }
                lmWifiConnectionMap.remove(key);
            }

            @Override
            public void onConnectedFailure(LMWifiConnection connection) {
                if(connection instanceof LMWifiApiConnection){
                    Intent intent = new Intent(ACTION_WIFI_API_CONNECT_FAILURE);
                    // The failing connection's own mac is sent, while device and isSta, if
                    // present, come from lastestConnection.
                    intent.putExtra("mac",connection.getMac());
                    if(lastestConnection != null) {
                        intent.putExtra("device", lastestConnection.getDevice());
                        intent.putExtra("isSta", lastestConnection.isSta(lastestConnection.getHost()));
                    }
                    sendBroadcast(intent);
                }
                lmWifiConnectionMap.remove(key);
            }
        });
        lmWifiConnectionMap.put(key,connection);
        connection.connect();
        return connection;
    }

    /**
     * Uses the first API connection whose mac matches, and TextUtils.equals also matches two
     * nulls. HashMap order is unspecified, so with several hosts for one mac the one consulted is
     * arbitrary.
     */
    public boolean isConnected(String mac) {
        Collection<LMWifiConnection> values = lmWifiConnectionMap.values();
        for (LMWifiConnection connection : values) {
            if(connection instanceof LMWifiApiConnection){
                String connMac = connection.getMac();
                if(TextUtils.equals(connMac, mac)){
                    boolean connected = connection.isConnected();
                    Log.d(TAG, "connected = connection.isConnected(): " + connected);
                    return connected;
                }
            }
        }
        Log.d(TAG, "isConnected: do not found connection pair this mac");
        return false;
    }

    /**
     * Same lookup as isConnected, but returns the connecting flag.
     */
    public boolean isConnecting(String mac) {
        Collection<LMWifiConnection> values = lmWifiConnectionMap.values();
        for (LMWifiConnection connection : values) {
            if(connection instanceof LMWifiApiConnection){
                String connMac = connection.getMac();
                if(TextUtils.equals(connMac, mac)){
                    boolean connecting = connection.isConnecting();
                    Log.d(TAG, "connecting = connection.isConnecting(): " + connecting);
                    return connecting;
                }
            }
        }
        Log.d(TAG, "isConnecting: do not found connection pair this mac");
        return false;
    }

    public LMWifiApiConnection getLastestApiConnection(){
        return lastestConnection;
    }

    public LMWifiApiConnection getApiConnection(String host, String mac){
        // Null when no entry exists for this host and mac.
        return (LMWifiApiConnection) lmWifiConnectionMap.get(getKey(host,mac,"req"));
    }

    private String getKey(String host, String mac, String prefix) {
        return prefix + "-" +  mac + "-" + host;
    }

    /**
     * Matches on the mac parsed from each key, so any connection type stored under a three-part
     * key is included.
     */
    public List<LMWifiConnection> getWifiConnections(String mac){
        List<LMWifiConnection> connections = new ArrayList<>();
        Set<Map.Entry<String, LMWifiConnection>> entries = lmWifiConnectionMap.entrySet();
        for (Map.Entry<String, LMWifiConnection> entry : entries) {
            String macFromKey = getMacFromKey(entry.getKey());
            if(macFromKey != null && macFromKey.equals(mac)){
                connections.add(entry.getValue());
            }
        }
        return connections;
    }

    public List<LMWifiApiConnection> getWifiApiConnections(){
        Collection<LMWifiConnection> values = lmWifiConnectionMap.values();
        List<LMWifiApiConnection> apiConnections = new ArrayList<>();
        for (LMWifiConnection conn : values) {
            if(conn instanceof LMWifiApiConnection){
                apiConnections.add((LMWifiApiConnection) conn);
            }
        }
        return apiConnections;
    }
    private String getMacFromKey(String key){
        if(key.contains("-")){
            String [] split = key.split("-");
            if(split.length == 3){
                return split[1];
            }
        }
        return null;
    }

    public class LMWifiBinder extends Binder{
        public LMWifiService getService(){
            return LMWifiService.this;
        }
    }

}
