package camera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Wi-Fi action cameras, a device that is not rebuilt here. One process plays one
 * camera on each loopback address it is given: UDP discovery on 127.0.0.1:17890, the JSON command
 * port 7878 and the file port 8787 of each address, as the library uses them (shared/jobs.md).
 * Each camera keeps its own session, settings (from settings.json), Wi-Fi settings and media files.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=camera.StandInCamera -Dexec.args="127.0.0.1 127.0.0.2"
 */
public class StandInCamera {

    public static final String MEDIA = "/tmp/fuse_d/DCIM/100MEDIA/";
    public static final String WIFI_CONF = "/tmp/fuse_d/MISC/wifi.conf";
    private static final int NOTIFICATION = 7, DISCONNECT_NOTIFICATION = 1793;

    private final List<Camera> cameras = new ArrayList<>();
    private final List<AutoCloseable> sockets = new ArrayList<>();
    private final ScheduledExecutorService notifier = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        StandInCamera standIn = start(args.length == 0 ? new String[]{"127.0.0.1"} : args);
        for (Camera camera : standIn.cameras) {
            System.out.println("camera " + camera.host + " mac " + camera.mac + " ports 7878 8787, scan on udp 127.0.0.1:17890");
        }
        Thread.currentThread().join();
    }

    public static StandInCamera start(String... hosts) throws IOException {
        StandInCamera standIn = new StandInCamera();
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress("127.0.0.1", 17890));
        standIn.sockets.add(udp);
        standIn.loop(() -> standIn.answerScan(udp));
        for (int i = 0; i < hosts.length; i++) {
            Camera camera = standIn.new Camera(hosts[i], String.format("02:00:00:00:00:%02x", i + 1));
            standIn.cameras.add(camera);
            ServerSocket api = standIn.listen(hosts[i], 7878);
            ServerSocket files = standIn.listen(hosts[i], 8787);
            standIn.loop(() -> {
                Socket client = api.accept();
                daemon(() -> camera.serve(client));
            });
            standIn.loop(() -> {
                Socket client = files.accept();
                daemon(() -> camera.transfer(client));
            });
        }
        return standIn;
    }

    public Camera camera(String host) {
        for (Camera camera : cameras) {
            if (camera.host.equals(host)) {
                return camera;
            }
        }
        return null;
    }

    public void stop() {
        for (AutoCloseable socket : sockets) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        for (Camera camera : cameras) {
            camera.closeClients();
        }
        notifier.shutdownNow();
    }

    private ServerSocket listen(String host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        sockets.add(server);
        return server;
    }

    private interface Step {
        void run() throws IOException;
    }

    /** Runs step again and again on its own thread until its socket is closed. */
    private void loop(Step step) {
        daemon(() -> {
            try {
                while (true) {
                    step.run();
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void answerScan(DatagramSocket udp) throws IOException {
        byte[] buf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        udp.receive(packet);
        if (!"hello liveman".equals(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8))) {
            return;
        }
        for (Camera camera : cameras) {
            byte[] reply = new JSONObject().fluentPut("ip", camera.host).fluentPut("mac", camera.mac)
                    .toJSONString().getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** One camera: its session, settings, Wi-Fi settings, files and pending transfer. */
    public class Camera {
        public final String host;
        public final String mac;
        private final Map<String, String> settings = new LinkedHashMap<>();
        private final Map<String, JSONArray> options = new LinkedHashMap<>();
        private final Map<String, String> wifi = new LinkedHashMap<>();
        /** Camera path to content; the media folder's files also have a time in fileTimes. */
        private final Map<String, byte[]> files = new LinkedHashMap<>();
        private final Map<String, String> fileTimes = new LinkedHashMap<>();
        private final List<Socket> clients = new ArrayList<>();
        private Socket holder;
        private int token;
        private int fileNumber;
        private long recordStart;
        private int batteryLevel = 85;
        private volatile boolean silent;
        private int disconnectAnswers;
        private JSONObject pendingPut;
        private String pendingGet;
        private Socket transferClient;

        Camera(String host, String mac) {
            this.host = host;
            this.mac = mac;
            try (InputStream in = StandInCamera.class.getResourceAsStream("settings.json")) {
                JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (String name : data.keySet()) {
                    settings.put(name, data.getJSONObject(name).getString("value"));
                    options.put(name, data.getJSONObject(name).getJSONArray("options"));
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            wifi.put("WIFI_MODE", "ap");
            wifi.put("SSID", "CAMERA_" + mac.substring(mac.length() - 2));
            wifi.put("PASSWORD", "1234567890");
            files.put(WIFI_CONF, wifiConf());
        }

        /** A silent camera reads what it is sent and answers nothing on its command port. */
        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        public synchronized int getDisconnectAnswers() {
            return disconnectAnswers;
        }

        public synchronized byte[] getFile(String path) {
            return files.get(path);
        }

        public synchronized String getWifi(String key) {
            return wifi.get(key);
        }

        private byte[] wifiConf() {
            StringBuilder conf = new StringBuilder();
            for (Map.Entry<String, String> entry : wifi.entrySet()) {
                conf.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            return conf.toString().getBytes(StandardCharsets.UTF_8);
        }

        synchronized void closeClients() {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** Reads the client's messages: JSON objects back to back, or the heartbeat "1". */
        void serve(Socket client) {
            synchronized (this) {
                clients.add(client);
            }
            try {
                InputStream in = client.getInputStream();
                StringBuilder message = new StringBuilder();
                int depth = 0;
                boolean inString = false, escaped = false;
                int c;
                while ((c = in.read()) != -1) {
                    if (depth == 0) {
                        if (c == '1') {
                            answer(client, null);
                        } else if (c == '{') {
                            depth = 1;
                            message.setLength(0);
                            message.append('{');
                        }
                        continue;
                    }
                    message.append((char) c);
                    if (escaped) {
                        escaped = false;
                    } else if (inString) {
                        escaped = c == '\\';
                        inString = c != '"';
                    } else if (c == '"') {
                        inString = true;
                    } else if (c == '{' || c == '[') {
                        depth++;
                    } else if ((c == '}' || c == ']') && --depth == 0) {
                        answer(client, JSON.parseObject(new String(message.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
                    }
                }
            } catch (IOException closed) {
                // the client went away
            } finally {
                synchronized (this) {
                    clients.remove(client);
                    if (holder == client) {
                        holder = null;
                    }
                }
            }
        }

        private void answer(Socket client, JSONObject request) throws IOException {
            if (silent) {
                return;
            }
            JSONObject reply;
            synchronized (this) {
                reply = request == null ? new JSONObject().fluentPut("rval", 0).fluentPut("msg_id", 0) : handle(client, request);
            }
            if (reply != null) {
                send(client, reply);
            }
        }

        private void send(Socket client, JSONObject message) throws IOException {
            synchronized (client) {
                OutputStream out = client.getOutputStream();
                out.write(message.toJSONString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }

        /** Sent a moment after the reply, as a camera does once the work is done. */
        private void notifyLater(Socket client, String type, String param) {
            JSONObject notification = new JSONObject().fluentPut("msg_id", NOTIFICATION).fluentPut("type", type);
            if (param != null) {
                notification.put("param", param);
            }
            notifier.schedule(() -> {
                try {
                    send(client, notification);
                } catch (IOException ignored) {
                    // the client went away
                }
            }, 100, TimeUnit.MILLISECONDS);
        }

        private JSONObject handle(Socket client, JSONObject request) {
            int msgId = request.getIntValue("msg_id");
            String type = request.getString("type");
            String param = request.getString("param");
            JSONObject reply = new JSONObject().fluentPut("rval", 0).fluentPut("msg_id", msgId);
            if (msgId == DISCONNECT_NOTIFICATION) {
                disconnectAnswers++;
                return null;
            }
            if (msgId == 257) {
                if (holder != null && holder != client && !holder.isClosed()) {
                    JSONObject notification = new JSONObject().fluentPut("msg_id", DISCONNECT_NOTIFICATION).fluentPut("rval", 0);
                    Socket current = holder;
                    notifier.execute(() -> {
                        try {
                            send(current, notification);
                        } catch (IOException ignored) {
                            // the holder went away
                        }
                    });
                    return reply.fluentPut("rval", -3);
                }
                holder = client;
                token = token + 1 + (int) (Math.random() * 1000);
                return reply.fluentPut("param", token);
            }
            if (client != holder || request.getIntValue("token") != token) {
                return reply.fluentPut("rval", -4);
            }
            switch (msgId) {
                case 258:
                    holder = null;
                    return reply;
                case 1:
                    return settings.containsKey(type) ? reply.fluentPut("type", type).fluentPut("param", settings.get(type)) : reply.fluentPut("rval", -1);
                case 2:
                    if (!options.containsKey(type) || !options.get(type).contains(param)) {
                        return reply.fluentPut("rval", -1);
                    }
                    settings.put(type, param);
                    return reply.fluentPut("type", type);
                case 3:
                    JSONArray all = new JSONArray();
                    for (Map.Entry<String, String> entry : settings.entrySet()) {
                        all.add(new JSONObject().fluentPut(entry.getKey(), entry.getValue()));
                    }
                    return reply.fluentPut("param", all);
                case 9:
                    return options.containsKey(type) ? reply.fluentPut("type", type).fluentPut("param", options.get(type)) : reply.fluentPut("rval", -1);
                case 13:
                    return reply.fluentPut("param", String.valueOf(batteryLevel));
                case 259:
                    notifyLater(client, "vf_start", null);
                    return reply;
                case 260:
                    return reply;
                case 769:
                    String photo = store("jpg", ("photo " + fileNumber).getBytes(StandardCharsets.UTF_8));
                    notifyLater(client, "photo_taken", photo);
                    return reply;
                case 513:
                    recordStart = System.currentTimeMillis();
                    notifyLater(client, "start_video_record", null);
                    return reply;
                case 514:
                    if (recordStart == 0) {
                        return reply.fluentPut("rval", -1);
                    }
                    recordStart = 0;
                    String video = store("mp4", ("video " + fileNumber).getBytes(StandardCharsets.UTF_8));
                    String cover = video.replace(".mp4", "_thm.jpg");
                    files.put(cover, ("cover " + fileNumber).getBytes(StandardCharsets.UTF_8));
                    fileTimes.put(cover, fileTimes.get(video));
                    notifyLater(client, "video_record_complete", video);
                    return reply;
                case 515:
                    return reply.fluentPut("param", String.valueOf(recordStart == 0 ? 0 : (System.currentTimeMillis() - recordStart) / 1000));
                case 1282:
                    JSONArray listing = new JSONArray();
                    for (Map.Entry<String, String> entry : fileTimes.entrySet()) {
                        listing.add(new JSONObject().fluentPut(entry.getKey().substring(MEDIA.length()), entry.getValue()));
                    }
                    return reply.fluentPut("param", listing);
                case 1841:
                case 2057:
                case 2058:
                    if (param == null || (msgId == 1841 && !param.equals("ap") && !param.equals("sta"))) {
                        return reply.fluentPut("rval", -1);
                    }
                    wifi.put(msgId == 1841 ? "WIFI_MODE" : msgId == 2057 ? "SSID" : "PASSWORD", param);
                    files.put(WIFI_CONF, wifiConf());
                    return reply;
                case 1842:
                    return reply;
                case 1285:
                    if (!files.containsKey(param)) {
                        return reply.fluentPut("rval", -1);
                    }
                    pendingGet = param;
                    pendingPut = null;
                    return reply.fluentPut("param", String.valueOf(files.get(param).length));
                case 1286:
                    if (param == null || request.getLong("size") == null || request.getString("md5sum") == null) {
                        return reply.fluentPut("rval", -1);
                    }
                    pendingPut = request;
                    pendingGet = null;
                    transferClient = client;
                    return reply;
                default:
                    return reply.fluentPut("rval", -1);
            }
        }

        /** Adds a new file to the media folder, timed now, and gives its camera path. */
        private String store(String extension, byte[] content) {
            fileNumber++;
            String path = MEDIA + String.format("LM%04d.%s", fileNumber, extension);
            files.put(path, content);
            fileTimes.put(path, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return path;
        }

        /** One connection to port 8787 moves the file of the last AMBA_PUT_FILE or AMBA_GET_FILE. */
        void transfer(Socket socket) {
            try (Socket client = socket) {
                JSONObject put;
                String get;
                synchronized (this) {
                    put = pendingPut;
                    get = pendingGet;
                    pendingPut = null;
                    pendingGet = null;
                }
                if (get != null) {
                    client.getOutputStream().write(getFile(get));
                    client.getOutputStream().flush();
                } else if (put != null) {
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    client.getInputStream().transferTo(received);
                    byte[] data = received.toByteArray();
                    boolean same = data.length == put.getLongValue("size") && md5(data).equals(put.getString("md5sum"));
                    synchronized (this) {
                        if (same) {
                            String path = put.getString("param");
                            files.put(path, data);
                            if (path.equals(WIFI_CONF)) {
                                readWifiConf(data);
                            }
                        }
                    }
                    notifyLater(transferClient, same ? "put_file_complete" : "put_file_fail", put.getString("param"));
                }
            } catch (IOException closed) {
                // the client went away
            }
        }

        private void readWifiConf(byte[] conf) {
            for (String line : new String(conf, StandardCharsets.UTF_8).split("\n")) {
                int equals = line.indexOf('=');
                if (equals > 0 && wifi.containsKey(line.substring(0, equals))) {
                    wifi.put(line.substring(0, equals), line.substring(equals + 1).trim());
                }
            }
        }
    }
}
