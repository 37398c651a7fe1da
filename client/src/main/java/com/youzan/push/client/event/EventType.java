/*
 * Tags each MessageEvent as connection start or close, heartbeat, or business message.
 */
package com.youzan.push.client.event;

public enum EventType {

    CONNECTION_START,

    CONNECTION_CLOSE,

    HEARTBEAT,

    BUSINESS
}
