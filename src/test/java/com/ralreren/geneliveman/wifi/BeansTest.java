/*
 * Checks the bean classes as the JSON, UDP and Parcel layers see them: a Response keeping an array
 * param as text, a Request writing only the keys that hold values, LMDevice parsing, equality and
 * parceling, and FileRequest's size and digest of a local file. The TemporaryFolder rule gives
 * each test a fresh folder for the file it writes.
 */
package com.ralreren.geneliveman.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralreren.geneliveman.wifi.bean.FileRequest;
import com.ralreren.geneliveman.wifi.bean.LMDevice;
import com.ralreren.geneliveman.wifi.bean.Request;
import com.ralreren.geneliveman.wifi.bean.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BeansTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void responseKeepsAnArrayParamAsTextThatMapUtilsReads() {
        // The param array of single-key objects is kept as its JSON text; MapUtils merges it into
        // one map with two entries.
        Response response = JSON.parseObject("{\"rval\":0,\"msg_id\":3,\"param\":[{\"video_standard\":\"NTSC\"},{\"key_tone\":\"on\"}]}", Response.class);
        assertEquals(3, response.getMsg_id());
        Map<String, String> settings = MapUtils.getMapFromString(response.getParam());
        assertEquals(2, settings.size());
        assertEquals("NTSC", settings.get("video_standard"));

        // A notification carries type and param and no rval.
        Response notification = JSON.parseObject("{\"msg_id\":7,\"type\":\"photo_taken\",\"param\":\"/a.jpg\"}", Response.class);
        assertEquals(LMWifiApi.NOTIFICATION_TYPE_PHOTO_TAKEN, notification.getType());
        assertEquals("/a.jpg", notification.getParam());
    }

    @Test
    public void requestWritesOnlyTheKeysItHas() {
        // With neither type nor param set, only msg_id and token remain: two keys, token 0, and
        // msg_id 13, the value this test pins for AMBA_GET_BATTERY_LEVEL.
        JSONObject plain = JSON.parseObject(new Request(LMWifiApi.AMBA_GET_BATTERY_LEVEL).toJson());
        assertEquals(2, plain.size());
        assertEquals(13, plain.getIntValue("msg_id"));
        assertEquals(0, plain.getIntValue("token"));

        // The constructor order is msg_id, param, type; with a token set, all four keys appear.
        Request request = new Request(LMWifiApi.AMBA_SET_SETTING, "on", "key_tone");
        request.setToken(42);
        JSONObject full = JSON.parseObject(request.toJson());
        assertEquals(4, full.size());
        assertEquals(42, full.getIntValue("token"));
        assertEquals("on", full.getString("param"));
        assertEquals("key_tone", full.getString("type"));
    }

    @Test
    public void udpReplyGivesADeviceAndJunkGivesNone() {
        LMDevice device = LMDevice.parseUdpMsg("{\"ip\":\"127.0.0.2\",\"mac\":\"02:00:00:00:00:02\"}");
        assertEquals("127.0.0.2", device.getIp());
        // Equal despite a different ip, because only macs are compared; the next line differs in
        // mac only and is unequal.
        assertEquals(new LMDevice("127.0.0.9", "02:00:00:00:00:02"), device);
        assertFalse(device.equals(new LMDevice("127.0.0.2", "02:00:00:00:00:03")));
        // Three shapes give null: plain text, an object without mac, and a JSON array.
        assertNull(LMDevice.parseUdpMsg("hello liveman"));
        assertNull(LMDevice.parseUdpMsg("{\"ip\":\"127.0.0.2\"}"));
        assertNull(LMDevice.parseUdpMsg("[1,2]"));

        // writeParcelable records the class before the fields, and setDataPosition(0) rewinds so
        // that readParcelable reads from the start; the copy keeps the ip as well as the mac.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(device, 0);
        parcel.setDataPosition(0);
        LMDevice copy = parcel.readParcelable(LMDevice.class.getClassLoader());
        assertEquals("127.0.0.2", copy.getIp());
        assertEquals(device, copy);
    }

    @Test
    public void fileRequestTellsSizeAndMd5OfTheLocalFile() throws Exception {
        // md5 of the text and the digest of a file holding the same bytes must be the same string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileRequest.md5("abc"));
        File local = folder.newFile("firmware.bin");
        Files.write(local.toPath(), "abc".getBytes());

        // Put form: offset 0, a 3-byte file, and no localPath key, because the path is only read
        // and never stored.
        JSONObject put = JSON.parseObject(new FileRequest(LMWifiApi.AMBA_PUT_FILE, LMWifiApi.REMOTE_FIRMWARE_PATH, null, 0, local.getPath()).toJson());
        assertEquals(LMWifiApi.REMOTE_FIRMWARE_PATH, put.getString("param"));
        assertEquals(3, put.getLongValue("size"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", put.getString("md5sum"));
        assertEquals(0, put.getIntValue("offset"));
        assertFalse(put.containsKey("localPath"));

        JSONObject get = JSON.parseObject(new FileRequest(LMWifiApi.AMBA_GET_FILE, LMWifiApi.REMOTE_WIFI_CONF_PATH).toJson());
        // The get form sets only msg_id and param; with token 0 that makes three keys, with the
        // null offset, size, md5sum and type left out.
        assertEquals(3, get.size());
    }
}
