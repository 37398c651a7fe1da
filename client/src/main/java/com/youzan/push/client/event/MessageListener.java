/*
 * Callback interface with one method that receives a MessageEvent.
 */
package com.youzan.push.client.event;

public interface MessageListener {

    void handleEvent(MessageEvent event);

}
