/*
 * Carries an event type to listeners, plus the message for business events; the type-only
 * constructor leaves the message null, so getMessage then returns null.
 */
package com.youzan.push.client.event;

import com.youzan.push.protocol.message.Message;

public class MessageEvent {

    private EventType eventType;

    private Message message;

    public MessageEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public MessageEvent(Message message, EventType eventType) {
        this.eventType = eventType;
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public EventType getEventType() {
        return eventType;
    }
}
