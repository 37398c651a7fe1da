/*
 * A plain bean whose two fields fastjson turns into the frame body and back. MessageClientTest
 * sees it sent again on the new connection after a reconnect.
 */
package com.youzan.push.protocol.message.system;

import com.alibaba.fastjson.JSON;
import com.youzan.push.protocol.message.Message;

import java.util.Map;

/**
 * First message on every connection: the subscribed apps (app to key) and the client version.
 */
public class Register extends Message {

    /**
     * Stored as given, not copied, so changes the caller makes to the map later show up in what is
     * sent.
     */
    private Map<String, String> apps;

    private String version;

    public Map<String, String> getApps() {
        return apps;
    }

    /**
     * A null map is kept as null.
     */
    public void setApps(Map<String, String> apps) {
        this.apps = apps;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Map entries become keys of a JSON object, and fastjson leaves out apps or version when null.
     */
    @Override
    public String toString() {
        // This JSON string becomes the frame body through MessageWrap.
        return JSON.toJSONString(this);
    }
}
