/*
 * Builds protocol requests for a camera and sends them over a single LMWifiApiConnection. Each
 * command method wraps a message id, plus a type or parameter string where needed, in a Request or
 * FileRequest. It passes that request with the caller's ResponseListener to connection.request,
 * and the methods that return a Cancelable hand back what the connection returned. getAllSettings
 * alone wraps the listener, so that a successful reply is stored in LivemanWifiManager before the
 * caller sees it. The class also builds RTSP and HTTP URLs from the connection's host and holds
 * the message ids, notification names, camera paths and setting names the requests use.
 */
package com.ralreren.geneliveman.wifi;

import com.ralreren.geneliveman.wifi.bean.FileRequest;
import com.ralreren.geneliveman.wifi.bean.Request;
import com.ralreren.geneliveman.wifi.bean.Response;

public class LMWifiApi {

    private static final String TAG = "LMWifiApi";

    /**
     * Message ids sent as a request's id. Apart from 1–16, they sit in blocks that start at 257,
     * 513, 769, 1025, 1281, 1537, 1793 and 2049, each 256 above the previous one.
     */
    public static int AMBA_GET_SETTING = 1;
    public static int AMBA_SET_SETTING = 2;
    public static int AMBA_GET_ALL_CURRENT_SETTINGS = 3;
    public static int AMBA_FORMAT = 4;
    public static int AMBA_GET_SPACE = 5;
    public static int AMBA_GET_NUMB_FILES = 6;
    public static int AMBA_NOTIFICATION = 7;
    public static int AMBA_BURNIN_FW = 8;
    public static int AMBA_GET_SINGLE_SETTING_OPTIONS = 9;
    public static int AMBA_PUT_GPS_INFO = 10;
    public static int AMBA_GET_DEVICEINFO = 11;
    public static int AMBA_GET_BATTERY_LEVEL = 13;

    public static int AMBA_DIGITAL_ZOOM = 14;
    public static int AMBA_DIGITAL_ZOOM_INFO = 15;
    public static int AMBA_CHANGE_BITRATE = 16;

    public static int AMBA_START_SESSION = 257;
    public static int AMBA_STOP_SESSION = 258;
    public static int AMBA_RESETVF = 259;
    public static int AMBA_STOP_VF = 260;

    /**
     * Only the record and photo ids are final, so only these can be used as constant switch case
     * labels.
     */
    public static final int AMBA_RECORD_START = 513;
    public static final int AMBA_RECORD_STOP = 514;
    public static int AMBA_GET_RECORD_TIME = 515;
    public static int AMBA_FORCE_SPLIT = 516;

    public static final int AMBA_TAKE_PHOTO = 769;
    public static final int AMBA_CONTINUE_CAPTURE_STOP = 770;

    public static int AMBA_GET_THUMB = 1025;
    public static int AMBA_GET_MEDIAINFO = 1026;
    public static int AMBA_SET_MEDIA_ATTRIBUTE = 1027;

    public static int AMBA_DEL_FILE = 1281;
    public static int AMBA_LS = 1282;
    public static int AMBA_CD = 1283;
    public static int AMBA_PWD = 1284;
    public static int AMBA_GET_FILE = 1285;
    public static int AMBA_PUT_FILE = 1286;
    public static int AMBA_CANCEL_GET_FILE = 1287;

    public static int AMBA_WIFI_RESTART = 1537;

    public static int LM_DISCONNECT_NOTIFICATION = 1793;
    public static int LM_SET_RTMP_ADDR = 1805;
    public static int LM_RTMP_START = 2049;
    public static int LM_RTMP_STOP = 2050;
    public static int AEE_STOP_LAPSEPHOTO = 2063; //stop time lapse mode

    /**
     * The mode, SSID, password and restart requests further down send these four ids.
     */
    public static int WIFI_MODE = 1841;
    public static int WIFI_SSID = 2057;
    public static int WIFI_PASSWORD = 2058;
    public static int WIFI_RESTART = 1842;

    public static final String NOTIFICATION_TYPE_PHOTO_TAKEN = "photo_taken";
    public static final String NOTIFICATION_TYPE_BURST_COMPLETE = "continue_burst_complete";
    public static final String NOTIFICATION_TYPE_STARTING_VIDEO_RECORD = "start_video_record";
    public static final String NOTIFICATION_TYPE_VIDEO_RECORD_COMPLETE = "video_record_complete";

    public static final String NOTIFICATION_TYPE_CONTINUE_CAPTURE_START = "continue_capture_start";
    public static final String NOTIFICATION_TYPE_CONTINUE_CAPTURE_STOP = "continue_capture_stop";
    public static final String NOTIFICATION_TYPE_PUT_FILE_COMPLETE = "put_file_complete";
    public static final String NOTIFICATION_TYPE_PUT_FILE_FAIL = "put_file_fail";
    public static final String NOTIFICATION_TYPE_VF_START = "vf_start";

    /**
     * The first two paths are the remote side of the file requests below.
     */
    public static String REMOTE_FIRMWARE_PATH = "/tmp/fuse_d/firmware.bin";
    public static String REMOTE_WIFI_CONF_PATH = "/tmp/fuse_d/MISC/wifi.conf";
    public static String AMBA_DICM = "/tmp/fuse_d/DCIM/100MEDIA/";

