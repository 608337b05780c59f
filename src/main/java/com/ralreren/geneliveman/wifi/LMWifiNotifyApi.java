/*
 * Adapts an LMWifiApiConnection's notifications to a single Listener. startListen enables
 * notifications and registers this adapter, and stopListen undoes both and drops the listener.
 * onNotify forwards only while a listener is set. setListener swaps the target without touching
 * the connection's registration.
 */
package com.ralreren.geneliveman.wifi;

import com.ralreren.geneliveman.wifi.bean.Response;

public class LMWifiNotifyApi implements LMWifiApiConnection.NotificationListener{

    private static final String TAG = "LMWifiNotifyApi";
    private LMWifiApiConnection connection;
    private Listener listener;

    public LMWifiNotifyApi(LMWifiApiConnection connection) {
        this.connection = connection;
    }

    public void startListen(Listener listener){
        connection.startReceiveNotification();
        connection.registerNotificationListener(this);
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stopListen(){
        connection.stopReceiveNotification();
        connection.unregisterNotificationListener(this);
        this.listener = null;
    }

    @Override
    public void onNotify(Response notification) {
        if(listener != null){
            listener.onNotify(notification);
        }
    }

    public interface Listener{
        void onNotify(Response notification);
    }
}
