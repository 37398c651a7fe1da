/*
 * Base of every protocol message, holding only the short type code that fills the frame's type
 * field.
 */
package com.youzan.push.protocol.message;

public abstract class Message {

    private short messageType;

    public short getMessageType() {
        return messageType;
    }

    public void setMessageType(short messageType) {
        this.messageType = messageType;
    }
}