    /**
     * Every request and URL in this class goes through this connection, which is set once in the
     * constructor.
     */
    private LMWifiApiConnection connection;
    public static final String URL_ADD = "?";

    public LMWifiApi(LMWifiApiConnection connection) {
        this.connection = connection;
    }

    public LMWifiApiConnection getConnection() {
        return connection;
    }

    /**
     * Sends id 13 with no parameters and returns nothing, so the caller gets the reply through the
     * listener but no handle to cancel the request.
     */
    public void getButteryLevel(LMWifiApiConnection.ResponseListener listener){
        Request request = new Request(AMBA_GET_BATTERY_LEVEL);
        connection.request(request, listener);
    }
    public String getPreviewUrl() {
        return "rtsp://" + connection.getHost() + "/live";
    }

    /**
     * Like the other void helpers, this sends a bare message id and gives the caller no
     * Cancelable.
     */
    public void resetVf(LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(AMBA_RESETVF);
        connection.request(request, listener);
    }

    public void stopVf(LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(AMBA_STOP_VF);
        connection.request(request, listener);
    }

    public void takePhoto(LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(AMBA_TAKE_PHOTO);
        connection.request(request, listener);
    }

    /**
     * General form for any id without a dedicated helper; it returns the connection's Cancelable.
     */
    public Cancelable request(int msg_id, LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(msg_id);
        return connection.request(request, listener);
    }

    /**
     * params and type fill the request's parameter and type fields; the Wi-Fi helpers below use
     * this same constructor with type null.
     */
    public Cancelable request(int msg_id, String params, String type, LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(msg_id, params, type);
        return connection.request(request, listener);
    }

    /**
     * The settings map is stored before the caller's onResponse runs, so that callback reads the
     * new values. Only rval 0 updates the map, which is kept per connection.
     */
    public void getAllSettings(final LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(AMBA_GET_ALL_CURRENT_SETTINGS);

        // The wrapper passes onStarted and onError through unchanged, so it differs from the
        // caller's listener only in onResponse.
        connection.request(request, new LMWifiApiConnection.ResponseListener() {

            @Override
            public void onStarted() {
                listener.onStarted();
            }

            @Override
            public void onResponse(Response response) {
                // On a non-zero rval, the stored map keeps its earlier contents, but the caller
                // still receives the response.
                if (response.getRval() == 0) {
                    // MapUtils turns the reply's param string into the map that is stored.
                    LivemanWifiManager.getInstance().setSettingsMap(connection, MapUtils.getMapFromString(response.getParam()));
                }
                listener.onResponse(response);
            }

            @Override
            public void onError(Throwable err) {
                listener.onError(err);
            }
        });
    }

    /**
     * The setting name goes in the type field, as it does in getSingleOptionSetting; the names are
     * listed in Params.
     */
    public void getSetting(String type, LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(AMBA_GET_SETTING);
        request.setType(type);
        connection.request(request, listener);
    }

    public void getSingleOptionSetting(String type, LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(AMBA_GET_SINGLE_SETTING_OPTIONS);
        request.setType(type);
        connection.request(request, listener);
    }

    /**
     * Sends WIFI_MODE with "ap" as the parameter; setStaMode differs only in sending "sta".
     */
    public Cancelable setApMode(LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(WIFI_MODE, "ap", null);
        return connection.request(request, listener);
    }

    public Cancelable setStaMode(LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(WIFI_MODE, "sta", null);
        return connection.request(request, listener);
    }

    /**
     * The value goes unchanged into the parameter field with no type; setPassword works the same
     * way for WIFI_PASSWORD.
     */
    public Cancelable setSSID(String ssid, LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(WIFI_SSID, ssid, null);
        return connection.request(request, listener);
    }

    public Cancelable setPassword(String password, LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(WIFI_PASSWORD, password, null);
        return connection.request(request, listener);
    }

    /**
     * Uses WIFI_RESTART (1842), not AMBA_WIFI_RESTART (1537).
     */
    public Cancelable restartWifi(LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(WIFI_RESTART);
        return connection.request(request, listener);
    }

    public void getRecordTime(LMWifiApiConnection.ResponseListener listener) {
        Request request = new Request(AMBA_GET_RECORD_TIME);
        connection.request(request, listener);
    }

    /**
     * Register and unregister calls go straight to the connection, so a listener must be removed
     * through the same connection it was added to.
     */
    public void registerNotificationListener(LMWifiApi.NotificationListener listener) {
        connection.registerNotificationListener(listener);
    }

    public void unregisterNotificationListener(LMWifiApi.NotificationListener listener) {
        connection.unregisterNotificationListener(listener);
    }

    /**
     * Battery listeners are handled by the connection in the same pass-through way.
     */
    public void registerBatteryListener(LMWifiApiConnection.BatteryListener listener) {
        connection.registerBatteryListener(listener);
    }

