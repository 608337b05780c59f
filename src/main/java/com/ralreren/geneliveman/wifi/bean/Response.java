package com.ralreren.geneliveman.wifi.bean;

/**
 * A reply or a notification from the camera. Where the camera sends an array as param, the bean
 * keeps its JSON text.
 */
public class Response {

    private int rval;
    private int msg_id;
    private String param;
    private String type;

    public int getRval() {
        return rval;
    }

    public void setRval(int rval) {
        this.rval = rval;
    }

    public int getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(int msg_id) {
        this.msg_id = msg_id;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Response{" +
                "rval=" + rval +
                ", msg_id=" + msg_id +
                ", param='" + param + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
