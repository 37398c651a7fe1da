/*
 * Carries a status code and text; MessageCodecTest shows that both survive encode and decode,
 * including non-ASCII text.
 */
package com.youzan.push.protocol.message.system;

import com.alibaba.fastjson.JSON;
import com.youzan.push.protocol.message.Message;

/**
 * Status sent by the server; the codes are in ErrorConstants.
 */
public class ErrorMessage extends Message {

    /**
     * Compared with ErrorConstants values such as REGISTER_SUCCESS and SERVER_SHUTDOWN; it is 0
     * until set.
     */
    private int code;

    /**
     * Free text, null until set.
     */
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * By default fastjson leaves out null fields, so an unset msg is absent from the JSON.
     */
    @Override
    public String toString() {
        // This JSON string becomes the frame body through MessageWrap.
        return JSON.toJSONString(this);
    }
}