    public void unregisterBatteryListener(LMWifiApiConnection.BatteryListener listener) {
        connection.unregisterBatteryListener(listener);
    }

    /**
     * Sends the local file at firmwarePath with AMBA_PUT_FILE to REMOTE_FIRMWARE_PATH on the
     * camera, and returns the connection's Cancelable for that request.
     */
    public Cancelable requestSendFirmwareFile(String firmwarePath, LMWifiApiConnection.ResponseListener listener) {
        Request request = new FileRequest(AMBA_PUT_FILE, REMOTE_FIRMWARE_PATH, null, 0, firmwarePath);
        return connection.request(request, listener);
    }

    /**
     * The same upload as the firmware one, with REMOTE_WIFI_CONF_PATH as the target.
     */
    public Cancelable requestSendWifiConfigFile(String configPath, LMWifiApiConnection.ResponseListener listener) {
        Request request = new FileRequest(AMBA_PUT_FILE, REMOTE_WIFI_CONF_PATH, null, 0, configPath);
        return connection.request(request, listener);
    }

    /**
     * Asks for REMOTE_WIFI_CONF_PATH with AMBA_GET_FILE, using the two-argument FileRequest, which
     * takes no local path.
     */
    public Cancelable requestReceiveConfigFile(LMWifiApiConnection.ResponseListener listener) {
        Request request = new FileRequest(AMBA_GET_FILE, REMOTE_WIFI_CONF_PATH);
        return connection.request(request, listener);
    }

    public String getImageUrl(String fileName, String createTime) {
        return "http://" + connection.getHost() + "/DCIM/100MEDIA/" + fileName + "?" + FileRequest.md5(createTime);
    }

    /**
     * path is appended to the host as given, so it needs a leading slash; for example,
     * /DCIM/100MEDIA/A.JPG.
     */
    public String getImageUrl(String path) {
        return "http://" + connection.getHost() + path;
    }

    /**
     * A listener to override. The base one takes notifications and does nothing with them.
     */
    public static class NotificationListener implements LMWifiApiConnection.NotificationListener {
        @Override
        public void onNotify(Response response) {
        }
    }

    /**
     * An empty base whose onNotify does nothing, meant to be overridden in the same way as
     * NotificationListener.
     */
    public static class BatteryListener implements LMWifiApiConnection.NotificationListener {
        @Override
        public void onNotify(Response response) {
        }
    }


    /**
     * Setting names used as the type field of getSetting and getSingleOptionSetting requests.
     */
    public static class Params {
        public static final String PHOTO_SIZE = "photo_size";
        public static final String VIDEO_RESOLUTION = "video_resolution";
        public static final String CAMERA_CLOCK = "camera_clock";
        public static final String VIDEO_STANDARD = "video_standard";
        public static final String APP_STATUS = "app_status";
        public static final String STREAM_OUT_TYPE = "stream_out_type";

        public static final String PHOTO_STAMP = "photo_stamp";
        public static final String PHOTO_QUALITY = "photo_quality";
        public static final String PHOTO_SHOT_MODE = "photo_shot_mode";

        public static final String PHOTO_TLM = "photo_tlm";
        public static final String PHOTO_SELFTIMER = "photo_selftimer";

        public static final String VIDEO_FOV = "video_fov";
        public static final String VIDEO_QUALITY = "video_quality";

        public static final String GET_DV_FS = "get_dv_fs";
        public static final String GET_DV_BAT = "get_dv_bat";
        public static final String GET_VIDEO_TIME = "video_time";
        public static final String SETUP_LOOP_BACK = "video_loop_back";
        public static final String VIDEO_FLIP_ROTATE = "video_flip_rotate";
        public static final String VIDEO_STAMP = "video_stamp";
        public static final String SETUP_KEY_TONE = "key_tone";
        public static final String SETUP_SELFLAMP = "setup_selflamp";
        public static final String SETUP_OSD = "setup_osd";
        public static final String SETUP_POWEROFF = "setup_poweroff";
        public static final String LANGUAGE = "language";
        public static final String SETUP_TIME = "setup_time";
        public static final String GET_DV_PID = "get_dv_pid";
        public static final String GET_DV_INFO = "get_dv_info";
        public static final String GET_DV_MODE = "get_dv_mode";
        public static final String VIDEO_TIME_LAPSE = "timelapse_video";
        public static final String RECORD_MODE = "record_mode";

        public static final String PHOTO_MODE = "photo_mode";
        public static final String SET_DEFAULT = "set_default";
        public static final String GET_GSENSOR = "get_gsensor";

        /**
         * Fixed lists of six strings each; an index into one of these arrays picks the entry at
         * that position, so reordering them changes which string an index selects.
         */
        public static final String[] RECORD_MODE_VALUE = {"record_mode_vid", "record_mode_voi", "record_mode_lap", "record_mode_pre", "record_mode_sel", "record_mode_piv"};
        public static final String[] PHOTO_MODE_VALUE = {"photo_cap_mode_nor", "photo_cap_mode_fas", "photo_cap_mode_cfa", "photo_cap_mode_tlm", "photo_cap_mode_lop", "photo_cap_mode_sel"};

    }
}
