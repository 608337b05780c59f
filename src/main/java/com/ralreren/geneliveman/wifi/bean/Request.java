package com.ralreren.geneliveman.wifi.bean;

import com.alibaba.fastjson.JSON;

/**
 * One command to the camera. toJson() leaves out the keys that have no value; a request never
 * given a token carries 0.
 */
public class Request {

    private int msg_id;
    private int token;
    private String type;
    private String param;

    public Request(int msg_id) {
        this.msg_id = msg_id;
    }

    public Request(int msg_id, String param, String type) {
        this.msg_id = msg_id;
        this.param = param;
        this.type = type;
    }

    public int getMsg_id() {
        return msg_id;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParam() {
        return param;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }
}
