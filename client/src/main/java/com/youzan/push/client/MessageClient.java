package com.youzan.push.client;

import com.youzan.push.client.remoting.ConnectorState;
import com.youzan.push.client.remoting.MessageConnector;
import com.youzan.push.protocol.message.MessageType;
import com.youzan.push.protocol.message.system.Register;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one connector; connect() shuts it down and replaces it, close() shuts it down.
 */
public class MessageClient {

    private static final Logger log = LoggerFactory.getLogger(MessageClient.class);

    private MessageConnector connector;

    /**
     * connect to push messageServer with client jar
     *
     * @throws Exception
     */
    public void connect() throws Exception {
        // Reads push.properties from the classpath. A missing file, server.port or
        // server.subscribe throws. This returns before the connection is up, because the connector
        // starts asynchronously.
        Properties properties = new Properties();
        try (InputStream in = MessageClient.class.getClassLoader().getResourceAsStream("push.properties")) {
            properties.load(in);
        }
        String ip = properties.getProperty("server.ip");
        int port = Integer.valueOf(properties.getProperty("server.port").trim());
        String version = properties.getProperty("server.version", "v1");
        String subs = properties.getProperty("server.subscribe");
        String[] subArr = subs.split(",");
        Map<String, String> apps = new HashMap<>();
        // Each comma-separated entry is app_key, so "a_k1,b_k2" gives {a=k1, b=k2}. Text after a
        // second underscore is dropped, an entry without one throws, and a repeated app keeps its
        // last key.
        for (String sub : subArr) {
            String[] appKeys = sub.split("_");
            apps.put(appKeys[0], appKeys[1]);
        }
        Register registerInfo = new Register();
        registerInfo.setApps(apps);
        registerInfo.setVersion(version);
        registerInfo.setMessageType(MessageType.REGISTER);
        close();
        ConnectorState.setClient(this);
        connector = new MessageConnector(ip, port, registerInfo);
        connector.connect();
    }


    /**
     * close connection with messageServer
     */
    public void close() {
        try {
            // A pending reconnect is dropped; shutdown errors are logged, not thrown.
            ConnectorState.unReconnect();
            if (connector != null) {
                connector.shutdown();
            }
        } catch (Exception e) {
            log.error("shutdown connector goes wrong at:{}", e);
        }
    }

    /**
     * check if the connection is close or not
     */
    public boolean isClose() {
        // Reports closed before connect() has created a connector.
        if (connector != null) {
            return connector.isShutDown();
        }
        return true;
    }
}
