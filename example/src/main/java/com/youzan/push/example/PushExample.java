/*
 * Prints every event, with the message text for BUSINESS ones, and keeps the main thread in a loop
 * reading standard input.
 */
package com.youzan.push.example;

import com.youzan.push.client.MessageClient;
import com.youzan.push.client.event.EventType;
import com.youzan.push.client.event.MessageSource;
import com.youzan.push.client.remoting.ConnectorState;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The caller's part: listen, start the reconnect listener, connect; a line "close" ends it.
 */
public class PushExample {

    public static void main(String[] args) throws Exception {
        // Added before connect so that the first CONNECTION_START is printed.
        MessageSource.addListener(event -> System.out.println("event: " + event.getEventType()
                + (event.getEventType() == EventType.BUSINESS ? " " + event.getMessage() : "")));
        // Started before connect; MessageClientTest does not start it and calls
        // ConnectorState.doReconnect itself instead.
        ConnectorState.startReconnectListener();
        MessageClient client = new MessageClient();
        client.connect();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // At end of input the loop ends and main returns without closing the client; any line
        // other than close is ignored.
        while ((line = stdin.readLine()) != null) {
            if ("close".equals(line.trim())) {
                client.close();
                System.out.println("isClose: " + client.isClose());
                // System.exit ends the JVM even if non-daemon threads are still running.
                System.exit(0);
            }
        }
    }
}
