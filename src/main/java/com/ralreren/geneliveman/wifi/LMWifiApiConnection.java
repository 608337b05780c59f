/*
 * Keeps a JSON request/reply session with a device on port 7878 over the socket that
 * LMWifiConnection provides, and routes messages the device sends unasked to notification
 * listeners on the main thread. Opening the socket calls onConnected, which sends
 * refreshTokenRequest as a handshake; only an accepted reply calls the superclass onConnected and
 * starts the keep-alive, battery and notification-polling tasks and the connectivity receiver.
 * Callers' requests, the polling task and the keep-alive task all run on the connection scheduler
 * and share the socket, the session token, lastAliveTime and batteryLevel. onDisconnected stops
 * all three tasks, resets the token, drops notification listeners and nulls the schedulers, so
 * nothing restarts until the next onConnected. setContext and setRefreshTokenRequest must be
 * called before connecting, because the handshake and the receiver registration use them.
 */
package com.ralreren.geneliveman.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.ralreren.geneliveman.wifi.bean.LMDevice;
import com.ralreren.geneliveman.wifi.bean.Request;
import com.ralreren.geneliveman.wifi.bean.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.schedulers.HandlerScheduler;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Relies on LMWifiConnection for connectionScheduler, the socket streams, isConnected, getLock and
 * onConnectedFailure; every message on the wire is a single JSON object with no delimiter.
 */
public class LMWifiApiConnection extends LMWifiConnection {
    private static final String TAG = "LMWifiApiConnection";
    /**
     * -1000 is the "no token yet" value: requestForResponse fetches a token when a request still
     * carries it, and onDisconnected resets to it.
     */
    private int token = -1000;
    /**
     * Used both as the connect handshake and as the token source; its reply's param is parsed as
     * the new integer token.
     */
    private Request refreshTokenRequest;
    /**
     * readInternal throws TimeoutException when no bytes arrive within this many milliseconds.
     */
    private long readTimeout = 5000;


    /**
     * Held so stopKeepAliveTask and stopReceiveNotification can unsubscribe the interval streams.
     */
    private Subscription keepAliveSubscription;
    private Subscription notificationSubscription;
    //最后响应保持心跳包时间(ms)
    private long lastAliveTime;

    //接收通知间隔(ms)
    private long notificationInterval = 200;
    ///检测心跳包间隔(ms)
    private long keepAliveInterval = 1000;
    //检测超时时间(ms)
    private long aliveTimeout = 10 * 1000;
    //检测保持心跳包时间
    private long aliveCheckTime = 5 * 1000;
    //检测电池时间
    private long batteryInterval = 1000;

    /**
     * Together with the next flag, makes a second start call a no-op while a task is running.
     */
    private boolean isKeepAlive;
    private boolean isReceivingNotification;

    /**
     * Duplicates are rejected on register; the list is cleared on every disconnect.
     */
    private List<NotificationListener> notificationListeners = new ArrayList<>();

    private List<BatteryListener> batteryListeners = new ArrayList<>();
    /**
     * With requestInterval, spaces caller requests: if the last one ended 200 ms ago, the next
     * sleeps 300 ms before writing.
     */
    private long lastResponseTime;
    private long requestInterval = 500;
    /**
     * Both schedulers are copies of connectionScheduler; onDisconnected nulls them, which makes
     * the start methods return early.
     */
    private Scheduler keepAliveScheduler;
    private HandlerScheduler notificationScheduler;
    /**
     * Starts at 0, so the first keep-alive tick that runs its active branch sends the battery
     * request; after that it is resent at most once every 60 s.
     */
    private long batteryRequestLastTime;
    private Request batteryRequest;
    private Subscription batterySubscription;
    private Context context;
    private OnConnecteRefuseListener onConnecteRefuseListener;
    private LMDevice device;

    /**
     * 0 means not yet known: BatteryOnSubscribe queries the device only while the level is 0.
     */
    private int batteryLevel;
    private boolean isBatteryTaskRunning;
    /**
     * Prevents unregisterReceiver on a receiver that was never registered, which Android rejects
     * with an exception.
     */
    private boolean isReceiverRegistered;


