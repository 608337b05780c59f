/*
 * Finds cameras on the current Wi-Fi subnet by sending one UDP broadcast and parsing the replies
 * into LMDevice objects. startScan repeats that scan every second until stopScan, while scanOnce
 * runs it a single time, and both hand each batch of devices to the Listener on the Android main
 * thread. Each parsed device also refreshes the alive time of its connection if that connection is
 * open. With autoConnect on, a device gets an API connection through LivemanWifiManager unless it
 * is already connected or connecting, or is listed as having refused. With autoConnect off, the
 * device is announced in an ACTION_FOUND_DEVICE intent instead.
 */
package com.ralreren.geneliveman.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralreren.geneliveman.wifi.bean.LMDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LMLANScanner {

    private static final String TAG = "LMLANScanner";
    /**
     * Action of the intent sent for each parsed device when autoConnect is off; the device rides
     * in the extra named "device".
     */
    public static final String ACTION_FOUND_DEVICE = "com.ralreren.geneliveman.wifi.ACTION_FOUND_DEVICE";
    private Listener listener;
    private Context context;
    /**
     * On by default, so scanned devices are connected rather than announced.
     */
    private boolean autoConnect = true;
    private Subscription scanSubscription;
    /**
     * Guards startScan so that a second call while polling does not create another subscription.
     */
    private boolean isStart;
    /**
     * Devices whose connection reported a refusal; connectWifi skips them. The list is filled from
     * the refusal callback and read during scans, and it is emptied only by stopScan.
     */
    private List<LMDevice> refuseDevices = Collections.synchronizedList(new ArrayList<LMDevice>());


    public LMLANScanner(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void startScan() {
        if (isStart) {
            return;
        }

        // Each subscription to this observable runs one full scan and emits at most one list.
        final Observable<List<LMDevice>> observable = Observable.create(new Observable.OnSubscribe<List<LMDevice>>() {
            @Override
            public void call(Subscriber<? super List<LMDevice>> subscriber) {
                scanLMInLAN(subscriber);
            }
        });
        // Every tick of the one-second interval subscribes to the scan again, and flatMap does not
        // wait for the previous scan, so a scan that takes longer than a second overlaps the next.
        // Ticks come from RxJava's computation scheduler, so scanning stays off the main thread;
        // observeOn moves the results back for the listener.
        scanSubscription = Observable.interval(1, TimeUnit.SECONDS).flatMap(new Func1<Long, Observable<List<LMDevice>>>() {
            @Override
            public Observable<List<LMDevice>> call(Long aLong) {
                return observable;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<List<LMDevice>>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted: ");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError: ");
                    }

                    @Override
                    public void onNext(List<LMDevice> devices) {
                        // The listener is checked on every batch because setListener can replace
                        // it or set it to null while polling runs.
                        if (listener != null) {
                            listener.onScanned(devices);
                        }
                    }
                });
        isStart = true;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs a single scan with no repeat. It ignores isStart and scanSubscription, so it can run
     * alongside polling, and its errors are dropped.
     */
    public void scanOnce() {
        Observable.create(new Observable.OnSubscribe<List<LMDevice>>() {
            @Override
            public void call(Subscriber<? super List<LMDevice>> subscriber) {
                scanLMInLAN(subscriber);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<List<LMDevice>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<LMDevice> devices) {
                        if (listener != null) {
                            listener.onScanned(devices);
                        }
                    }
                });
    }

    /**
     * Clearing refuseDevices lets devices that refused earlier be tried again after the next
     * startScan.
     */
    public void stopScan() {
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
            scanSubscription = null;
        }
        refuseDevices.clear();
        isStart = false;
    }

    /**
     * Sends one discovery packet and collects replies for up to a second, then emits the devices
     * found. Nothing is emitted when there is no broadcast address, for example when Wi-Fi is
     * disabled.
     */
    public void scanLMInLAN(Subscriber<? super List<LMDevice>> subscriber) {
        String broadcastIp = getBroadcastIp();
        if (broadcastIp != null) {
            Log.i(TAG, "scanLMInLAN: broadcastIp--->" + broadcastIp);
            DatagramSocket datagramSocket = null;
            List<LMDevice> devices = new ArrayList<>();
            try {
                datagramSocket = new DatagramSocket();
                datagramSocket.setBroadcast(true);
                // Each receive waits at most 200 ms, and 200 ms with no reply throws a timeout,
                // which is the usual way the loop ends.
                datagramSocket.setSoTimeout(200);
                byte[] data = "hello liveman".getBytes();
                InetAddress address = InetAddress.getByName(broadcastIp);
                // The discovery text goes to UDP port 17890 on the subnet broadcast address, so
                // any device on the subnet can answer.
                DatagramPacket packet = new DatagramPacket(data, 0, data.length, address, 17890);
                datagramSocket.send(packet);
                // A reply longer than 1024 bytes is cut down to fit this buffer.
                byte[] buf = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
                long receiveStart = System.currentTimeMillis();
                // collect replies until one second has passed or a receive times out
                while (System.currentTimeMillis() - receiveStart < 1000) {
                    datagramSocket.receive(receivePacket);
                    // Only the received length is decoded, because the same buffer is reused for
                    // every reply.
                    String recMsg = new String(receivePacket.getData(), 0, receivePacket.getLength());
                    Log.i(TAG, "scanLMInLAN: receivePacket--->" + recMsg);

                    // A null from parseUdpMsg means the reply is dropped and not counted as a
                    // device.
                    LMDevice lmDevice = LMDevice.parseUdpMsg(recMsg);
                    if (lmDevice != null) {
                        Log.d(TAG, "scanLMInLAN: lmDevice--->" + lmDevice);
                        updateConnectionAliveTime(lmDevice);
                        sendBroadcast(lmDevice);
                        devices.add(lmDevice);
                    }
                }
            } catch (Exception e) {
                // This return still runs the finally block, so devices found before the timeout
                // are emitted. Example: two replies followed by 200 ms of silence lead to a
                // timeout here and a list of two devices.
                return;
            } finally {
                // This runs on every path once a broadcast address exists, including a failure to
                // open the socket. Each such scan therefore emits exactly one list, which may be
                // empty.
                subscriber.onNext(devices);
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            }
        }
    }

    /**
     * A reply from a camera that is connected counts as a sign of life for that connection.
     */
    private void updateConnectionAliveTime(LMDevice lmDevice) {
        LMWifiApiConnection connection = LivemanWifiManager.getInstance().getApiConnection(lmDevice.getIp(), lmDevice.getMac());
        if (connection != null && connection.isConnected()) {
            connection.updateAliveTime();
        }
    }


    /**
     * Returns null when Wi-Fi is off; otherwise returns the subnet broadcast address in dotted
     * form.
     */
    public String getBroadcastIp() {
        String ip = null;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (manager.isWifiEnabled()) {
            DhcpInfo dhcpInfo = manager.getDhcpInfo();
            WifiInfo wifiInfo = manager.getConnectionInfo();
            int maskaddress = dhcpInfo.netmask;
            int ipaddress = wifiInfo.getIpAddress();
            int broadcast = (ipaddress & maskaddress) | ~maskaddress;
            byte[] quads = new byte[4];
            // Android gives these int addresses with the first octet in the lowest byte, so shifts
            // of 0, 8, 16 and 24 bits yield the octets in dotted order.
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }
            ip = getBroadcastIp(quads);
            Log.d(TAG, "getBroadcastIp: " + ip);
        }
        return ip;
    }

    private String getBroadcastIp(int broadcast) {
        return (broadcast & 0xFF) + "." +
                ((broadcast >> 8) & 0xFF) + "." +
                ((broadcast >> 16) & 0xFF) + "." + 255;
    }

    private String getBroadcastIp(byte[] quads) {
        String ip = null;
        if (quads.length == 4) {
            // Masking with 0xFF turns each signed byte into 0–255; without it, an octet of 192
            // would print as -64.
            ip = (quads[0] & 0xFF) + "." +
                    (quads[1] & 0xFF) + "." +
                    (quads[2] & 0xFF) + "." +
                    (quads[3] & 0xFF);
        }
        return ip;
    }

    private void sendBroadcast(LMDevice device) {
        if (device != null) {
            if (autoConnect) {
                // A device without both a MAC and an IP is neither connected nor announced, since
                // both are needed to look up or open its connection.
                if (device.getMac() == null || device.getIp() == null) {
                    return;
                }
                boolean wifiConnected = LivemanWifiManager.getInstance().isConnected(device.getMac());
                boolean wifiConnecting = LivemanWifiManager.getInstance().isConnecting(device.getMac());
                Log.d(TAG, "wifiConnected= " + wifiConnected + " wifiConnecting=" + wifiConnecting);

                // Stops a new connection attempt on every scan while a connection is open or still
                // in progress.
                if (!wifiConnected && !wifiConnecting) {
                    connectWifi(device);
                }

            } else {
                // Sent with Context.sendBroadcast to any receiver registered for
                // ACTION_FOUND_DEVICE.
                Intent intent = new Intent(ACTION_FOUND_DEVICE);
                intent.putExtra("device", device);
                context.sendBroadcast(intent);
            }
        }
    }

    private void connectWifi(LMDevice device) {
        // refuseDevices.contains relies on LMDevice.equals, so a refused device is skipped on
        // every later scan until stopScan.
        if (!TextUtils.isEmpty(device.getIp()) && !refuseDevices.contains(device)){
            final LMWifiApiConnection wifiApiConnection = LivemanWifiManager.getInstance().connectApiServer(device.getIp(), device.getMac());
            // When connectApiServer returns null there is no connection to configure.
            if (wifiApiConnection == null) {
                return;
            }
            wifiApiConnection.setOnConnecteRefuseListener(new LMWifiApiConnection.OnConnecteRefuseListener() {
                @Override
                public void onRefuse(LMDevice client) {
                    // The contains check keeps the same client from being added twice.
                    if (!refuseDevices.contains(client)) {
                        refuseDevices.add(client);
                    }
                }
            });
            wifiApiConnection.setDevice(device);
        }
    }

    /**
     * Receives each scan's device list on the main thread; the list is empty when nothing
     * answered.
     */
    public interface Listener {
        void onScanned(List<LMDevice> devices);
    }
}
