/*
 * Holds one camera's ip and mac as read from its UDP reply, compares devices by mac alone, and
 * passes them between Android components as a Parcelable. parseUdpMsg returns null rather than
 * throwing on any unusable message, so callers only need a null check.
 */
package com.ralreren.geneliveman.wifi.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A camera found on the LAN, read from its UDP reply {"ip":...,"mac":...}. Two devices are the
 * same camera when their macs match.
 */
public class LMDevice implements Parcelable {

    /**
     * ip is not part of identity: equals and hashCode both ignore it.
     */
    private String ip;
    private String mac;

    public LMDevice(String ip, String mac) {
        this.ip = ip;
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Returns null for anything that is not a JSON object holding both "ip" and "mac".
     */
    public static LMDevice parseUdpMsg(String msg) {
        try {
            JSONObject object = JSON.parseObject(msg);
            // Both keys must be present and non-empty; a reply that holds only ip gives null.
            if (object == null || TextUtils.isEmpty(object.getString("ip")) || TextUtils.isEmpty(object.getString("mac"))) {
                return null;
            }
            return new LMDevice(object.getString("ip"), object.getString("mac"));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a subclass instance never equals an
        // LMDevice.
        if (o == null || getClass() != o.getClass()) return false;
        // TextUtils.equals treats two null macs as equal.
        return TextUtils.equals(mac, ((LMDevice) o).mac);
    }

    @Override
    public int hashCode() {
        // Hashes the mac alone, matching equals; a null mac hashes to 0.
        return mac != null ? mac.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "LMDevice{" +
                "ip='" + ip + '\'' +
                ", mac='" + mac + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, ip then mac, must match the read order in the Parcel constructor below.
        dest.writeString(this.ip);
        dest.writeString(this.mac);
    }

    protected LMDevice(Parcel in) {
        this.ip = in.readString();
        this.mac = in.readString();
    }

    /**
     * CREATOR is the field Android's Parcel reads to rebuild an LMDevice, as BeansTest does
     * through readParcelable.
     */
    public static final Parcelable.Creator<LMDevice> CREATOR = new Parcelable.Creator<LMDevice>() {
        @Override
        public LMDevice createFromParcel(Parcel source) {
            return new LMDevice(source);
        }

        @Override
        public LMDevice[] newArray(int size) {
            return new LMDevice[size];
        }
    };
}
