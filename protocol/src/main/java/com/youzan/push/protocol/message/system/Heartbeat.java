/*
 * Message with no fields of its own, whose toString gives the JSON that MessageWrap uses as the
 * frame body.
 */
package com.youzan.push.protocol.message.system;

import com.alibaba.fastjson.JSON;
import com.youzan.push.protocol.message.Message;

public class Heartbeat extends Message {

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