    /**
     * The port is always 7878; the schedulers capture whatever connectionScheduler holds at
     * construction and are reassigned in onConnected.
     */
    public LMWifiApiConnection(String host, String mac) {
        super(host, 7878);
        setMac(mac);
        this.notificationScheduler = connectionScheduler;
        this.keepAliveScheduler = connectionScheduler;
    }

    /**
     * Must be set before a handshake is accepted, since requestConnect registers the receiver with
     * it, and before getBroadcastIp.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Runs requestForResponse on the connection thread and calls the listener on the main thread.
     * Without a connection scheduler it reports "connection dead." on the main thread and returns
     * null, so callers must check for null before cancelling. Cancel only unsubscribes, so no
     * callback arrives after it.
     */
    public Cancelable request(final Request request, final ResponseListener responseListener) {
        if (connectionScheduler == null) {
            if (responseListener != null)
                Observable.just("").observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Action1<String>() {
                            @Override
                            public void call(String s) {
                                responseListener.onError(new Exception("connection dead."));
                            }
                        }
                );
            return null;
        }
        // Subscribing calls ResponseSubscriber.onStart, and so the listener's onStarted, on the
        // caller's thread before any work is scheduled.
        final Subscription subscription = Observable.create(new RequestOnSubscribe(request)).subscribeOn(connectionScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new ResponseSubscriber(responseListener));
        return new Cancelable() {
            @Override
            public void cancel() {
                subscription.unsubscribe();
            }
        };
    }

    /**
     * Called whenever bytes arrive; the keep-alive task measures silence from this time.
     */
    void updateAliveTime() {
        this.lastAliveTime = System.currentTimeMillis();
        Log.d(TAG, "updateAliveTime: ");
    }


    /**
     * Registered only after an accepted handshake; any connectivity broadcast while WifiManager
     * reports no connection info ends the session.
     */
    private BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null) {
                onDisconnected();
            }
        }
    };

    public LMDevice getDevice() {
        return device;
    }

    public void setDevice(LMDevice device) {
        this.device = device;
    }

    public void setBatteryRequest(Request batteryRequest) {
        this.batteryRequest = batteryRequest;
    }

    /**
     * Stamps the token, writes the request and reads one complete JSON message. A reply with rval
     * -4 gets a fresh token and the whole request is sent again recursively. Messages whose msg_id
     * differs from the request's are treated as notifications until the matching reply arrives. An
     * empty first read returns a blank Response rather than null.
     */
    private Response requestForResponse(Request request) throws IOException, TimeoutException {
        // The start-session request keeps the token it was built with; every other request gets
        // the current session token.
        if (request.getMsg_id() != LMWifiApi.AMBA_START_SESSION) {
            request.setToken(this.token);
        }
        // After the stamp above, this is true only when the session has no token yet, so a token
        // is fetched before the first real request.
        if (request.getToken() == -1000 && request.getMsg_id() != LMWifiApi.AMBA_START_SESSION) {
            refreshToken(request);
        }
        writeInternal(request.toJson());
        String readInternal = readInternalComplete("");
        Log.d(TAG, "requestForResponse: " + readInternal);
        if (!TextUtils.isEmpty(readInternal)) {
            Response response = JSON.parseObject(readInternal, Response.class);
            // The retry's result replaces the reply and still passes through the msg_id loop
            // below.
            if (response.getRval() == -4) {
                refreshToken(request);
                response = requestForResponse(request);
            }

            // each notification that arrives before the reply is dispatched, and the read goes on;
            // an empty read becomes a blank Response
            while (response.getMsg_id() != request.getMsg_id()) {
                receiveNotification(response);
                readInternal = readInternalComplete("");
                Log.d(TAG, "requestForResponse: " + readInternal);
                if (!TextUtils.isEmpty(readInternal)) {
                    response = JSON.parseObject(readInternal, Response.class);
                } else {
                    return new Response();
                }
            }


            return response;
        } else {
            return new Response();
        }
    }

    /**
     * Reads until the accumulated text parses, recursing with the text so far; each extra read may
     * wait up to readTimeout. When the text does not parse but holds "}{", the part up to that
     * first brace is dispatched as a notification and the rest is returned. For the text
     * {"a":1}{"b":2}, indexOf gives 6, {"a":1} goes to foundOther and {"b":2} is returned.
     */
    private String readInternalComplete(String tempJson) throws IOException, TimeoutException {
        String readInternal = readInternal();
        readInternal = tempJson + readInternal;
        if (isCompleteJson(readInternal)) {
            Log.d(TAG, "readInternalComplete: isCompleteJson");
            return readInternal;
        } else {
            Log.d(TAG, "readInternalComplete: is not CompleteJson" + readInternal);
            if (readInternal.contains(MESSAGE_GAP)) {
                int gapIndex = readInternal.indexOf(MESSAGE_GAP);
                String other = readInternal.substring(0, gapIndex + 1);
                foundOther(other);
                readInternal = readInternal.substring(gapIndex + 1);
                return readInternal;
            } else {
                return readInternalComplete(readInternal);
            }
        }
    }

    /**
     * Parses the split-off message and hands it to NotifyAction on the main thread, so it reaches
     * the notification listeners.
     */
    private void foundOther(String other) {
        final Response otherResponse = JSON.parseObject(other, Response.class);
        Observable.just(otherResponse).observeOn(AndroidSchedulers.mainThread()).subscribe(new NotifyAction());
    }

    static final String MESSAGE_GAP = "}{";

    /**
     * Any parse exception counts as incomplete; each partial read therefore also prints a stack
     * trace.
     */
    private boolean isCompleteJson(String json) {
        try {
            JSON.parseObject(json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when no refresh request is set. An rval of -3 ends the session and throws
     * IOException, which fails the current request. Otherwise it stores the token from the reply
     * and writes it into the pending request.
     */
    private void refreshToken(Request request) throws IOException, TimeoutException {
        if (refreshTokenRequest != null) {
            Response response = requestForResponse(refreshTokenRequest);
            if (response != null && response.getRval() == -3) {
                onDisconnected();
                throw new IOException();
            }
            this.setToken(getToken(response));
            request.setToken(getToken());
        }
    }

    /**
     * A non-null param goes through Integer.parseInt, so non-numeric text throws
     * NumberFormatException to the caller; a null param keeps the current token.
     */
    private int getToken(Response response) {
        Object param = response.getParam();
        Log.d(TAG, "getToken: param" + param);
        if (param != null) {
            return Integer.parseInt(param.toString());
        } else {
            return this.token;
        }
    }

    @Override
    public String toString() {
        return "LMWifiApiConnection{" +
                "port=" + port +
                ", host='" + host + '\'' +
                "mac='" + mac + '\'' +
                '}';
    }

    private static void debugLog(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Writes the bytes in the platform default charset with no separator, so the receiver can only
     * frame messages by their braces.
     */
    private void writeInternal(String msg) throws IOException {
        Log.d(TAG, "writeInternal: " + msg);
        getOutputStream().write(msg.getBytes());
    }

    /**
     * Spins on available() without sleeping until bytes arrive, the timeout passes or the
     * connection drops. It takes whatever is waiting in one read, which may be part of a message
     * or several; after a drop it returns an empty string.
     */
    private String readInternal() throws IOException, TimeoutException {
        long startTime = System.currentTimeMillis();
        String result = "";
        while (isConnected()) {
            if (System.currentTimeMillis() - startTime > readTimeout) {
                Log.w(TAG, "readInternal: timeout");
                throw new TimeoutException("read timeout");
            }
            int available = getInputStream().available();
            if (available != 0) {
                byte[] buffer = new byte[available];
                getInputStream().read(buffer);
                result = new String(buffer);
                this.updateAliveTime();
                break;
            }
        }
        long endTime = System.currentTimeMillis();
        debugLog("readInternal use " + (endTime - startTime) + " ms\n");
        return result;
    }

    /**
     * Each main-thread tick every keepAliveInterval subscribes again to one cold observable that
     * runs KeepAliveOnSubscribe on the keep-alive scheduler; results go to KeepAliveAction on the
     * main thread.
     */
    private void startKeepAliveTask() {
        if (isKeepAlive || keepAliveScheduler == null) {
            return;
        }

        final Observable<Boolean> observable = Observable.create(new KeepAliveOnSubscribe()).subscribeOn(keepAliveScheduler);

        keepAliveSubscription = Observable.interval(keepAliveInterval, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).flatMap(new Func1<Long, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Long aLong) {
                return observable;
            }
        }).subscribeOn(keepAliveScheduler).observeOn(
                AndroidSchedulers.mainThread()).subscribe(new KeepAliveAction());
        isKeepAlive = true;
    }

    private void stopKeepAliveTask() {
        if (keepAliveSubscription != null) {
            keepAliveSubscription.unsubscribe();
            keepAliveSubscription = null;
        }
        isKeepAlive = false;
    }

    /**
     * Subscribes once at once, so listeners get a level without waiting a tick, and then once
     * every batteryInterval. After the level is nonzero, ticks only re-emit the cached value; the
     * keep-alive task refreshes it about once a minute.
     */
    private void startBatteryTask() {
        if (isBatteryTaskRunning || notificationScheduler == null) {
            return;
        }
        final Observable<Integer> observable = Observable.create(new BatteryOnSubscribe()).subscribeOn(notificationScheduler);
        observable.subscribeOn(notificationScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new BatterySubscriber());
        batterySubscription = Observable.interval(batteryInterval, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).flatMap(new Func1<Long, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Long aLong) {
                return observable;
            }
        }).subscribeOn(notificationScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new BatterySubscriber());
        isBatteryTaskRunning = true;
    }

    /**
     * Only the periodic subscription is tracked; the immediate one ends after a single emission.
     */
    private void stopBatteryTask() {
        if (batterySubscription != null) {
            batterySubscription.unsubscribe();
            batterySubscription = null;
        }
        isBatteryTaskRunning = false;
    }

    public void setRefreshTokenRequest(Request refreshTokenRequest) {
        this.refreshTokenRequest = refreshTokenRequest;
    }

    public void setOnConnecteRefuseListener(OnConnecteRefuseListener onConnecteRefuseListener) {
        this.onConnecteRefuseListener = onConnecteRefuseListener;
    }

    /**
     * Polls for incoming messages every notificationInterval. Returns early while already running
     * or after a disconnect has nulled the scheduler.
     */
    public synchronized void startReceiveNotification() {
        Log.d(TAG, "startReceiveNotification: ");
        if (isReceivingNotification || notificationScheduler == null) {
            Log.d(TAG, "startReceiveNotification: " + "isReceivingNotification");
            return;
        }
        final Observable<Response> observable = Observable.create(new NotifyOnSubscribe()).subscribeOn(notificationScheduler);

        notificationSubscription = Observable.interval(notificationInterval, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).flatMap(new Func1<Long, Observable<Response>>() {
            @Override
            public Observable<Response> call(Long aLong) {
                return observable;
            }
        }).subscribeOn(notificationScheduler).observeOn(
                AndroidSchedulers.mainThread()).subscribe(new NotifyAction());
        isReceivingNotification = true;
    }

    /**
     * Delivers a message met while waiting for a reply through the same main-thread path as polled
     * notifications.
     */
    private void receiveNotification(Response response) {
        Observable.just(response).observeOn(AndroidSchedulers.mainThread()).subscribe(new NotifyAction());
    }

    public void stopReceiveNotification() {
        Log.d(TAG, "stopReceiveNotification: ");
        if (notificationSubscription != null) {
            notificationSubscription.unsubscribe();
            notificationSubscription = null;
        }
        isReceivingNotification = false;
    }

    /**
     * The superclass onConnected is not called here; it runs only after the handshake below is
     * accepted.
     */
    @Override
    protected void onConnected() {
        // a connect after a disconnect or a failure runs on a new connection thread
        this.notificationScheduler = connectionScheduler;
        this.keepAliveScheduler = connectionScheduler;
        requestConnect();
    }

    /**
     * Lets the anonymous observer reach the superclass method; calling onConnected there would run
     * this override and start the handshake again.
     */
    private void superOnConnected() {
        super.onConnected();
    }

    /**
     * Handshake after the socket opens. The request goes to refreshTokenRequest. rval -3 means
     * refused and 0 means accepted. An I/O or timeout error fails the connection. Any other rval
     * or a null reply emits nothing, so neither branch runs.
     */
    private void requestConnect() {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // requestForResponse may itself send refreshTokenRequest first when no token
                    // is held yet, so the handshake can cost two round trips.
                    Response response = requestForResponse(refreshTokenRequest);
                    if (response == null) {
                        return;
                    }
                    if (response.getRval() == -3) {
                        subscriber.onNext(false);
                    } else if (response.getRval() == 0) {
                        subscriber.onNext(true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(connectionScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        onConnectedFailure();
                    }

                    @Override
                    public void onNext(Boolean accepted) {
                        // A refusal notifies the listener with the current device, which may be
                        // null if setDevice was never called.
                        if (!accepted) {
                            //如果失败，需要断开连接
                            if (onConnecteRefuseListener != null) {
                                onConnecteRefuseListener.onRefuse(device);
                            }
                            onConnectedFailure();
                        } else {
                            // The order matters: the superclass learns of the connection before
                            // the tasks that rely on the socket start, and notification polling
                            // starts last.
                            superOnConnected();
                            startKeepAliveTask();
                            startBatteryTask();
                            // Throws NullPointerException if setContext was not called first.
                            context.registerReceiver(networkChangedReceiver, new IntentFilter(
                                    ConnectivityManager.CONNECTIVITY_ACTION));
                            isReceiverRegistered = true;
                            startReceiveNotification();
                        }
                    }
                }
        );
    }

    /**
     * Reached from the connectivity receiver, the keep-alive task, refreshToken and the
     * superclass. Notification listeners are dropped and must register again after a reconnect;
     * battery listeners and batteryLevel are kept.
     */
    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        stopReceiveNotification();
        stopKeepAliveTask();
        stopBatteryTask();
        notificationListeners.clear();
        this.token = -1000;
        if (isReceiverRegistered) {
            this.context.unregisterReceiver(networkChangedReceiver);
            isReceiverRegistered = false;
        }
        // onConnected assigns the schedulers again when this instance connects again.
        notificationScheduler = null;
        keepAliveScheduler = null;
    }

    public void setToken(int token) {
        debugLog("setToken:" + token);
        this.token = token;
    }

    public int getToken() {
        return this.token;
    }

    /**
     * Registering the same listener twice has no effect.
     */
    public void registerNotificationListener(NotificationListener notificationListener) {
        if (!this.notificationListeners.contains(notificationListener)) {
            this.notificationListeners.add(notificationListener);
        }
    }

    public void unregisterNotificationListener(NotificationListener notificationListener) {
        this.notificationListeners.remove(notificationListener);
    }

    /**
     * A new listener is called at once on the caller's thread with the cached level, which is 0
     * before the first reading.
     */
    public void registerBatteryListener(BatteryListener batteryListener) {
        if (!this.batteryListeners.contains(batteryListener)) {
            this.batteryListeners.add(batteryListener);
            batteryListener.onBatteryChanged(batteryLevel);
        }
    }

    public void unregisterBatteryListener(BatteryListener batteryListener) {
        this.batteryListeners.remove(batteryListener);
    }

    /**
     * Runs on the main thread via NotifyAction, so listeners may touch the UI.
     */
    protected void onNotify(Response response) {
        Log.d(TAG, "onNotify: " + response);
        for (NotificationListener notificationListener : notificationListeners) {
            notificationListener.onNotify(response);
        }
    }


    public String getPreviewUrl() {
        return "rtsp://" + getHost() + "/live";
    }

    public String getBroadcastIp() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            DhcpInfo dhcp = wifi.getDhcpInfo();
            WifiInfo info = wifi.getConnectionInfo();
            int broadcast = (info.getIpAddress() & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];

            for (int k = 0; k < 4; ++k) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }

            String s = getBroadcastIp(quads);
            Log.d(TAG, "getBroadcastIp: " + s);
            return s;

        }
        return null;
    }

    /**
     * Masks each byte with 0xFF so values above 127 print as 128-255 instead of going negative.
     */
    private String getBroadcastIp(byte[] ipAddress) {
        if (ipAddress.length == 4) {
            return (ipAddress[0] & 0xFF) + "." + (ipAddress[1] & 0xFF) + "." + (ipAddress[2] & 0xFF) + "." +
                    ((ipAddress[3] & 0xFF));
        } else {
            return null;
        }
    }

    /**
     * Runs on each keep-alive tick. Under aliveCheckTime (5 s) of silence it completes silently;
     * over aliveTimeout (10 s) it emits false, which disconnects. Between these it emits true and
     * then sends either the battery request (when over 60 s since the last) or the heartbeat "1".
     * For example, 7 s of silence with battery read 20 s ago writes "1", and a non-empty reply
     * resets the silence clock.
     */
    private class KeepAliveOnSubscribe implements Observable.OnSubscribe<Boolean> {

        @Override
        public void call(Subscriber<? super Boolean> subscriber) {
            if (lastAliveTime == 0) {
                lastAliveTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - lastAliveTime < aliveCheckTime) {
                subscriber.onCompleted();
                return;
            }
            if (System.currentTimeMillis() - lastAliveTime > aliveTimeout) {
                subscriber.onNext(false);
            } else {
                subscriber.onNext(true);
                // batteryLevel is set here without notifying listeners; the battery task's next
                // tick re-emits it. If the parse throws, the timestamp is not updated, so the
                // request is tried again next tick.
                if (batteryRequest != null && System.currentTimeMillis() - batteryRequestLastTime > 60 * 1000) {
                    try {
                        Response response = requestForResponse(batteryRequest);
                        if (response != null) {
                            batteryLevel = Integer.parseInt(response.getParam());
                        }
                        batteryRequestLastTime = System.currentTimeMillis();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (TimeoutException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (System.currentTimeMillis() - lastAliveTime > aliveCheckTime) {
                    try {
                        writeInternal("1");
                        String readInternalComplete = readInternalComplete("");
                        if (!TextUtils.isEmpty(readInternalComplete)) {
                            updateAliveTime();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            }
            subscriber.onCompleted();
        }

    }

    /**
     * Asks the device only while the level is still 0; otherwise it just emits the cached level.
     * Errors are logged and the old level is emitted.
     */
    private class BatteryOnSubscribe implements Observable.OnSubscribe<Integer> {

        @Override
        public void call(Subscriber<? super Integer> subscriber) {
            if (batteryLevel == 0 && batteryRequest != null) {
                try {
                    Response response = requestForResponse(batteryRequest);
                    if (response != null) {
                        batteryLevel = Integer.parseInt(response.getParam());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            subscriber.onNext(batteryLevel);
            subscriber.onCompleted();
        }
    }

    /**
     * A false tick or any error in the stream ends the session.
     */
    private class KeepAliveAction extends Subscriber<Boolean> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            Log.w(TAG, "KeepAliveAction onError: ", e);
            onDisconnected();
        }

        @Override
        public void onNext(Boolean alive) {
            Log.d(TAG, "KeepAliveAction onNext: " + alive);
            if (!alive) {
                onDisconnected();
            }
        }
    }


    /**
     * Runs one caller request under the socket lock. When requestLock fails it errors with "socket
     * is locked" at once and does not retry. The finally block releases the lock and records the
     * end time even on failure, so the spacing also applies after errors.
     */
    private class RequestOnSubscribe implements Observable.OnSubscribe<Response> {

        private Request request;

        public RequestOnSubscribe(Request request) {
            this.request = request;
        }

        @Override
        public void call(Subscriber<? super Response> subscriber) {
            if (requestLock()) {
                try {
                    long currentTimeMillis = System.currentTimeMillis();
                    long duration = currentTimeMillis - lastResponseTime;
                    if (duration < requestInterval) {
                        Thread.sleep(requestInterval - duration);
                    }
                    Log.d(TAG, "RequestOnSubscribe.call: request=" + request);
                    Response response = requestForResponse(request);
                    Log.d(TAG, "RequestOnSubscribe.call: response=" + response);
                    subscriber.onNext(response);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    if (getLock() != null)
                        getLock().unlock();
                    lastResponseTime = System.currentTimeMillis();
                }
            } else {
                subscriber.onError(new Exception("socket is locked"));
            }
        }
    }

    /**
     * Tolerates a null listener, only logging each callback it cannot deliver.
     */
    private class ResponseSubscriber extends Subscriber<Response> {
        private ResponseListener responseListener;

        public ResponseSubscriber(ResponseListener responseListener) {
            this.responseListener = responseListener;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            if (responseListener != null) responseListener.onError(e);
            else {
                Log.w(TAG, "onError: reponseListener == null");
            }
        }

        @Override
        public void onNext(Response response) {
            Log.d(TAG, "onNext: " + response);
            if (responseListener != null) responseListener.onResponse(response);
            else {
                Log.w(TAG, "onNext: reponseListener == null");
            }
        }

        @Override
        public void onStart() {
            if (responseListener != null) responseListener.onStarted();
            else {
                Log.w(TAG, "onStart: reponseListener == null");
            }
        }
    }

    /**
     * Polled every notificationInterval. Reading happens only when bytes are already waiting, so an
     * idle tick completes without emitting and without blocking on readTimeout.
     */
    private class NotifyOnSubscribe implements Observable.OnSubscribe<Response> {

        @Override
        public void call(Subscriber<? super Response> subscriber) {
            if (requestLock()) {
                try {
                    InputStream inputStream = getInputStream();
                    int available = inputStream.available();
                    if (available != 0) {
                        updateAliveTime();
                        try {
                            String s = readInternalComplete("");
                            Log.d(TAG, "NotifyOnSubscribe: " + s);
                            Response response = JSON.parseObject(s, Response.class);
                            // A disconnect notification is answered before it is passed to
                            // listeners.
                            checkNotification(response);
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        } catch (Throwable throwable) {
                            subscriber.onError(throwable);
                        }
                    } else {
                        subscriber.onCompleted();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    subscriber.onError(throwable);
                } finally {
                    if (getLock() != null)
                        getLock().unlock();
                }
            } else {
                subscriber.onError(new Exception("socket is locked"));
            }
        }
    }

    /**
     * Answers LM_DISCONNECT_NOTIFICATION with rval 0 and the current token; the message is still
     * forwarded to listeners afterwards.
     */
    private void checkNotification(Response response) {
        if (response != null && response.getMsg_id() == LMWifiApi.LM_DISCONNECT_NOTIFICATION) {
            refuseDisconnect();
        }
    }

    /**
     * The reply is built by string concatenation; a write error is only logged.
     */
    private void refuseDisconnect() {
        try {
            writeInternal("{\"rval\": 0, \"msg_id\":" + LMWifiApi.LM_DISCONNECT_NOTIFICATION + " ,\"token\": " + token + "}");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Short-circuits: when not connected no lock is tried, so callers reaching their finally block
     * only own a lock when it was actually taken.
     */
    private boolean requestLock() {
        return isConnected() && (getLock() == null || getLock().lock());
    }

    /**
     * Receives polled notifications, messages split off a glued read and messages met while
     * waiting for a reply.
     */
    private class NotifyAction extends Subscriber<Response> {

        @Override
        public void onCompleted() {

        }

        /**
         * An error (a locked socket, a message that does not parse) ends the polling stream, so
         * polling starts again.
         */
        @Override
        public void onError(Throwable e) {
            stopReceiveNotification();
            startReceiveNotification();
        }

        @Override
        public void onNext(Response response) {
            onNotify(response);
        }
    }

    /**
     * onResponse and onError run on the main thread; onStarted runs on the thread that called
     * request.
     */
    public interface ResponseListener {
        void onStarted();

        void onResponse(Response response);

        void onError(Throwable e);
    }

    /**
     * Called on the main thread with each unsolicited message.
     */
    public interface NotificationListener {
        void onNotify(Response response);
    }

    /**
     * Called with the cached level on each battery tick, whether or not it changed.
     */
    public interface BatteryListener {
        void onBatteryChanged(int batteryLevel);
    }

    /**
     * Called on the main thread when the handshake reply has rval -3.
     */
    public interface OnConnecteRefuseListener {
        void onRefuse(LMDevice device);

    }


    /**
     * Errors are ignored. Every emission stores the level and calls all battery listeners, even
     * when the level is unchanged.
     */
    private class BatterySubscriber extends Subscriber<Integer> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(Integer level) {
            batteryLevel = level;
            for (BatteryListener batteryListener : batteryListeners) {
                batteryListener.onBatteryChanged(batteryLevel);
            }
        }
    }
}
