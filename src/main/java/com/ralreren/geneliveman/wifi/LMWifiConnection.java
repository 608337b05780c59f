/*
 * The TCP connect runs as an RxJava job on a private HandlerThread, and ConnectSubscriber receives
 * its true/false result on the main thread, turning it into Listener callbacks. The socket, its
 * two streams, isConnecting and connectionScheduler are shared by connect(), that job and the two
 * teardown methods. After a teardown connectionScheduler is null, and connect() takes that as the
 * signal to build a replacement thread. Subclasses use the streams once onConnected has fired.
 */
package com.ralreren.geneliveman.wifi;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.schedulers.HandlerScheduler;
import rx.functions.Action1;

/**
 * Holds one TCP socket to host:port, opened on this instance's own handler thread. Listener
 * callbacks arrive on the main thread. A disconnect or a failure clears every listener and quits
 * that thread; a later connect() starts a new one.
 */
public class LMWifiConnection {

    private final static String TAG = "LMWifiConnection";
    protected String name;
    protected String mac;
    /**
     * Emptied by onDisconnected and onConnectedFailure, so callers must register again before the
     * next connect().
     */
    private List<Listener> listeners = new ArrayList<Listener>();
    protected String host;
    private Socket socket;
    protected int port;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Null after a teardown until connect() recreates it; subclasses also schedule their stream
     * work on it.
     */
    protected HandlerScheduler connectionScheduler;

    private LMWifiLock lock = new LMWifiLock();
    /**
     * Set once a connect job is queued and cleared on the main thread when its result arrives;
     * while set, further connect() calls are ignored.
     */
    private boolean isConnecting;
    private ConnectionThread connectionThread;

    /**
     * HandlerThread.getLooper() blocks until the thread's looper is ready, so a new instance
     * already owns a live thread.
     */
    public LMWifiConnection(String host, int port) {
        this.host = host;
        this.port = port;
        connectionThread = new ConnectionThread();
        connectionThread.start();
        Handler connectionHandler = new Handler(connectionThread.getLooper());
        connectionScheduler = HandlerScheduler.from(connectionHandler);
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void connect() {
        Log.d(TAG, "connect: ");
        // An open socket is not reopened; a true result is still posted, so listeners get
        // onConnected again on each such call.
        if (isConnected()) {
            Observable.just(true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ConnectSubscriber());
            return;
        } else if (isConnecting) {
            Log.d(TAG, "connect: isConnecting");
            return;
        }
        if (connectionScheduler == null) {
            connectionThread = new ConnectionThread();
            connectionThread.start();
            connectionScheduler = HandlerScheduler.from(new Handler(connectionThread.getLooper()));
        }
        // This call returns before the socket work or the callbacks run.
        Observable.create(new ConnectOnSubscribe())
                .subscribeOn(connectionScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConnectSubscriber());
        isConnecting = true;
    }

    protected InputStream getInputStream() {
        return inputStream;
    }

    protected OutputStream getOutputStream() {
        return outputStream;
    }

    private static void debugLog(String log) {
        Log.d(TAG, log);
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns false only for the one literal address; any other string, including null, gives
     * true.
     */
    public boolean isSta(String ip) {
        if ("192.168.42.1".equals(ip))
            return false;
        return true;
    }

    public void setLock(LMWifiLock lock) {
        this.lock = lock;
    }

    public LMWifiLock getLock() {
        return lock;
    }

    protected void onConnected() {
        Log.d(TAG, "onConnected: ");
        for (Listener listener : listeners) {
            listener.onConnected(this);
        }
    }

    /**
     * Listeners hear the event before the list is cleared; quitSafely lets messages already due on
     * the thread finish before it stops.
     */
    protected void onDisconnected() {
        Log.d(TAG, "onDisconnected: ");
        for (Listener listener : listeners) {
            listener.onDisconnected(this);
        }
        listeners.clear();
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;
        inputStream = null;
        outputStream = null;
        isConnecting = false;
        // Ending the thread and nulling the scheduler makes the next connect() start a fresh
        // thread.
        if(connectionThread != null) {
            connectionThread.quitSafely();
        }
        connectionScheduler = null;
    }

    /**
     * Unlike onDisconnected, this closes the socket whatever its state.
     */
    protected void onConnectedFailure() {
        for (Listener listener : listeners) {
            listener.onConnectedFailure(this);
        }
        listeners.clear();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;
        inputStream = null;
        outputStream = null;
        isConnecting = false;
        if(connectionThread != null) {
            connectionThread.quitSafely();
        }
        connectionScheduler = null;
    }

    /**
     * Socket.isConnected stays true after close, so this relies on each teardown path setting
     * socket to null.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public interface Listener {
        public void onConnected(LMWifiConnection connection);

        public void onDisconnected(LMWifiConnection connection);

        public void onConnectedFailure(LMWifiConnection connection);
    }

    /**
     * Without a socket nothing happens and no onDisconnected fires. Otherwise the close happens on
     * the calling thread, and the teardown is posted to the main thread even if close threw.
     */
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Observable.just("")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(String s) {
                                onDisconnected();
                            }
                        });
            }
            // Cleared before the posted teardown runs, so isConnected() is false at once.
            socket = null;
        }
    }

    public void registerConnectListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterConnectListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the connection thread. On success the streams are published, then true is emitted
     * and the stream completes. An IOException emits false with no completion, and
     * ConnectSubscriber handles both cases in onNext.
     */
    private class ConnectOnSubscribe implements Observable.OnSubscribe<Boolean> {

        @Override
        public void call(Subscriber<? super Boolean> subscriber) {
            socket = new Socket();
            try {
                // Reads block at most 3000 ms before a SocketTimeoutException; the connect gives
                // up after 5000 ms.
                socket.setSoTimeout(3000);
                socket.connect(new InetSocketAddress(host, getPort()), 5000);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                subscriber.onNext(true);
                subscriber.onCompleted();
            } catch (IOException e) {
                e.printStackTrace();
                subscriber.onNext(false);
                socket = null;
            }
        }
    }

    private class ConnectSubscriber extends Subscriber<Boolean> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            onConnectedFailure();
        }

        @Override
        public void onNext(Boolean connect) {
            if (connect) {
                onConnected();
            } else {
                onConnectedFailure();
            }
            // onError does not reach this line, and onConnectedFailure resets the flag in that
            // case.
            isConnecting = false;
        }
    }

    static class ConnectionThread extends HandlerThread {

        public ConnectionThread() {
            super("ConnectionThread");
        }
    }

    @Override
    public String toString() {
        return "LMWifiConnection{" +
                "port=" + port +
                ", host='" + host + '\'' +
                '}';
    }
}
